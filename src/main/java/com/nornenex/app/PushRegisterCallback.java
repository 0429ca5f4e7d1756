package com.nornenex.app;

import android.content.Intent;

import com.umeng.message.IUmengRegisterCallback;

class PushRegisterCallback implements IUmengRegisterCallback {
    final PushRegisterTask outer;

    PushRegisterCallback(PushRegisterTask outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(String deviceToken) {
        this.outer.appLike.getApplication().sendBroadcast(new Intent("com.umeng.message.example.action.UPDATE_STATUS"));
    }

    @Override
    public void onFailure(String errorCode, String errorMessage) {
        this.outer.appLike.getApplication().sendBroadcast(new Intent("com.umeng.message.example.action.UPDATE_STATUS"));
    }
}
