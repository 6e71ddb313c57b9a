/*
 * Reads whole-device CPU figures from the kernel's /proc files and starts or stops a sampler loop
 * on a PerformanceMonitor built around this grader. The constructor caches total memory once.
 * Start and stop only flip the monitor's monitoring flag, and start also posts a
 * PerformanceSampler to the monitor's handler, which checks that flag on each run. Both CPU
 * readers are static, and getCpuUsage keeps the previous /proc/stat totals in static fields, so
 * every caller in the process shares one baseline and each call moves it.
 */
package com.obnolin.utils.performance;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;

import com.obnolin.internal.DebugConfig;

/**
 * Entry point of the library: caches the device's total memory, owns the PerformanceMonitor and
 * starts or stops its main-thread sampler.
 */
public final class DevicePerformanceGrader {

    // /proc/stat totals seen by the previous getCpuUsage call (0 before the first: since boot)
    private static long lastCpuTotal;
    private static long lastCpuIdle;

    public final Context context;
    public final PerformanceData performanceData;
    public final PerformanceMonitor monitor;

    public DevicePerformanceGrader(Context context) {
        this.context = context;
        // 缓存设备总内存
        MemoryInfo memInfo = new MemoryInfo();
        // With no service, memInfo stays as constructed, and totalMemory takes whatever totalMem
        // it starts with.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) am.getMemoryInfo(memInfo);
        this.performanceData = new PerformanceData();
        this.performanceData.totalMemory = memInfo.totalMem;
        // Built last, so the grader it receives already has performanceData filled in.
        this.monitor = new PerformanceMonitor(this);
    }

    // 开始监控，已在监控时不再启动第二个循环
    public void startMonitoring(PerformanceMonitorCallback callback, long intervalMs) {
        if (monitor.monitoring) return;
        monitor.monitoring = true;
        // Posted rather than run inline, so the first sample happens when the handler's looper
        // next processes messages.
        monitor.handler.post(new PerformanceSampler(monitor, callback, intervalMs));
    }

    // 停止监控：已投递的采样在下次检查时退出
    public void stopMonitoring() {
        monitor.monitoring = false;
    }

    // CPU使用率(0..100)，自上次调用起；/proc/stat 不可读时返回 -1
    public static synchronized float getCpuUsage() {
        // Synchronized so that reading and replacing the shared previous totals is one step per
        // caller.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // cpu user nice system idle iowait irq softirq steal (guest time is already in user)
            String[] f = reader.readLine().trim().split("\\s+");
            long total = 0;
            // Sums user through steal only, and a shorter line stops at its last field.
            for (int i = 1; i < f.length && i <= 8; i++) total += Long.parseLong(f[i]);
            // iowait counts as idle when present, so waiting on storage is not reported as busy.
            long idle = Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0);
            long totalDelta = total - lastCpuTotal;
            long idleDelta = idle - lastCpuIdle;
            lastCpuTotal = total;
            lastCpuIdle = idle;
            // The first call measures since boot, and two calls within one clock tick give
            // totalDelta 0, answered with 0 instead of dividing by it.
            if (totalDelta <= 0) return 0;
            // Example: totals 1000 then 1200 and idle 800 then 850 give (200 - 50) / 200, which is
            // 75.
            return 100f * (totalDelta - idleDelta) / totalDelta;
        } catch (Exception e) {
            if (DebugConfig.DEBUG) android.util.Log.w("CPU", "Cannot read /proc/stat: " + e);
            return -1;
        }
    }

    // 一分钟平均负载，/proc/loadavg 不可读时返回 -1
    public static float getCpuMetric() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/loadavg"))) {
            // The first field is the one-minute load average, a count of runnable tasks rather
            // than a percentage.
            return Float.parseFloat(reader.readLine().trim().split("\\s+")[0]);
        } catch (Exception e) {
            if (DebugConfig.DEBUG) android.util.Log.w("CPU", "Cannot read /proc/loadavg: " + e);
            return -1;
        }
    }

    /**
     * Device data cached when the grader is made.
     */
    public static final class PerformanceData {
        /**
         * In bytes, as MemoryInfo.totalMem reports them, read once at construction and not
         * refreshed.
         */
        public long totalMemory;
    }

    /**
     * Receives each sample of a running monitor, on the main thread.
     */
    public interface PerformanceMonitorCallback {
        void onCpuUpdate(float cpuUsage, float cpuMetric);

        /**
         * Fraction of memory in use, so 100 free of 1000 arrives as 0.9.
         */
        void onMemoryUpdate(float memoryRatio);

        void onThermalUpdate(int thermalStatus);
    }
}
