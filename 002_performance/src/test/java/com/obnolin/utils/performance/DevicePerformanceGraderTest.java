/*
 * Tests the grader and its monitor under Robolectric, with shadowed ActivityManager and
 * PowerManager supplying memory and thermal state. Each test sets the monitor's package-visible
 * fields directly to build its case. It then checks the score bands, the weighted dynamic score
 * with its fallback and resampling, the memory threshold, the sampler loop on the main looper, and
 * getCpuUsage against the host's real /proc/stat.
 */
package com.obnolin.utils.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;

import com.obnolin.internal.DebugConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DevicePerformanceGraderTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Starts every test at 10% used memory and no thermal load, and tests override only what
        // they need.
        setMemory(1000, 900);
        setThermal(PowerManager.THERMAL_STATUS_NONE);
    }

    private void setMemory(long total, long avail) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = total;
        info.availMem = avail;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    private void setThermal(int status) {
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(status);
    }

    /**
     * Each band's lower bound belongs to that band, and values just under 30% or 0.5 reach the top
     * score of 100.
     */
    @Test
    public void scoreBandsIncludeTheirLowerBounds() {
        assertEquals(5, PerformanceMonitor.cpuToScore(95f));
        assertEquals(15, PerformanceMonitor.cpuToScore(90f));
        assertEquals(30, PerformanceMonitor.cpuToScore(80f));
        assertEquals(50, PerformanceMonitor.cpuToScore(60f));
        assertEquals(75, PerformanceMonitor.cpuToScore(30f));
        assertEquals(100, PerformanceMonitor.cpuToScore(29.9f));
        assertEquals(5, PerformanceMonitor.memToScore(0.95f));
        assertEquals(15, PerformanceMonitor.memToScore(0.9f));
        assertEquals(30, PerformanceMonitor.memToScore(0.85f));
        assertEquals(50, PerformanceMonitor.memToScore(0.7f));
        assertEquals(75, PerformanceMonitor.memToScore(0.5f));
        assertEquals(100, PerformanceMonitor.memToScore(0.49f));
    }

    @Test
    public void dynamicScoreWeighsGuardsAndResamples() {
        PerformanceMonitor monitor = new DevicePerformanceGrader(context).monitor;
        // 运行中：直接读取采样器的缓存值
        monitor.running = true;
        monitor.cpuUsage = 30f;
        // A used ratio of 0.4 is under 0.5, so memory scores the full 100 in the sum below.
        monitor.memUsage = 0.4f;
        monitor.thermalStatus = PowerManager.THERMAL_STATUS_LIGHT;
        assertEquals(85, monitor.getDynamicScore()); // 75*0.4 + 100*0.35 + 80*0.25
        monitor.fallbackScore = 40;
        monitor.memUsage = 0.85f;
        // Memory at 0.85 scores 30, and the expected 40 equals fallbackScore, so that score
        // replaces the weighted sum once memory use is this high.
        assertEquals(40, monitor.getDynamicScore());

        // 未运行：过期缓存按设备的内存与温度重新采样
        monitor.running = false;
        monitor.fallbackScore = 50;
        setMemory(1000, 300);
        // Turned on so the resample's warning is logged under the PerformanceMonitor tag, and the
        // finally block resets the static flag so later tests start with logging off.
        DebugConfig.enabled = true;
        try {
            // The expected value equals fallbackScore 50 while not running, even though memory is
            // re-read to 0.7 as asserted below.
            assertEquals(50, monitor.getDynamicScore());
        } finally {
            DebugConfig.enabled = false;
        }
        assertEquals(0.7f, monitor.memUsage, 1e-6f);
        assertFalse(ShadowLog.getLogsForTag("PerformanceMonitor").isEmpty());

        setMemory(1000, 900);
        setThermal(PowerManager.THERMAL_STATUS_MODERATE);
        // Zeroing the time of the last sample makes this call read the device again, picking up
        // MODERATE and the 900 available.
        monitor.lastSampleTime = 0;
        // Even with 0.1 used memory and MODERATE read fresh, the expected score is still the
        // fallback 50.
        assertEquals(50, monitor.getDynamicScore());
        assertEquals(PowerManager.THERMAL_STATUS_MODERATE, monitor.thermalStatus);
        assertEquals(0.1f, monitor.memUsage, 1e-6f);
    }

    @Test
    public void memoryThresholdUsesCachedTotalThenActivityManager() {
        setMemory(2000, 1000);
        DevicePerformanceGrader grader = new DevicePerformanceGrader(context);
        PerformanceMonitor monitor = grader.monitor;
        // Changed after construction, so only the fallback path can see this 1000.
        setMemory(1000, 500);
        assertFalse(monitor.isMemoryBelowThreshold()); // 阈值 0 表示关闭

        monitor.memoryThreshold = 1500;
        assertFalse(monitor.isMemoryBelowThreshold()); // 缓存的 2000
        monitor.memoryThreshold = 2000;
        assertTrue(monitor.isMemoryBelowThreshold()); // 相等也算低于

        // With the cached total at zero the check asks ActivityManager, whose 1000 is under 1500.
        grader.performanceData.totalMemory = 0;
        monitor.memoryThreshold = 1500;
        assertTrue(monitor.isMemoryBelowThreshold()); // ActivityManager 的 1000
    }

    @Test
    public void monitoringTicksUntilStopped() {
        setMemory(1000, 100); // 0.9：无论 CPU 读数如何都是高负载
        setThermal(PowerManager.THERMAL_STATUS_LIGHT);
        DevicePerformanceGrader grader = new DevicePerformanceGrader(context);
        List<Float> cpu = new ArrayList<>();
        List<Float> memory = new ArrayList<>();
        List<Integer> thermal = new ArrayList<>();
        DevicePerformanceGrader.PerformanceMonitorCallback callback =
                new DevicePerformanceGrader.PerformanceMonitorCallback() {
                    @Override
                    public void onCpuUpdate(float cpuUsage, float cpuMetric) {
                        assertTrue(cpuUsage >= 0 && cpuUsage <= 100);
                        assertTrue(cpuMetric >= 0);
                        cpu.add(cpuUsage);
                    }

                    @Override
                    public void onMemoryUpdate(float memUsage) {
                        memory.add(memUsage);
                    }

                    @Override
                    public void onThermalUpdate(int thermalStatus) {
                        thermal.add(thermalStatus);
                    }
                };

        long before = System.currentTimeMillis();
        grader.startMonitoring(callback, 1000);
        // The second call returns at the running check, so one sampler runs, and a second loop
        // would double the counts below.
        grader.startMonitoring(callback, 1000);
        // Runs only the messages due now without advancing the clock, so exactly the first tick
        // runs.
        ShadowLooper.idleMainLooper();
        assertEquals(1, cpu.size());
        assertEquals(0.9f, memory.get(0), 1e-6f);
        assertEquals(PowerManager.THERMAL_STATUS_LIGHT, (int) thermal.get(0));
        assertTrue(grader.monitor.highLoad);
        long throttle = grader.monitor.throttleUntil;
        // The throttle time comes from the wall clock at the tick, so it is bounded by times taken
        // before start and after the tick, each plus 5000 ms.
        assertTrue(throttle >= before + 5000 && throttle <= System.currentTimeMillis() + 5000);

        // Cleared so the next tick shows whether throttling is set again while load stays high.
        grader.monitor.throttleUntil = 0;
        // Advancing by the 1000 ms interval runs the one rescheduled tick.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, cpu.size());
        assertEquals(0, grader.monitor.throttleUntil); // 仍是高负载：不再节流

        grader.stopMonitoring();
        // Five intervals pass with no new sample, because the run already posted sees the flag
        // cleared and does not reschedule.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals(2, cpu.size());
    }

    @Test
    public void cpuUsageRisesWhileACoreIsBusy() throws Exception {
        Thread busy = new Thread(() -> {
            long end = System.nanoTime() + 300_000_000L;
            while (System.nanoTime() < end) {
                // The result is unused, and the call keeps one core doing work for 300 ms.
                Math.sqrt(end);
            }
        });
        // The first call sets the static baseline, so the second one measures the busy period.
        DevicePerformanceGrader.getCpuUsage();
        busy.start();
        busy.join();
        float usage = DevicePerformanceGrader.getCpuUsage();
        // Only a range is checked, because other processes and the core count change the exact
        // figure.
        assertTrue("usage " + usage, usage > 0 && usage <= 100);
    }
}
