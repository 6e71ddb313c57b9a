/*
 * Periodic task that refreshes a `PerformanceMonitor`'s CPU, memory and thermal fields and reports
 * them to an optional callback. It then decides whether the device is under high load and
 * reschedules itself on the monitor's main-thread handler. Something must set `monitor.monitoring`
 * to true and post the first run. Clearing that flag stops the chain after the run in progress. A
 * switch from normal to high load opens a five-second cooldown window on the monitor.
 */
package com.obnolin.utils.performance;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.obnolin.internal.DebugConfig;

public final class PerformanceSampler implements Runnable {

    public final DevicePerformanceGrader.PerformanceMonitorCallback callback;
    /**
     * Delay between the end of one run and the start of the next, as passed to
     * `Handler.postDelayed`.
     */
    public final long intervalMs;
    public final PerformanceMonitor monitor;

    public PerformanceSampler(PerformanceMonitor monitor, DevicePerformanceGrader.PerformanceMonitorCallback callback, long intervalMs) {
        this.monitor = monitor;
        this.callback = callback;
        this.intervalMs = intervalMs;
    }

    @Override
    public void run() {
        // Handles a run that was already queued when monitoring was switched off.
        if (!monitor.monitoring) return;

        //  CPU使用率
        float cpu = DevicePerformanceGrader.getCpuUsage();
        if (cpu < 0 || cpu > 100) {
            if (DebugConfig.DEBUG) android.util.Log.w("CPU", "Abnormal CPU usage: " + cpu + ", using fallback value");
            cpu = 0;
        }

        // Taken only to forward to `onCpuUpdate`; it plays no part in scoring.
        float cpuMetric = DevicePerformanceGrader.getCpuMetric();

        // 内存使用率
        MemoryInfo memInfo = new MemoryInfo();
        ActivityManager am = (ActivityManager) monitor.grader.context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) am.getMemoryInfo(memInfo);
        long totalMem = memInfo.totalMem;
        float mem;
        if (totalMem <= 0) {
            mem = 0;
        } else {
            mem = (float) (totalMem - memInfo.availMem) / totalMem;
        }
        // These writes happen before the callbacks, so listeners that read the monitor see the new
        // CPU and memory values.
        monitor.cpuUsage = cpu;
        monitor.memoryRatio = mem;
        monitor.lastSampleTime = System.currentTimeMillis();

        //  回调状态
        if (callback != null) {
            callback.onCpuUpdate(cpu, cpuMetric);
            callback.onMemoryUpdate(mem);
        }

        // Android 10+ thermal
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager pm = (PowerManager) monitor.grader.context.getSystemService(Context.POWER_SERVICE);
            monitor.thermalStatus = pm.getCurrentThermalStatus();
            if (callback != null) {
                callback.onThermalUpdate(monitor.thermalStatus);
            }
        }

        // 分析动态评分
        int dynamicScore = monitor.getDynamicScore();
        int cpuScore = PerformanceMonitor.getCpuScore(monitor.cpuUsage);
        int memScore = PerformanceMonitor.getMemoryScore(monitor.memoryRatio);
        int thermalScore;
        // Same status-to-score bands as `getDynamicScore`, repeated here because the monitor does
        // not expose the thermal band score.
        switch (monitor.thermalStatus) {
            case android.os.PowerManager.THERMAL_STATUS_NONE:
                thermalScore = 100;
                break;
            case android.os.PowerManager.THERMAL_STATUS_LIGHT:
                thermalScore = 80;
                break;
            case android.os.PowerManager.THERMAL_STATUS_MODERATE:
                thermalScore = 50;
                break;
            case android.os.PowerManager.THERMAL_STATUS_SEVERE:
                thermalScore = 25;
                break;
            case android.os.PowerManager.THERMAL_STATUS_CRITICAL:
                thermalScore = 10;
                break;
            case android.os.PowerManager.THERMAL_STATUS_EMERGENCY:
                thermalScore = 5;
                break;
            case android.os.PowerManager.THERMAL_STATUS_SHUTDOWN:
                thermalScore = 0;
                break;
            default:
                thermalScore = 100;
                break;
        }
        // High load if any band score is at or below the configurable threshold, or if total RAM
        // is under the configured byte limit. Unlike the weighted score, the result does not
        // depend on how the bands average out.
        boolean high = cpuScore <= monitor.scoreThreshold
                || memScore <= monitor.scoreThreshold
                || thermalScore <= monitor.scoreThreshold
                || monitor.isMemoryBelowThreshold();

        // 如果从低负载进入高负载状态，设置冷却期
        if (high && !monitor.highLoad) {
            // Set only on the rising edge, so a long high-load stretch keeps the cooldown end from
            // its first sample.
            monitor.cooldownUntil = System.currentTimeMillis() + 5000; // 5秒冷却期
        }

        monitor.highLoad = high;

        if (DebugConfig.DEBUG) {
            android.util.Log.d("PerformanceMonitor", "sample: cpuUsage=" + monitor.cpuUsage + " memRatio=" + monitor.memoryRatio + " thermal=" + monitor.thermalStatus + " dyn(cpu/mem/therm)=" + cpuScore + "/" + memScore + "/" + thermalScore + " dynamicScore=" + dynamicScore + " high=" + high);
        }

        // Rechecked because a callback may have turned monitoring off during this run.
        if (monitor.monitoring) {
            monitor.handler.postDelayed(this, intervalMs);
        }
    }
}
