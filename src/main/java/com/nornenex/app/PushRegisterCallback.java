/*
 * Reports the end of a Umeng push registration by broadcasting an UPDATE_STATUS intent from the
 * application of the task's appLike.
 */
package com.nornenex.app;

import android.content.Intent;

import com.umeng.message.IUmengRegisterCallback;

class PushRegisterCallback implements IUmengRegisterCallback {
    final PushRegisterTask task;

    PushRegisterCallback(PushRegisterTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(String deviceToken) {
        this.task.appLike.getApplication().sendBroadcast(new Intent("com.umeng.message.example.action.UPDATE_STATUS"));
    }

    /**
     * Failure sends the same intent as success, so receivers learn only that registration ended.
     */
    @Override
    public void onFailure(String errorCode, String errorMessage) {
        this.task.appLike.getApplication().sendBroadcast(new Intent("com.umeng.message.example.action.UPDATE_STATUS"));
    }
}
