package com.evrovan.health.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Callable;

/** Lets the paused main looper run while the app's pools and the server stand-in do their work. */
public final class Waits {
    private Waits() {
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 15 s. */
    public static void until(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
                SystemClock.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
