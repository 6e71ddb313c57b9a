/*
 * Scores the device's current load from three samples: CPU usage, the share of RAM in use and the
 * Android thermal status. `updateSample` or `PerformanceSampler` write these into the volatile
 * fields. `getDynamicScore` maps each value to a 0–100 band score and combines them. A caller may
 * ask for a score while periodic monitoring is off; if the last sample is over one second old, the
 * score first takes a fresh sample. `isMemoryBelowThreshold` compares the device's total RAM
 * against a configurable byte limit.
 */
package com.obnolin.utils.performance;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.obnolin.internal.DebugConfig;

public final class PerformanceMonitor {

    public final DevicePerformanceGrader grader;
    /**
     * Built on the main looper; `PerformanceSampler` reposts itself through this handler, so
     * periodic samples run on the main thread.
     */
    public final android.os.Handler handler;
    /**
     * Starts as THERMAL_STATUS_NONE and is only refreshed on Android 10 and later, so older
     * devices always score 100 for temperature.
     */
    public volatile int thermalStatus;
    public volatile float cpuUsage;
    public volatile float memoryRatio;
    public volatile long lastSampleTime;
    /**
     * When true, `getDynamicScore` trusts the sampler's values instead of sampling on demand, and
     * the sampler keeps rescheduling itself.
     */
    public boolean monitoring;
    public volatile boolean highLoad;
    /**
     * Set by the sampler to five seconds after a low-to-high load transition; staying in high load
     * does not extend it.
     */
    public volatile long cooldownUntil;

    /**
     * Compared inclusively against each band score by the sampler; with the default 30, a CPU at
     * 80% already counts as high load.
     */
    public int scoreThreshold = 30; // 动态分数阈值
    /**
     * Total-RAM limit in bytes; zero or negative disables the check.
     */
    public long memoryThreshold = 0; // 内存阈值

    public PerformanceMonitor(DevicePerformanceGrader grader) {
        this.grader = grader;
        this.handler = new android.os.Handler(android.os.Looper.getMainLooper());
        this.monitoring = false;
        this.cooldownUntil = 0;
        this.lastSampleTime = 0;
        this.cpuUsage = 0;
        this.memoryRatio = 0;
        this.thermalStatus = PowerManager.THERMAL_STATUS_NONE;
        this.highLoad = false;
        this.scoreThreshold = 30;
        this.memoryThreshold = 0;
    }

    // CPU使用率分数
    public static int getCpuScore(float cpuUsage) {
        // Lower bounds are tested from highest to lowest, so the first match wins; for example,
        // 85% returns 30.
        if (cpuUsage >= 95f) return 5;  //极高
        if (cpuUsage >= 90f) return 15; //很高
        if (cpuUsage >= 80f) return 30; //高
        if (cpuUsage >= 60f) return 50; //中高
        if (cpuUsage >= 30f) return 75; //中
        return 100; //<30%
    }

    // 内存使用率分数
    public static int getMemoryScore(float memRatio) {
        if (memRatio >= 0.95f) return 5; //极高
        if (memRatio >= 0.90f) return 15; //很高
        if (memRatio >= 0.85f) return 30; //高
        if (memRatio >= 0.70f) return 50; //中
        if (memRatio >= 0.50f) return 75; //低
        return 100; //<50%
    }

