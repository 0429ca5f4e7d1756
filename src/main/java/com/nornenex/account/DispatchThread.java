/*
 * Worker thread for MessageBus: prepares a Looper, creates and publishes both worker handlers on
 * it, then runs the message loop.
 */
package com.nornenex.account;

import android.os.Looper;

final class DispatchThread extends Thread {
	
	DispatchThread(String name) {
		super(name);
	}

	@Override
	public void run() {
		
		Looper.prepare();
		
		MessageBus.setWorkerHandler(new WorkerHandler(this));
		
		MessageBus.setWorkerBroadcastHandler(new WorkerBroadcastHandler(this));
		
		Looper.loop();
	}

}
