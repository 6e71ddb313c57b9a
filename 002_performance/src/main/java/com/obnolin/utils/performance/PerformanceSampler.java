/*
 * A Runnable that repeats a full sample on the monitor's main-looper handler every intervalMs
 * while monitor.running is true. Each run reads CPU, memory and, on Android Q and later, thermal
 * status into the monitor's fields, reports them to the optional callback, then recomputes
 * highLoad and throttleUntil. It starts once running is true and the runnable is posted. Clearing
 * running ends the loop at the next run.
 */
package com.obnolin.utils.performance;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.obnolin.internal.DebugConfig;

/**
 * 采样器 - 在主线程循环中采样性能数据
 */
public final class PerformanceSampler implements Runnable {
    public final PerformanceMonitor monitor;
    public final DevicePerformanceGrader.PerformanceMonitorCallback callback;
    public final long intervalMs;

    public PerformanceSampler(PerformanceMonitor monitor, DevicePerformanceGrader.PerformanceMonitorCallback callback,
            long intervalMs) {
        this.monitor = monitor;
        this.callback = callback;
        this.intervalMs = intervalMs;
    }

    @Override
    public void run() {
        // A run already posted when monitoring stops exits here without sampling or rescheduling.
        if (!monitor.running)
            return;

        // 采样CPU
        float cpu = DevicePerformanceGrader.getCpuUsage();
        if (cpu < 0 || cpu > 100) {
            if (DebugConfig.enabled) {
                Log.w("CPU", "Abnormal CPU usage: " + cpu + ", using fallback value");
            }
            cpu = 0.0f; // 异常值使用默认值0
        }

        // The second CPU figure goes only to the callback and is not range-checked.
        float cpuMetric = DevicePerformanceGrader.getCpuMetric();

        // 采样内存
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) monitor.grader.context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(memInfo);
        }
        long totalMem = memInfo.totalMem;
        float mem;
        if (totalMem <= 0) {
            mem = 0.0f;
        } else {
            mem = (float) (totalMem - memInfo.availMem) / totalMem;
        }

        // 更新缓存
        monitor.cpuUsage = cpu;
        monitor.memUsage = mem;
        monitor.lastSampleTime = System.currentTimeMillis();

        // 通知回调
        if (callback != null) {
            // CPU and memory are reported before thermal status is read, so these callbacks come
            // before onThermalUpdate in each run.
            callback.onCpuUpdate(cpu, cpuMetric);
            callback.onMemoryUpdate(mem);
        }

        // 采样温度状态
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager pm = (PowerManager) monitor.grader.context.getSystemService(Context.POWER_SERVICE);
            monitor.thermalStatus = pm.getCurrentThermalStatus();

            if (callback != null) {
                callback.onThermalUpdate(monitor.thermalStatus);
            }
        }

        // 更新高负载状态
        int score = monitor.getDynamicScore();
        int c = PerformanceMonitor.cpuToScore(monitor.cpuUsage);
        int m = PerformanceMonitor.memToScore(monitor.memUsage);
        int t;
        // This table must match the thermal scores in getDynamicScore, or highLoad and the dynamic
        // score will disagree.
        switch (monitor.thermalStatus) {
            case PowerManager.THERMAL_STATUS_NONE:
                t = 100;
                break;
            case PowerManager.THERMAL_STATUS_LIGHT:
                t = 80;
                break;
            case PowerManager.THERMAL_STATUS_MODERATE:
                t = 50;
                break;
            case PowerManager.THERMAL_STATUS_SEVERE:
                t = 25;
                break;
            case PowerManager.THERMAL_STATUS_CRITICAL:
                t = 10;
                break;
            case PowerManager.THERMAL_STATUS_EMERGENCY:
                t = 5;
                break;
            case PowerManager.THERMAL_STATUS_SHUTDOWN:
                t = 0;
                break;
            default:
                t = 100;
                break;
        }
        // High load holds exactly when getDynamicScore would return the fallback, e.g. CPU at 60%
        // scores 50 ≤ 50, or when total memory is at or below the threshold.
        boolean newHigh = (c <= monitor.fallbackScore) || (m <= monitor.fallbackScore)
                || (t <= monitor.fallbackScore) || monitor.isMemoryBelowThreshold();

        // 只在 false -> true 转换时设置节流
        if (newHigh && !monitor.highLoad) {
            // The deadline is set only on the rising edge, so a long high-load stretch does not
            // push it further out.
            monitor.throttleUntil = System.currentTimeMillis() + 5000;
        }

        monitor.highLoad = newHigh;

        // 调试日志
        if (DebugConfig.enabled) {
            Log.d("PerformanceMonitor", "sample: cpuUsage=" + monitor.cpuUsage +
                    " memRatio=" + monitor.memUsage +
                    " thermal=" + monitor.thermalStatus +
                    " dyn(cpu/mem/therm)=" + c + "/" + m + "/" + t +
                    " dynamicScore=" + score +
                    " high=" + newHigh);
        }

        // 如果仍在运行，继续调度下一次采样
        if (monitor.running) {
            // Reposting on the main-looper handler keeps the runs serialized, spaced intervalMs
            // after each run ends.
            monitor.handler.postDelayed(this, intervalMs);
        }
    }
}
