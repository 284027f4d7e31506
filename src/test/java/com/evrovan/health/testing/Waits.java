package com.evrovan.health.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import com.evrovan.health.base.callback.HttpManager;
import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.async.client.BaseHttpClient;
import com.taltevel.common.imagecache.AsyncImageTask;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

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

    /**
     * Runs the main looper until the app's pools (the HTTP client's, LocalAsync's, the image
     * loader's and AsyncTask's) have nothing running or queued and all they posted has run, for at
     * most 15 s. For @After: a callback still on its way when a test ends would land in the main
     * looper of the next test before that test has an application. The clock stands still, so
     * delayed messages stay delayed (Robolectric drops them between tests).
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 15000;
        try {
            List<ThreadPoolExecutor> pools = Arrays.asList(
                    (ThreadPoolExecutor) field(BaseHttpClient.class, "threadPool").get(HttpManager.getSharedClient()),
                    (ThreadPoolExecutor) field(LocalAsync.class, "executor").get(null),
                    (ThreadPoolExecutor) AsyncImageTask.TASK_EXECUTOR,
                    (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
            // twice quiet in a row, in case a pool thread was just handed a task but had not begun it
            int quiet = 0;
            while (quiet < 2) {
                boolean busy = busy(pools);
                shadowOf(Looper.getMainLooper()).idle();
                quiet = !busy && !busy(pools) && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for the app's pools to settle");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean busy(List<ThreadPoolExecutor> pools) {
        for (ThreadPoolExecutor pool : pools) {
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
