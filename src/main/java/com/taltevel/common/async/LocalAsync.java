/*
 * Runs work on a shared cached thread pool and delivers the outcome back on the main thread. Each
 * task type's run() executes its background method on a pool thread. It stores the result or
 * caught exception in the task's own field, then calls postMessage with a code from 1 to 6 and the
 * task itself as payload. mainHandler, bound to the main looper, switches on that code, casts the
 * payload back to the matching task type and calls its callback with the stored field. The message
 * queue is the only handoff between the thread that writes the field and the thread that reads it.
 */
package com.taltevel.common.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 在线程池中执行后台任务, 并通过主线程的消息循环回调结果.<br/>
 * 
 * 可以选择继承的抽象类:<br/>
 * 1. {@link ResultTask}: 后台处理并且返回结果的任务, 结果会经过消息循环传递给 onResult 或者 onException 这两个回调的其中一个.<br/>
 * 2. {@link SimpleTask}: 没有返回结果的任务, 后台处理完成后经过消息循环回调 {@link SimpleTask#onFinished()}.<br/>
 * 3. {@link VoidTask}: 没有返回结果的任务, 完成后回调 onCompleted, 抛出异常时回调 onException.<br/>
 * 4. {@link ValueTask}: 返回结果的任务, 结果经过消息循环传递给 onResult2, 不捕获异常.<br/>
 */
public class LocalAsync {
	
	/**
	 * 在线程池中执行 doInBackground2, 然后在主线程中把结果交给 onResult2. 异常不会被捕获.
	 */
	public abstract static class ValueTask<T> implements Runnable {
		/**
		 * Written on the pool thread and read only in handleMessage on the main thread, after the
		 * code 1 message for this task arrives.
		 */
		private T value;
		
		T getValue() { return this.value; }
		
		public abstract void onResult2(T result);
		
		public abstract T  doInBackground2();
		
		@Override
		public void run() {
			// If doInBackground2 throws, no message is posted and onResult2 never runs; the
			// exception stays in the Future returned by execute.
			this.value = this.doInBackground2();
			postMessage(1, this);
		}
	}
	
	/**
	 * 需要在线程池中处理并且有结果返回的任务抽象基类. 该结果返回后会被传递到主线程中的 onResult 中.<br/>
	 * 
	 * @see SimpleTask
	 */
	public abstract static class ResultTask<T> implements Runnable {
		private T mResult;
		private Exception mException;
		
		T getResult() { return this.mResult; }
		Exception getException() { return this.mException; }
		
		/**
		 * 需要处理的任务写在这个方法里, 例如网络访问
		 */
		public abstract T doInBackground();
		
		/**
		 * 返回doInBackground中的结果 
		 * @see ResultTask#doInBackground()
		 */
		public abstract void onResult(T result);
		
		/**
		 * doInBackground 中抛出异常就会执行这个方法, 默认是打印一下 StackTrace.
		 * @param e 导致异常的原因
		 */
		public void onException(Exception e) {
			e.printStackTrace();
		}
		
		@Override
		public void run() {
			try {
				// mResult is set only when doInBackground returns normally, so on failure code 3
				// is posted with only mException filled.
				this.mResult = this.doInBackground();
				postMessage(2, this);
			}
			catch (Exception e) {
				this.mException = e;
				postMessage(3, this);
			}
		}
	}
	
	/**
	 * 需要在线程池中处理但是没有结果返回的任务 继承这个抽象基类<br/>
	 * 
	 * @see ResultTask
	 */
	public abstract static class SimpleTask implements Runnable {
		/**
		 * 需要处理的任务写在这个函数里, 例如网络访问
		 */
		public abstract void doInBackground3();
		
		/**
		 * doInBackground3 执行完毕后在主线程中的回调 
		 */
		public abstract void onFinished();
		
		@Override
		public void run() {
			// As in ValueTask, an exception here skips code 4, so onFinished is not called.
			this.doInBackground3();
			postMessage(4, this);
		}
	}
	
	public abstract static class VoidTask implements Runnable {
		private Exception mException;
		
		Exception getException() { return this.mException; }
		
		/**
		 * 需要处理的任务写在这个方法里, 例如网络访问
		 */
		public abstract void doInBackground();
		
		/**
		 * doInBackground 正常执行完毕后在主线程中的回调 
		 */
		public abstract void onCompleted();
		
		/**
		 * doInBackground 中抛出异常就会执行这个方法, 默认是打印一下 StackTrace.
		 * @param e 导致异常的原因
		 */
		public void onException(Exception e) {
			e.printStackTrace();
		}
		
		@Override
		public void run() {
			try {
				this.doInBackground();
				// Code 5 means success and 6 means failure; each run posts exactly one of them.
				postMessage(5, this);
			}
			catch (Exception e) {
				this.mException = e;
				postMessage(6, this);
			}
		}
	}
	
	
	/**
	 * Threads are created on demand and idle ones are reused, with no upper bound on their number;
	 * names count up from 1, e.g. the first two threads become "LocalAsync Thread #1" and
	 * "LocalAsync Thread #2".
	 */
	static ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		private AtomicInteger counter = new AtomicInteger(1);
		
		@Override
		public Thread newThread(Runnable r) {
			Thread th = new Thread(r);
			th.setName("LocalAsync Thread #" + counter.getAndIncrement());
			return th;
		}
	});
	
	public static <T> Future< ?> execute(ValueTask<T> task) {
		return executor.submit(task);
	}
	
	public static <T> Future< ?> execute(ResultTask<T> task) {
		return executor.submit(task);
	}
	
	public static Future< ?> execute(SimpleTask task) {
		return executor.submit(task);
	}
	
	public static Future< ?> execute(VoidTask task) {
		return executor.submit(task);
	}
	
	/**
	 * 直接在线程池中执行一个 Runnable, 不会回调主线程.
	 */
	public static Future< ?> execute(Runnable task) {
		// Overloads are chosen by static type, so a ResultTask held in a Runnable variable still
		// gets its callback, because its own run() posts the message.
		return executor.submit(task);
	}
	
	/**
	 * 把 Runnable 放进主线程的消息循环, 稍后在主线程执行.
	 */
	public static void post(Runnable task) {
		mainHandler.post(task);
	}
	
	
	/**
	 * Because this handler uses the main looper, every callback runs on the main thread whatever
	 * thread posted it; codes outside 1 to 6 fall through the switch and are ignored.
	 */
	static Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		@SuppressWarnings({"unchecked", "rawtypes"})
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 结果返回
				case 2: {
					ResultTask task = (ResultTask) msg.obj;
					task.onResult(task.getResult());
					break;
				}
				
				// 异常返回
				case 3: {
					ResultTask task = (ResultTask) msg.obj;
					task.onException(task.getException());
					break;
				}
				
				// SimpleTask 完成的回调
				case 4: {
					SimpleTask task = (SimpleTask) msg.obj;
					task.onFinished();
					break;
				}
				// VoidTask 完成的回调
				case 5: {
					VoidTask task = (VoidTask) msg.obj;
					task.onCompleted();
					break;
				}
				// VoidTask 抛出异常的回调
				case 6: {
					VoidTask task = (VoidTask) msg.obj;
					task.onException(task.getException());
					break;
				}
				// ValueTask 结果返回
				case 1: {
					ValueTask task = (ValueTask) msg.obj;
					task.onResult2(task.getValue());
					break;
				}
			}
		}
	};
	
	/**
	 * obtainMessage ties the message to mainHandler, so sendToTarget queues it on the main looper
	 * for handleMessage.
	 */
	private static void postMessage(int what, Runnable task) {
		Message message = mainHandler.obtainMessage();
		message.what = what;
		message.obj = task;
		message.sendToTarget();
	}
}
