/*
 * Registers the device with a Umeng PushAgent when run, passing a PushRegisterCallback that
 * reaches the application through this task's appLike.
 */
package com.nornenex.app;

import com.umeng.message.PushAgent;

class PushRegisterTask implements Runnable {
    final ReadApplicationLike appLike;
    final PushAgent pushAgent;

    PushRegisterTask(ReadApplicationLike appLike, PushAgent pushAgent) {
        this.appLike = appLike;
        this.pushAgent = pushAgent;
    }

    @Override
    public void run() {
        this.pushAgent.register(new PushRegisterCallback(this));
    }
}
