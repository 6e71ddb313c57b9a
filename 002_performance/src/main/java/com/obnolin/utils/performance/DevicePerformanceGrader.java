/*
 * Reads whole-device CPU figures from /proc and controls a sampler loop on a PerformanceMonitor
 * built around this grader. The constructor caches total memory once. Start sets the monitor's
 * running flag and posts a PerformanceSampler to its handler, the sampler checks that flag on each
 * run, and stop only clears it. Both CPU readers are static, and getCpuUsage keeps the previous
 * /proc/stat totals in static fields, so every caller in the process shares one baseline and each
 * call moves it.
 */
package com.obnolin.utils.performance;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

import com.obnolin.internal.DebugConfig;

/**
 * 设备性能评级 - 缓存设备内存信息，持有性能监控器并启动/停止采样
 */
public final class DevicePerformanceGrader {
    // 上次读取 /proc/stat 的累计时间（首次调用前为 0，即自开机起）
    private static long prevTotalTime;
    private static long prevIdleTime;

    public final Context context;
    public final PerformanceData performanceData;
    public final PerformanceMonitor monitor;

    public DevicePerformanceGrader(Context context) {
        this.context = context;
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        // A null service leaves memInfo untouched, so the cached total is whatever MemoryInfo
        // starts with.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(memInfo);
        }
        this.performanceData = new PerformanceData();
        this.performanceData.totalMemory = memInfo.totalMem;
        // Constructed last, after performanceData exists, because it receives this grader.
        this.monitor = new PerformanceMonitor(this);
    }

    /**
     * Posts a sampler on the monitor's handler. A call while running starts no second loop.
     */
    public void startMonitoring(PerformanceMonitorCallback callback, long intervalMs) {
        if (monitor.running) {
            return;
        }
        // Set before posting, so a repeat call returns above even before the first sample has run.
        monitor.running = true;
        monitor.handler.post(new PerformanceSampler(monitor, callback, intervalMs));
    }

    /**
     * Clears the flag; a sampler run already posted returns without rescheduling.
     */
    public void stopMonitoring() {
        monitor.running = false;
    }

    /**
     * Whole-device CPU usage in percent since the previous call, from the aggregate cpu line of
     * /proc/stat. Returns -1 when that file can't be read.
     */
    public static synchronized float getCpuUsage() {
        // Synchronized so that reading and replacing the shared previous totals is one step per
        // caller.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // cpu user nice system idle iowait irq softirq steal（guest 已计入 user）
            String[] parts = reader.readLine().trim().split("\\s+");
            long totalTime = 0;
            // Fields 1 to 8 are user through steal, later guest fields are skipped because user
            // already includes them, and a shorter line sums only what it has.
            for (int i = 1; i < parts.length && i <= 8; i++) {
                totalTime += Long.parseLong(parts[i]);
            }
            long idleTime = Long.parseLong(parts[4]);
            // iowait joins idle when present, so time spent waiting on storage does not count as
            // busy.
            if (parts.length > 5) {
                idleTime += Long.parseLong(parts[5]);
            }
            long totalDiff = totalTime - prevTotalTime;
            long idleDiff = idleTime - prevIdleTime;
            prevTotalTime = totalTime;
            prevIdleTime = idleTime;
            // The first call measures since boot, and a repeat within one clock tick leaves
            // totalDiff at 0, answered with 0 instead of dividing by it.
            if (totalDiff <= 0) {
                return 0f;
            }
            // Example: totals 5000 then 5400 and idle 3000 then 3100 give (400 - 100) / 400, which
            // is 75.
            return 100f * (totalDiff - idleDiff) / totalDiff;
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Log.w("CPU", "Cannot read /proc/stat: " + e);
            }
            return -1f;
        }
    }

    /**
     * One-minute load average from /proc/loadavg, or -1 when that can't be read.
     */
    public static float getCpuMetric() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/loadavg"))) {
            // The first field is the one-minute load average, a count of runnable tasks rather
            // than a percentage.
            return Float.parseFloat(reader.readLine().trim().split("\\s+")[0]);
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Log.w("CPU", "Cannot read /proc/loadavg: " + e);
            }
            return -1f;
        }
    }

    /**
     * 设备数据缓存 - 创建评级器时填充
     */
    public static final class PerformanceData {
        /**
         * In bytes, as MemoryInfo.totalMem reports them, read once at construction and never
         * refreshed here.
         */
        public long totalMemory;
    }

    /**
     * 监控回调 - 运行中的每次采样在主线程通知
     */
    public interface PerformanceMonitorCallback {
        void onCpuUpdate(float cpuUsage, float cpuMetric);

        /**
         * Fraction of memory in use, so 100 free of 1000 arrives as 0.9.
         */
        void onMemoryUpdate(float memUsage);

        void onThermalUpdate(int thermalStatus);
    }
}
