/*
 * Checks that LocalAsync.execute runs a ResultTask's doInBackground off the main thread and
 * delivers its outcome on the main thread: onResult with the value, or onException with the very
 * exception that was thrown.
 */
package com.taltevel.common.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalAsyncTest {

    @Test
    public void resultAndExceptionComeBackOnTheMainThread() throws Exception {
        final AtomicReference<Object> got = new AtomicReference<>();
        final AtomicReference<Thread> on = new AtomicReference<>();
        // get on the returned handle waits up to 5 s for the background part; it does not wait for
        // the callback posted to the main thread.
        LocalAsync.execute(new LocalAsync.ResultTask<String>() {
            @Override public String doInBackground() { return Thread.currentThread().getName(); }
            @Override public void onResult(String result) { got.set(result); on.set(Thread.currentThread()); }
        }).get(5, TimeUnit.SECONDS);
        // Running the main looper is what delivers onResult; without it got and on would still be
        // empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), on.get());
        // The result is the worker thread's name, so it must differ from the main thread's name.
        assertEquals(false, Looper.getMainLooper().getThread().getName().equals(got.get()));

        final IllegalStateException boom = new IllegalStateException("boom");
        LocalAsync.execute(new LocalAsync.ResultTask<String>() {
            @Override public String doInBackground() { throw boom; }
            @Override public void onResult(String result) { got.set("called"); }
            @Override public void onException(Exception e) { got.set(e); }
        }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame proves the same exception object arrives, and that onResult did not overwrite
        // it with "called".
        assertSame(boom, got.get());
    }
}
