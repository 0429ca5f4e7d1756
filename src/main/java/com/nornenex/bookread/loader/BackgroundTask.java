/*
 * Runs work off the calling thread on a shared, bounded thread pool and reports completion back
 * through a Handler. start2 marks the task RUNNING, calls onPreExecute on the caller's thread and
 * queues run on the pool. run calls doInBackground on a worker, then posts a message so that
 * finish calls onPostExecute and marks the task FINISHED on the thread that called start2. An
 * instance can be started only once; the static execute method hands a plain Runnable either to a
 * new thread of its own or to the same pool.
 */
package com.nornenex.bookread.loader;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask implements Runnable {

	private static final int CORE_POOL_SIZE = 5;
	private static final int MAXIMUM_POOL_SIZE = 128;
	private static final int KEEP_ALIVE = 10;

	private static final int MSG_FINISH = 1;

	private static class FinishHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			BackgroundTask task = (BackgroundTask) msg.obj;
			Log.d("zyc.MyTask", "do Handler");
			switch (msg.what) {
			case MSG_FINISH:
				Log.d("zyc.MyTask", "start finish");
				task.finish();
				break;
			}
		}

	}

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
		}
	};

	/**
	 * The queue holds at most 10 waiting tasks, so the pool grows past its 5 core threads only
	 * once the queue is full: with 5 busy threads and 10 queued tasks, the 16th task starts a
	 * sixth thread, and beyond 128 threads plus 10 queued tasks execute throws
	 * RejectedExecutionException.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(
			10);

	/**
	 * An executor that can be used to execute tasks in parallel.
	 */
	private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
			sPoolWorkQueue, sThreadFactory);

	private FinishHandler handler;

	private volatile Status mStatus = Status.PENDING;

	public static enum Status {
		/**
		 * Indicates that the task has not been executed yet.
		 */
		PENDING,
		/**
		 * Indicates that the task is running.
		 */
		RUNNING,
		/**
		 * Indicates that onPostExecute() has finished.
		 */
		FINISHED,
	}

	/**
	 * Returns the current status of this task.
	 * 
	 * @return The current status.
	 */
	public final Status getStatus() {
		return mStatus;
	}

	public static void execute(Runnable runnable, boolean serial) {
		if (serial) {
			new Thread(runnable).start();
			return;
		}
		sExecutor.execute(runnable);
	}

	@Override
	public void run() {
		// Lowers this worker to priority 10 on Android's niceness scale, below the default of 0.
		android.os.Process.setThreadPriority(10);
		Log.d("zyc.MyTask", "before background");
		doInBackground();
		Log.d("zyc.MyTask", "after background");
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_FINISH;
		Log.d("zyc.MyTask", "before Handler " + handler.sendMessage(msg));
	}

	protected abstract void doInBackground();

	protected abstract void onPreExecute();

	protected abstract void onPostExecute();

	private void finish() {
		Log.d("zyc.MyTask", "do finish");
		onPostExecute();
		mStatus = Status.FINISHED;
	}

	public final void start2() {
		if (mStatus != Status.PENDING) {
			switch (mStatus) {
			case RUNNING:
				throw new IllegalStateException(
						"Cannot execute task:"
								+ " the task is already running.");
			case FINISHED:
				throw new IllegalStateException(
						"Cannot execute task:"
								+ " the task has already been executed "
								+ "(a task can be executed only once)");
			}
		}
		mStatus = Status.RUNNING;
		// The Handler is made here, on the thread calling start2, so it binds to that thread's
		// Looper; that thread must have one, and onPostExecute later runs on it. run depends on
		// this field being set before the task reaches the pool.
		handler = new FinishHandler();
		onPreExecute();
		sExecutor.execute(this);
	}
}
