/*
 * Measures the time from markStart to the first checkAndReport that comes after markVisible, and
 * sends it to the debug log and both stats channels once. The flags form a sequence: markVisible
 * counts only after markStart, and a report clears them, so another report needs a new markStart.
 */
package com.evrovan.health.app;

import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.LogUploader;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.health.utils.StatsHelper;

/**
 * Measures cold-start timing; reports only when both the start and the
 * visible marks have been set.
 */
public class StartupTimer {
    private static StartupTimer instance;
    private long startTime = -1;
    private boolean started;
    private boolean visible;

    public static StartupTimer getInstance() {
        if (instance == null) {
            instance = new StartupTimer();
        }
        return instance;
    }

    private StartupTimer() {
    }

    public void markStart() {
        this.startTime = System.currentTimeMillis();
        this.started = true;
    }

    public void markVisible() {
        if (started) {
            visible = true;
        }
    }

    /**
     * Reports the cold start cost once markStart and markVisible have both been called.
     */
    public void checkAndReport() {
        // Example: markStart at time T, markVisible shortly after, and checkAndReport at T+850 ms
        // reports 850. The duration ends at this call, not at markVisible.
        if (!started) {
            return;
        }

        if (startTime == -1) {
            return;
        }

        if (visible) {
            this.reportColdStart();
        }
    }

    private void reportColdStart() {
        long now = System.currentTimeMillis();
        long duration = now - startTime;
        SogouLog.debug("Stat!!! App cold start cost " + duration + " ms");
        AnalyticsHelper.onEventWithDuration("app_start_time", null, duration);
        LogUploader.logEvent(HealthApplication.getInstance(), "0", StatsHelper.concatWithHash("3", duration + ""));


        // Clearing started is what blocks a repeat report; startTime is set to 0 here rather than
        // back to -1.
        startTime = 0;
        visible = false;
        started = false;
    }
}
