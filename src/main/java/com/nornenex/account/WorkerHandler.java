/*
 * Handler bound to the dispatch thread's looper; forwards each message to
 * MessageBus.dispatchWorker, reaching the newest accepting listener.
 */
package com.nornenex.account;

import android.os.Handler;
import android.os.Message;

class WorkerHandler extends Handler {
	
	final DispatchThread dispatchThread;

	WorkerHandler(DispatchThread thread) {
		dispatchThread = thread;
	}

	@Override
	public void handleMessage(Message msg) {
		MessageBus.dispatchWorker(msg);
	}

}
