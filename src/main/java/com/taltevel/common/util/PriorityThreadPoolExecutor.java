/*
 * A thread pool that orders waiting work by priority. Each task passed to submit is wrapped by
 * newTaskFor in a PriorityTask that carries the original task and a sequence number. The
 * PriorityBlockingQueue given to the constructor then orders the waiting tasks by
 * PriorityTask.compareTo.
 */
package com.taltevel.common.util;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 排队的任务按优先级出队。submit 包装出的任务可以互相比较：被包装的任务自己可比较时
 * (例如 AsyncRequest) 按它的顺序，其余情况和相等时按提交顺序。
 */
public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * A shared counter that gives each wrapped task a unique, increasing order, so ties resolve
     * first in, first out.
     */
    private final AtomicLong sequence = new AtomicLong();

    public PriorityThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                      PriorityBlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        // The raw runnable is kept as the comparison key, not the FutureTask wrapper.
        return new PriorityTask<T>(runnable, value, runnable, sequence.getAndIncrement());
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new PriorityTask<T>(callable, callable, sequence.getAndIncrement());
    }

    static class PriorityTask<T> extends FutureTask<T> implements Comparable<PriorityTask<?>> {
        private final Object task;
        private final long order;

        PriorityTask(Runnable runnable, T value, Object task, long order) {
            super(runnable, value);
            this.task = task;
            this.order = order;
        }

        PriorityTask(Callable<T> callable, Object task, long order) {
            super(callable);
            this.task = task;
            this.order = order;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public int compareTo(PriorityTask<?> other) {
            int result = 0;
            // Delegation happens only when both wrapped tasks are Comparable and of the same
            // class, which avoids a ClassCastException between unrelated task types.
            if (task instanceof Comparable && other.task != null && task.getClass() == other.task.getClass()) {
                result = ((Comparable) task).compareTo(other.task);
            }
            // Example: two equal-priority tasks submitted with orders 5 and 6 compare as -1, so
            // the task with order 5 runs first.
            return result != 0 ? result : Long.compare(order, other.order);
        }
    }
}
