/*
 * Caches CPU usage, the memory usage ratio and thermal status, and turns them into a 0–100
 * performance score. sample() reads all three through the grader's context into volatile fields,
 * which PerformanceSampler also writes from the main-looper handler. getDynamicScore() maps each
 * reading to a step score and returns either fallbackScore, when any of them is at or below it, or
 * a weighted blend. When running is false it resamples on demand if the cache is more than a
 * second old. isMemoryBelowThreshold() compares total device memory, preferably taken from the
 * grader's cached data, with memoryThreshold.
 */
package com.obnolin.utils.performance;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.obnolin.internal.DebugConfig;

/**
 * 性能监控器 - 采样CPU和内存数据
 */
public final class PerformanceMonitor {
    public final DevicePerformanceGrader grader;
    public final Handler handler;
    public boolean running;
    /**
     * Wall-clock deadline in milliseconds; the sampler sets it 5000 ms ahead when highLoad turns
     * from false to true.
     */
    public volatile long throttleUntil;

    // 采样数据缓存
    public volatile long lastSampleTime;
    public volatile float cpuUsage;
    public volatile float memUsage;
    public volatile int thermalStatus;
    public volatile boolean highLoad;

    // 配置缓存
    public int fallbackScore;
    /**
     * Total-memory limit in bytes, logged in MB; zero or less disables isMemoryBelowThreshold.
     */
    public long memoryThreshold;

    public PerformanceMonitor(DevicePerformanceGrader grader) {
        this.grader = grader;
        this.handler = new Handler(Looper.getMainLooper());
        this.running = false;
        this.throttleUntil = 0;
        this.lastSampleTime = 0;
        this.cpuUsage = 0f;
        this.memUsage = 0f;
        this.thermalStatus = PowerManager.THERMAL_STATUS_NONE;
        this.highLoad = false;
        // Serves as both the low-score cutoff and the score returned when any component reaches
        // it.
        this.fallbackScore = 50;
        this.memoryThreshold = 0;
    }

    /**
     * Takes a percentage (0–100); higher usage gives a lower step score, e.g. 85 gives 30 and 29.9
     * gives 100.
     */
    public static int cpuToScore(float cpuUsage) {
        // 根据 CPU 使用率计算评分
        if (cpuUsage >= 95f)
            return 5;
        if (cpuUsage >= 90f)
            return 15;
        if (cpuUsage >= 80f)
            return 30;
        if (cpuUsage >= 60f)
            return 50;
        if (cpuUsage >= 30f)
            return 75;
        return 100;
    }

    /**
     * Takes a ratio from 0 to 1, not a percentage, e.g. 0.72 gives 50.
     */
    public static int memToScore(float memUsage) {
        if (memUsage >= 0.95f)
            return 5;
        if (memUsage >= 0.9f)
            return 15;
        if (memUsage >= 0.85f)
            return 30;
        if (memUsage >= 0.7f)
            return 50;
        if (memUsage >= 0.5f)
            return 75;
        return 100;
    }

    public final int getDynamicScore() {
        // 未启动监控且数据超过1秒未更新时，同步采样一次
        if (!running && System.currentTimeMillis() - lastSampleTime > 1000) {
            sample();
        }

        int c = cpuToScore(cpuUsage);
        int m = memToScore(memUsage);
        int t;
        // Before Android Q, sample() never updates thermalStatus, so it stays at the constructor's
        // NONE and scores 100, as unknown statuses do.
        switch (thermalStatus) {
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

        // With the default cutoff of 50, only CPU and memory scores of 75 or 100 and thermal
        // scores of 80 or 100 reach the weighted path. Any other value, e.g. CPU at 60% scoring
        // 50, returns 50.
        if (c <= fallbackScore || m <= fallbackScore || t <= fallbackScore) {
            if (DebugConfig.enabled) {
                android.util.Log.d("PerformanceMonitor", "getDynamicScore: low score guard triggered " +
                        "cpu=" + c + " mem=" + m + " thermal=" + t);
            }
            return fallbackScore;
        }

        // 加权计算：
        // 格式：result = score1 * ratio1 + score2 * ratio2 + score3 * ratio3
        float wc = 0.4f; // CPU权重
        float wm = 0.35f; // 内存权重
        float wt = 0.25f; // 温度权重
        // The cast truncates, so the blend stays within 76–100 under the default cutoff; e.g. 75,
        // 75 and 80 give 30 + 26.25 + 20 = 76.25, which becomes 76.
        int result = (int) (c * wc + m * wm + t * wt);
        if (DebugConfig.enabled) {
            android.util.Log.d("PerformanceMonitor", "getDynamicScore: cpu=" + c
                    + " mem=" + m + " thermal=" + t + " result=" + result);
        }
        return result;
    }

    public final boolean isMemoryBelowThreshold() {
        // A threshold of zero or less means no limit is configured, so the check never reports low
        // memory.
        if (memoryThreshold <= 0) {
            return false;
        }
        long totalMem = 0;
        // 优先使用 grader 缓存的 performanceData 的完整内存信息
        DevicePerformanceGrader.PerformanceData cachedData = grader.performanceData;
        // Cached total memory is used when the grader has it, which avoids a system-service query
        // on each call.
        if (cachedData != null && cachedData.totalMemory > 0) {
            totalMem = cachedData.totalMemory;
        } else {
            // 降级：获取 MemoryInfo 对象来获取完整的内存信息
            android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
            android.app.ActivityManager am = (android.app.ActivityManager) grader.context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.getMemoryInfo(memInfo);
            }
            // Without an ActivityManager, totalMem stays 0, so any positive threshold reports
            // true.
            totalMem = memInfo.totalMem;
        }

        if (DebugConfig.enabled) {
            android.util.Log.d("PerformanceMonitor", "isMemoryBelowThreshold: totalMem=" +
                    totalMem / 1024 / 1024 + "MB, threshold=" + memoryThreshold / 1024 / 1024 + "MB");
        }

        // The comparison is inclusive: a device exactly at the threshold counts as below it.
        return totalMem <= memoryThreshold;
    }

    public final void sample() {
        // CPU使用率可能异常（无法获取），需要检查
        float cpuUsage = DevicePerformanceGrader.getCpuUsage();
        // An out-of-range reading becomes 0, which cpuToScore rates as 100, the best score.
        if (cpuUsage < 0 || cpuUsage > 100) {
            if (DebugConfig.enabled) {
                Log.w("CPU", "Abnormal CPU usage: " + cpuUsage + ", using fallback value");
            }
            cpuUsage = 0f; // 异常值使用默认值
        }

        // 内存比例（0-1之间），0表示无法获取
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) grader.context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(memInfo);
        }
        long totalMem = memInfo.totalMem;
        float memUsage;
        if (totalMem <= 0) {
            memUsage = 0f;
        } else {
            // Used fraction of total memory, e.g. 8 GB total with 2 GB available gives 0.75; a
            // zero total yields 0 and avoids dividing by zero.
            memUsage = (float) (totalMem - memInfo.availMem) / totalMem;
        }

        // 更新缓存
        this.cpuUsage = cpuUsage;
        this.memUsage = memUsage;

        // 更新温度状态
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager pm = (PowerManager) grader.context.getSystemService(Context.POWER_SERVICE);
            this.thermalStatus = pm.getCurrentThermalStatus();
        }

        // 记录性能数据
        lastSampleTime = System.currentTimeMillis();
    }
}
