package com.nornenex.app;

import com.umeng.message.PushAgent;

class PushRegisterTask implements Runnable {
    final ReadApplicationLike like;
    final PushAgent val$mPushAgent;

    PushRegisterTask(ReadApplicationLike like, PushAgent pushAgent) {
        this.like = like;
        this.val$mPushAgent = pushAgent;
    }

    @Override
    public void run() {
        this.val$mPushAgent.register(new PushRegisterCallback(this));
    }
}
