/*
 * Handler created on the dispatch thread, hence bound to its looper; forwards each message to
 * MessageBus.dispatchWorkerBroadcast for every listener.
 */
package com.nornenex.account;

import android.os.Handler;
import android.os.Message;

class WorkerBroadcastHandler extends Handler {
	
	final DispatchThread dispatchThread;

	WorkerBroadcastHandler(DispatchThread thread) {
		dispatchThread = thread;
	}

	@Override
	public void handleMessage(Message msg) {
		MessageBus.dispatchWorkerBroadcast(msg);
	}

}
