/*
 * Runs a background computation once and delivers its result on the main looper, or on the calling
 * thread for executeInline. A FutureTask wraps doInBackground. Its callable posts the result when
 * the body ran, and its done() hook posts when the task was cancelled before the body ran, so
 * finish is reached either way. finish chooses onCancelled or onPostExecute from the cancelled
 * flag at delivery time, not at the time the work ended.
 */
package com.taltevel.common.imagecache;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Works like android.os.AsyncTask: doInBackground runs on a pool thread, and onPostExecute, or
 * onCancelled once the task is cancelled, runs on the main thread. executeInline runs all of it
 * on the calling thread instead. Each task runs once.
 */
public abstract class AsyncImageTask<Params, Progress, Result> {

    /**
     * For example, 4 processors give a pool of 5 threads.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private static final BlockingQueue<Runnable> POOL_QUEUE = new LinkedBlockingQueue<Runnable>();

    /**
     * Both executors share this factory, so thread numbers keep counting across them.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncImageTask #" + count.getAndIncrement());
        }
    };

    /**
     * The pool for image loads.
     */
    public static final Executor TASK_EXECUTOR = new ThreadPoolExecutor(CPU_COUNT + 1, CPU_COUNT + 1,
            1, TimeUnit.SECONDS, POOL_QUEUE, THREAD_FACTORY);

    /**
     * execute() runs tasks one after another, in order, on a thread of its own.
     */
    private static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(THREAD_FACTORY);

    private final FutureTask<Result> future;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set when the callable starts. It tells done() whether the callable has already posted the
     * result.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Written before future.run(), so postResult, reading it on the same thread, finishes inline.
     */
    private volatile boolean inline;
    private Params[] params;

    public AsyncImageTask() {
        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                taskInvoked.set(true);
                // postResult returns its argument, so the future's value is the same result that
                // was delivered.
                return postResult(doInBackground(params));
            }
        }) {
            @Override
            protected void done() {
                Result result = null;
                try {
                    // For a cancelled task get throws CancellationException and result stays null,
                    // so onCancelled receives null.
                    result = get();
                } catch (InterruptedException ignored) {
                } catch (ExecutionException e) {
                    // Thrown from done() on whichever thread ran the future: a pool thread, or the
                    // caller for executeInline.
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                } catch (CancellationException ignored) {
                }
                // A task cancelled before it ran still reports onCancelled.
                if (!taskInvoked.get()) {
                    postResult(result);
                }
            }
        };
    }

    /**
     * Drops the image tasks still waiting in the pool's queue; they never run.
     */
    public static void reset() {
        // Only TASK_EXECUTOR uses this queue; tasks on the serial executor are not affected.
        // Removed tasks never reach done(), so they get no callback at all.
        POOL_QUEUE.clear();
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set even when the future has already completed. A result still waiting on
        // the main looper then goes to onCancelled, and this method returns false.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final AsyncImageTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    public final AsyncImageTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        markStarted();
        // params is assigned before the future is handed to the executor, and that handoff makes
        // it visible to the pool thread.
        this.params = params;
        exec.execute(future);
        return this;
    }

    /**
     * Runs doInBackground and then onPostExecute (or onCancelled) on the calling thread.
     */
    public final AsyncImageTask<Params, Progress, Result> executeInline(Params... params) {
        markStarted();
        this.params = params;
        inline = true;
        future.run();
        return this;
    }

    private void markStarted() {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: a task can be executed only once");
        }
    }

    private Result postResult(final Result result) {
        // An inline run calls finish directly; otherwise a new Handler on the main looper posts
        // it.
        if (inline) {
            finish(result);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finish(result);
                }
            });
        }
        return result;
    }

    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
    }
}
