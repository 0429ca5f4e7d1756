package com.nornenex.app;

import com.umeng.message.PushAgent;

class PushRegisterTask implements Runnable {
    final ReadApplicationLike like;
    final PushAgent pushAgent;

    PushRegisterTask(ReadApplicationLike like, PushAgent pushAgent) {
        this.like = like;
        this.pushAgent = pushAgent;
    }

    @Override
    public void run() {
        this.pushAgent.register(new PushRegisterCallback(this));
    }
}
