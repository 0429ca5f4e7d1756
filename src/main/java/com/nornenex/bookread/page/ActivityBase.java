/*
 * Base activity for the reader's screens. In onCreate and again in each onResume it records itself
 * as the app's current activity (only when it has no parent activity) and makes sure a
 * WindowContainer exists to host dialogs. It builds a WeakHandler with itself as the
 * MessageListener, and onMessage is left empty for subclasses to override. Statistics page start
 * and end are reported in onResume and onPause, and the current-activity entry is cleared in
 * onDestroy.
 */
package com.nornenex.bookread.page;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nornenex.app.AppManager;
import com.nornenex.app.WeakHandler;
import com.nornenex.app.ui.WindowContainer;
import com.nornenex.bookread.page.DeviceInfo;
import com.nornenex.thirdplatform.share.StatsAgent;

public abstract class ActivityBase extends Activity implements WeakHandler.MessageListener {
    protected WindowContainer controller;
    protected WeakHandler     handler;

    public WindowContainer getDialogHost() {
        return this.controller;
    }

    public Handler getHandler() {
        return this.handler;
    }

    /**
     * The null check keeps one container for the whole life of the activity, because setupActivity
     * calls this in both onCreate and onResume.
     */
    protected void initController() {
        if (this.controller == null) {
            this.controller = new WindowContainer(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the handler is assigned, so an override of setupActivity sees a null
        // handler during onCreate.
        setupActivity();
        this.handler = new WeakHandler(this);
        // The device info is read when restoring from saved state (the process may have been
        // restarted) or when it has not been read yet.
        if ((savedInstanceState != null) || (DeviceInfo.isDeviceIdEmpty())) {
            DeviceInfo.init(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearCurrentActivity();
    }

    @Override
    public void onMessage(Message msg) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsAgent.onPageEnd(this);
        StatsAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsAgent.onPageStart(this);
        StatsAgent.onResume(this);
        setupActivity();
    }

    protected void setupActivity() {
        // Only a top-level activity becomes current; one embedded under a parent activity leaves
        // the entry as it is.
        if (getParent() == null) {
            AppManager.setCurrentActivity(this);
        }
        initController();
    }

    private void clearCurrentActivity() {
        // The entry is cleared only if it still points here, so destroying an older activity does
        // not wipe out a newer one that has already registered.
        if (AppManager.getCurrentActivity() == this) {
            AppManager.setCurrentActivity(null);
        }
    }
}
