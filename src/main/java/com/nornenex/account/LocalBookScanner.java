package com.nornenex.account;

import android.app.Activity;

import com.nornenex.util2.AppUpdater;

/**
 * The personal center's "check update": startUpdate() is the app update check of AppUpdater
 * (APK update dialog or patch download, after the storage permission).
 */
public class LocalBookScanner {

    private final Activity activity;

    public LocalBookScanner(Activity activity) {
        this.activity = activity;
    }

    public void startUpdate() {
        new AppUpdater(activity).checkUpdate();
    }
}
