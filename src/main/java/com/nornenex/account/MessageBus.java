/*
 * Routes Android Messages to registered ForegroundMessageHandler listeners on two threads: the
 * main looper (FL) and a DispatchThread (BL). Sending targets one listener, newest first, and
 * stops at the first that returns true; broadcasting offers the message to every listener in
 * registration order. init must run first because every send or post uses handlers it creates, and
 * the two worker handlers are set afterwards from the started thread. A message no listener
 * accepts is only logged.
 */
package com.nornenex.account;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nornenex.account.Logger;

import java.util.ArrayList;

/**
 * 消息 -- Android Message 机制的封装
 * 
 * FL -- foreground layer
 * 
 * BL -- background layer
 * 
 * 调用 init 初始化之后，才可以调用相关事件函数
 * 
 */
public class MessageBus {

	private static final Logger.LogConfig log = new Logger.LogConfig() {

		@Override
		public String tag() {
			return MessageBus.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}

	};

	/**
	 * Main-looper handler for single-receiver messages and posted runnables; null until init runs.
	 */
	private static Handler uiHandler;

	/**
	 * 在UI线程中广播，派发给所有监听者
	 */
	private static Handler uiBroadcastHandler;

	/**
	 * Set by DispatchThread once its looper is prepared, so it is null until that thread has
	 * started running, even after init returns.
	 */
	private static Handler workerHandler;

	/**
	 * 在BL线程(workerHandler同一线程)中广播，派发给所有监听者
	 */
	private static Handler workerBroadcastHandler;

	/**
	 * Guarded by its own monitor for add, remove and snapshot.
	 */
	private static ArrayList<ForegroundMessageHandler> listeners = new ArrayList<ForegroundMessageHandler>();

	static Handler setWorkerHandler(Handler handler) {
		workerHandler = handler;
		return workerHandler;
	}

	static void dispatchUiBroadcast(Message msg) {
		broadcastOnUi(msg);
	}

	static Handler setWorkerBroadcastHandler(Handler handler) {
		workerBroadcastHandler = handler;
		return workerBroadcastHandler;
	}

	static void dispatchUi(Message msg) {
		handleOnUi(msg);
	}

	static void dispatchWorker(Message msg) {
		handleOnWorker(msg);
	}

	static void dispatchWorkerBroadcast(Message msg) {
		broadcastOnWorker(msg);
	}

	public static void init(Context applicationContext) {
		Logger.i(log, "init ...");
		uiHandler = new Handler(applicationContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				MessageBus.dispatchUi(msg);
			}
		};
		
		uiBroadcastHandler = new Handler(applicationContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				MessageBus.dispatchUiBroadcast(msg);
			}
		};
		// The worker thread is named "MessageBus_BL".
		DispatchThread dispatchThread = new DispatchThread(log.tag() + "_BL");
		dispatchThread.start();
	}

	public static void addListener(ForegroundMessageHandler listener) {
		synchronized (listeners) {
			// Null and an already-present listener are ignored, so each listener is stored at most
			// once and one removeListener fully detaches it.
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public static void removeListener(ForegroundMessageHandler listener) {
		synchronized (listeners) {
			if (listener != null && listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * The copy is taken under the lock so dispatch can iterate while other threads add or remove
	 * listeners.
	 */
	private static ArrayList<ForegroundMessageHandler> snapshotListeners() {
		synchronized (listeners) {
			return new ArrayList<ForegroundMessageHandler>(listeners);
		}
	}

	public static void register(ForegroundMessageHandler listener) { addListener(listener); }
	public static void unregister(ForegroundMessageHandler listener) { removeListener(listener); }

	public static void send(Message msg) {
		sendToUi(msg);
	}

	public static void sendToUi(Message msg) {
		uiHandler.sendMessage(msg);
	}

	public static void sendToWorker(Message msg) {
		workerHandler.sendMessage(msg);
	}

	public static void post(Runnable r) {
		postToUi(r);
	}

	public static void postToUi(Runnable r) {
		uiHandler.post(r);
	}

	public static void postDelayed(Runnable r, long delayMillis) {
		postDelayedToUi(r, delayMillis);
	}

	public static void postDelayedToUi(Runnable r, long delayMillis) {
		uiHandler.postDelayed(r, delayMillis);
	}

	public static void postToWorker(Runnable r) {
		workerHandler.post(r);
	}

	public static void broadcast(Message msg) {
		// The copy goes to the worker queue and the original to the UI queue, so each queue owns a
		// separate Message instance, since one Message cannot be queued twice.
		Message msgB = Message.obtain(msg);
		uiBroadcastHandler.sendMessage(msg);
		workerBroadcastHandler.sendMessage(msgB);
	}

	private static void handleOnUi(Message msg) {
		boolean result = false;

		// Walks from the last registered listener backwards; with listeners [A, B], B sees the
		// message first and A only if B returns false.
		for (int j = listeners.size() - 1; j >= 0; j--) {
			if (listeners.get(j).onHandleMessageOnFL(msg)) {
				result = true;
				break;
			}
		}
		if (!result) {
			Logger.e(log,
					"Message[0x" + Integer.toHexString(msg.what)
							+ "] NOT handled on UI thread: " + msg);
		}
	}

	private static void broadcastOnUi(Message msg) {
		boolean result = false;
		ArrayList<ForegroundMessageHandler> snapshot = snapshotListeners();
		// Every listener is called even after one returns true; result only decides whether to
		// log.
		for (int j = 0; j < snapshot.size(); j++) {
			if (snapshot.get(j).onHandleMessageOnFL(msg)) {
				if (!result) {
					result = true;
				}
			}
		}
		if (!result) {
			Logger.e(log, "Broadcast Message[0x" + Integer.toHexString(msg.what)
					+ "] NOT handled on UI thread: " + msg);
		}
	}

	private static void handleOnWorker(Message msg) {
		boolean result = false;

		ArrayList<ForegroundMessageHandler> snapshot = snapshotListeners();
		// Same newest-first, first-acceptor rule as handleOnUi, but calls onHandleMessageOnBL on
		// the worker thread.
		for (int j = snapshot.size() - 1; j >= 0; j--) {
			if (snapshot.get(j).onHandleMessageOnBL(msg)) {
				result = true;
				break;
			}
		}
		if (!result) {
			Logger.e(log,
					"Message[0x" + Integer.toHexString(msg.what)
							+ "] NOT handled on WORKER thread: " + msg);
		}
	}

	private static void broadcastOnWorker(Message msg) {
		boolean result = false;

		ArrayList<ForegroundMessageHandler> snapshot = snapshotListeners();
		for (int j = 0; j < snapshot.size(); j++) {
			if (snapshot.get(j).onHandleMessageOnBL(msg)) {
				if (!result) {
					result = true;
				}
			}
		}
		if (!result) {
			Logger.e(log, "Broadcast Message[0x" + Integer.toHexString(msg.what)
					+ "] NOT handled on WORKER thread: " + msg);
		}
	}

}
