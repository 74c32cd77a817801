/*
 * Collects timing samples per named instance and per thread, each sample holding wall-clock time
 * and the thread's CPU time. record adds a sample both to the named instance and to a shared
 * "TOTAL" instance, creating either one on first use. A sample is kept only when forced, or when
 * at least one second has passed since that thread's last sample in the instance.
 */
package com.selrerix.tapeer.torrent.utils;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PerfTimer {
    /**
     * This static map is read and written only in the synchronized recordInstance.
     */
    static Map<String, PerfTimer> instances = new HashMap<>();
    static boolean enabled = false;
    private static Date startTime;

    private final Map<Long, ArrayList<TimeSample>> samplesByThread;
    final long interval;
    boolean dirty = false;

    PerfTimer(long interval) {
        this.interval = interval;
        samplesByThread = new HashMap<>();
        // The constructor always stores a sample, so a first record with overrideInterval true
        // leaves two samples, and with false just one.
        this.addInitialSample(true);
    }

    // Sets the time origin once.
    private static void initStartTime() {
        if (startTime == null) startTime = new Date();
    }

    private void addSample(long interval, boolean overrideInterval) {
        synchronized (samplesByThread) {
            long threadId = Thread.currentThread().getId();
            TimeSample sample = new TimeSample(interval);
            if (!samplesByThread.containsKey(threadId)) {
                samplesByThread.put(threadId, new ArrayList<TimeSample>());
                samplesByThread.get(threadId).add(sample);
            } else {
                ArrayList<TimeSample> samples = samplesByThread.get(threadId);
                // With interval 1000, a sample taken 400 ms after the thread's last one is dropped
                // unless forced.
                if (overrideInterval || (sample.wallTime - samples.get(samples.size() - 1).wallTime) >= this.interval) {
                    samples.add(sample);
                }
            }
        }
    }

    private static void recordWithTotal(String instanceName, long interval, boolean overrideInterval) {
        PerfTimer.recordInstance(instanceName, interval, overrideInterval);
        PerfTimer.recordInstance("TOTAL", interval, overrideInterval);
    }

    public static void record(String instanceName, boolean overrideInterval) {
        PerfTimer.initStartTime();
        PerfTimer.recordWithTotal(instanceName, 1000, overrideInterval);
    }

    /**
     * The class lock guards the instances map, while each instance's samples are guarded by the
     * lock on its own map.
     */
    private static synchronized void recordInstance(String instanceName, long interval, boolean overrideInterval) {
        if (!PerfTimer.instances.containsKey(instanceName)) {
            PerfTimer.instances.put(instanceName, new PerfTimer(interval));
        }
        PerfTimer.instances.get(instanceName).addInitialSample(overrideInterval);
    }

    void addInitialSample(boolean overrideInterval) {
        this.addSample(0, overrideInterval);
    }

    static class TimeSample {
        final long offset;
        final long wallTime;
        final long cpuTime;

        TimeSample() {
            this(0);
        }

        TimeSample(long offset) {
            this.offset = offset;
            this.wallTime = System.currentTimeMillis();
            // currentThreadTimeMillis measures the calling thread's CPU time, so samples are only
            // comparable within one thread; they are grouped by thread id accordingly.
            this.cpuTime = SystemClock.currentThreadTimeMillis();
        }
    }
}
