package com.nornenex.app;

import com.umeng.message.PushAgent;

class ReadApplicationLike$3 implements Runnable {
    final ReadApplicationLike like;
    final PushAgent val$mPushAgent;

    ReadApplicationLike$3(ReadApplicationLike like, PushAgent pushAgent) {
        this.like = like;
        this.val$mPushAgent = pushAgent;
    }

    @Override
    public void run() {
        this.val$mPushAgent.register(new PushRegisterCallback(this));
    }
}
