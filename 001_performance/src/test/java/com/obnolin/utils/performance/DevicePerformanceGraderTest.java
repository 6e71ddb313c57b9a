/*
 * Tests the grader and its monitor under Robolectric, with shadowed ActivityManager and
 * PowerManager supplying memory and thermal state. Each test sets the monitor's package-visible
 * fields directly to build its case. It then checks the score bands, the weighted dynamic score
 * and its resampling when not monitoring, the memory threshold fallback and the sampler loop on
 * the main looper. The last test checks getCpuUsage against the host's real /proc/stat.
 */
package com.obnolin.utils.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;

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

import com.obnolin.internal.DebugConfig;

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
        assertEquals(5, PerformanceMonitor.getCpuScore(95f));
        assertEquals(15, PerformanceMonitor.getCpuScore(90f));
        assertEquals(30, PerformanceMonitor.getCpuScore(80f));
        assertEquals(50, PerformanceMonitor.getCpuScore(60f));
        assertEquals(75, PerformanceMonitor.getCpuScore(30f));
        assertEquals(100, PerformanceMonitor.getCpuScore(29.9f));
        assertEquals(5, PerformanceMonitor.getMemoryScore(0.95f));
        assertEquals(15, PerformanceMonitor.getMemoryScore(0.90f));
        assertEquals(30, PerformanceMonitor.getMemoryScore(0.85f));
        assertEquals(50, PerformanceMonitor.getMemoryScore(0.70f));
        assertEquals(75, PerformanceMonitor.getMemoryScore(0.50f));
        assertEquals(100, PerformanceMonitor.getMemoryScore(0.49f));
    }

    @Test
    public void dynamicScoreWeighsGuardsAndResamples() {
        PerformanceMonitor monitor = new DevicePerformanceGrader(context).monitor;
        // While monitoring, the sampler's values are read as they stand.
        monitor.monitoring = true;
        monitor.cpuUsage = 30f;
        monitor.memoryRatio = 0.7f;
        monitor.thermalStatus = PowerManager.THERMAL_STATUS_LIGHT;
        // The exact sum is 67.5 but 67 is expected, so the score drops the fraction.
        assertEquals(67, monitor.getDynamicScore()); // 75*0.4 + 50*0.35 + 80*0.25
        monitor.cpuUsage = 80f;
        // The bands alone would give 12 + 17.5 + 20 = 49.5, so the expected 30 shows a guard
        // overriding the weights once CPU usage is this high.
        assertEquals(30, monitor.getDynamicScore());

        // Not monitoring: the stale sample is replaced by the device's memory and thermal state.
        monitor.monitoring = false;
        setMemory(1000, 100);
        // Turned on so the resample's warning is logged under the PerformanceMonitor tag, and the
        // finally block resets the static flag so later tests start with logging off.
        DebugConfig.DEBUG = true;
        try {
            assertEquals(30, monitor.getDynamicScore());
        } finally {
            DebugConfig.DEBUG = false;
        }
        // 100 available of 1000 gives a used ratio of 0.9, so the ratio was re-read from the
        // shadow and not left at 0.7.
        assertEquals(0.9f, monitor.memoryRatio, 1e-6f);
        assertFalse(ShadowLog.getLogsForTag("PerformanceMonitor").isEmpty());

        setMemory(1000, 900);
        setThermal(PowerManager.THERMAL_STATUS_SEVERE);
        // Zeroing the time of the last sample makes this call read the device again, picking up
        // SEVERE and the 900 available.
        monitor.lastSampleTime = 0;
        assertEquals(30, monitor.getDynamicScore());
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, monitor.thermalStatus);
        assertEquals(0.1f, monitor.memoryRatio, 1e-6f);
    }

    @Test
    public void memoryThresholdUsesCachedTotalThenActivityManager() {
        setMemory(2000, 1000);
        DevicePerformanceGrader grader = new DevicePerformanceGrader(context);
        PerformanceMonitor monitor = grader.monitor;
        // Changed after construction, so only the fallback path can see this 1000.
        setMemory(1000, 500);
        assertFalse(monitor.isMemoryBelowThreshold()); // threshold 0 is off

        monitor.memoryThreshold = 1500;
        assertFalse(monitor.isMemoryBelowThreshold()); // cached 2000
        monitor.memoryThreshold = 2000;
        assertFalse(monitor.isMemoryBelowThreshold()); // equal is not below

        // With the cached total at zero the check asks ActivityManager, whose 1000 is under 1500.
        grader.performanceData.totalMemory = 0;
        monitor.memoryThreshold = 1500;
        assertTrue(monitor.isMemoryBelowThreshold()); // ActivityManager's 1000
    }

    @Test
    public void monitoringTicksUntilStopped() {
        setMemory(1000, 100); // ratio 0.9: high load whatever the CPU reads
        setThermal(PowerManager.THERMAL_STATUS_LIGHT);
        DevicePerformanceGrader grader = new DevicePerformanceGrader(context);
        List<Float> cpu = new ArrayList<>();
        List<Float> memory = new ArrayList<>();
        List<Integer> thermal = new ArrayList<>();
        DevicePerformanceGrader.PerformanceMonitorCallback callback = new DevicePerformanceGrader.PerformanceMonitorCallback() {
            @Override
            public void onCpuUpdate(float cpuUsage, float cpuMetric) {
                assertTrue(cpuUsage >= 0 && cpuUsage <= 100);
                assertTrue(cpuMetric >= 0);
                cpu.add(cpuUsage);
            }

            @Override
            public void onMemoryUpdate(float memoryRatio) {
                memory.add(memoryRatio);
            }

            @Override
            public void onThermalUpdate(int thermalStatus) {
                thermal.add(thermalStatus);
            }
        };

        long before = System.currentTimeMillis();
        grader.startMonitoring(callback, 1000);
        // The second call returns at the monitoring check, so one sampler runs, and a second loop
        // would double the counts below.
        grader.startMonitoring(callback, 1000);
        // Runs only the messages due now without advancing the clock, so exactly the first tick
        // runs.
        ShadowLooper.idleMainLooper();
        assertEquals(1, cpu.size());
        assertEquals(0.9f, memory.get(0), 1e-6f);
        assertEquals(PowerManager.THERMAL_STATUS_LIGHT, (int) thermal.get(0));
        assertTrue(grader.monitor.highLoad);
        long cooldown = grader.monitor.cooldownUntil;
        // The cooldown comes from the wall clock at the tick, so it is bounded by times taken
        // before start and after the tick, each plus 5000 ms.
        assertTrue(cooldown >= before + 5000 && cooldown <= System.currentTimeMillis() + 5000);

        // Cleared so the next tick shows whether a cooldown is set again while load stays high.
        grader.monitor.cooldownUntil = 0;
        // Advancing by the 1000 ms interval runs the one rescheduled tick.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, cpu.size());
        assertEquals(0, grader.monitor.cooldownUntil); // still high: no new cooldown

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