    // 获取动态性能分数
    public int getDynamicScore() {
        // The one-second age check keeps repeated calls from resampling each time while the
        // sampler is off.
        if (!monitoring && System.currentTimeMillis() - lastSampleTime > 1000) {
            // 如果监控未启动且采样超时，强制更新采样
            updateSample();
        }

        int result = 0;
        int cpu = getCpuScore(cpuUsage);
        int mem = getMemoryScore(memoryRatio);
        int thermal;
        switch (thermalStatus) {
            case android.os.PowerManager.THERMAL_STATUS_NONE:
                thermal = 100;
                break;
            case android.os.PowerManager.THERMAL_STATUS_LIGHT:
                thermal = 80;
                break;
            case android.os.PowerManager.THERMAL_STATUS_MODERATE:
                thermal = 50;
                break;
            case android.os.PowerManager.THERMAL_STATUS_SEVERE:
                thermal = 25;
                break;
            case android.os.PowerManager.THERMAL_STATUS_CRITICAL:
                thermal = 10;
                break;
            case android.os.PowerManager.THERMAL_STATUS_EMERGENCY:
                thermal = 5;
                break;
            case android.os.PowerManager.THERMAL_STATUS_SHUTDOWN:
                thermal = 0;
                break;
            default:
                thermal = 100;
                break;
        }

        // 如果CPU或内存或温度分数<=30，直接返回30（低分数保护）
        if (cpu <= 30 || mem <= 30 || thermal <= 30) {
            result = 30;
            if (DebugConfig.DEBUG) {
                android.util.Log.d("PerformanceMonitor", "getDynamicScore: low score guard triggered cpu=" + cpu + " mem=" + mem + " thermal=" + thermal);
            }
        } else {
            // The weights sum to 1. For example, CPU 50% gives 75, RAM 0.6 gives 75 and no
            // throttling gives 100: 30 + 26.25 + 25 = 81.25, which truncates to 81. Without the
            // guard the lowest possible result is 50, so the method returns either 30 or a value
            // from 50 to 100.
            result = (int) (cpu * 0.4f + mem * 0.35f + thermal * 0.25f);
            if (DebugConfig.DEBUG) {
                android.util.Log.d("PerformanceMonitor", "getDynamicScore: cpu=" + cpu + " mem=" + mem + " thermal=" + thermal + " result=" + result);
            }
        }
        return result;
    }

    // 检查内存是否低于配置的阈值
    public boolean isMemoryBelowThreshold() {
        if (memoryThreshold <= 0) return false;
        // Prefers the total the grader already recorded and queries ActivityManager only when that
        // is missing or not positive.
        long totalMem = grader.performanceData != null && grader.performanceData.totalMemory > 0 ? grader.performanceData.totalMemory : 0;
        if (totalMem <= 0) {
            android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
            android.app.ActivityManager am = (android.app.ActivityManager) grader.context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            if (am != null) am.getMemoryInfo(memInfo);
            totalMem = memInfo.totalMem;
        }
        if (DebugConfig.DEBUG) {
            android.util.Log.d("PerformanceMonitor", "isMemoryBelowThreshold: totalMem=" + (totalMem / 1024 / 1024) + "MB, threshold=" + (memoryThreshold / 1024 / 1024) + "MB");
        }
        // The comparison is on total installed RAM, not free RAM, so the result marks a low-memory
        // device rather than momentary pressure.
        return totalMem < memoryThreshold;
    }

    // 更新性能采样数据
    public void updateSample() {
        // 检测CPU使用率
        float cpuUsage = DevicePerformanceGrader.getCpuUsage();
        // Out-of-range readings are replaced with 0, which scores as idle (100).
        if (cpuUsage < 0 || cpuUsage > 100) {
            if (DebugConfig.DEBUG) {
                android.util.Log.w("CPU", "Abnormal CPU usage: " + cpuUsage + ", using fallback value");
            }
            cpuUsage = 0;
        }

        // 内存使用率
        MemoryInfo memInfo = new MemoryInfo();
        ActivityManager am = (ActivityManager) grader.context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) am.getMemoryInfo(memInfo);
        long totalMem = memInfo.totalMem;
        float memRatio;
        if (totalMem <= 0) {
            memRatio = 0;
        } else {
            // Used fraction of RAM; for example, 8 GB total with 2 GB available gives 0.75, which
            // scores 50.
            memRatio = (float) (totalMem - memInfo.availMem) / totalMem;
        }
        this.cpuUsage = cpuUsage;
        this.memoryRatio = memRatio;

        // Android 10+ thermal
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager pm = (PowerManager) grader.context.getSystemService(Context.POWER_SERVICE);
            thermalStatus = pm.getCurrentThermalStatus();
        }

        // 更新采样时间
        lastSampleTime = System.currentTimeMillis();
    }
}
