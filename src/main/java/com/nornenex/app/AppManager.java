/*
 * Static holder for process-wide objects: the application and context, one lazily built
 * DatabaseHelper reached under several getter names, a ThemeListener list, and the current
 * activity with its Handler. setCurrentActivity decides where the handler-based sendMessage
 * overloads deliver. Those overloads silently drop the message when no handler is set. The helper
 * is built from whatever context holds at its first request, so context should be assigned before
 * that.
 */
package com.nornenex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nornenex.app.DatabaseHelper;
import com.nornenex.bookread.page.ActivityBase;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.account.MessageBus;

import java.util.ArrayList;

public class AppManager {
    public static Application application;
    public static Context context;
    private static Activity currentActivity;
    private static Handler activityHandler;

    private static DatabaseHelper weakHandler;
    private static ArrayList<ReadApplicationLike.ThemeListener> listeners;

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return context;
    }

    public static DatabaseHelper getWeakHandler() {
        // Created once on first call and then reused; a later change to context does not rebuild
        // it.
        if (weakHandler == null) {
            weakHandler = new DatabaseHelper(context);
        }
        return weakHandler;
    }

    /**
     * The names callers use for the one DatabaseHelper; all return getWeakHandler().
     */
    public static DatabaseHelper getInstance() { return getWeakHandler(); }

    public static DatabaseHelper get() { return getWeakHandler(); }

    public static DatabaseHelper getDatabase() { return getWeakHandler(); }

    public static DatabaseHelper getDatabaseHelper() { return getWeakHandler(); }

    public static DatabaseHelper getBookManager() { return getWeakHandler(); }

    /**
     * Returns the live list itself, which stays null until the first addListener.
     */
    public static ArrayList<ReadApplicationLike.ThemeListener> getListeners() {
        return listeners;
    }

    public static void addListener(ReadApplicationLike.ThemeListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<ReadApplicationLike.ThemeListener>();
        }
        // contains uses equals, so adding the same listener twice keeps one entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(ReadApplicationLike.ThemeListener listener) {
        // Does nothing when no listener was ever added or this one is absent.
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public static synchronized Handler getHandler() {
        return activityHandler;
    }

    public static synchronized Activity getCurrentActivity() {
        return currentActivity;
    }

    public static synchronized void setCurrentActivity(Activity currentActivity) {
        AppManager.currentActivity = currentActivity;

        // Only an ActivityBase supplies a handler; null or any other activity clears it, so later
        // messages are dropped rather than sent to a previous activity's handler.
        if (currentActivity == null)
            AppManager.activityHandler = null;
        else if (currentActivity instanceof ActivityBase)
            AppManager.activityHandler = ((ActivityBase) currentActivity).getHandler();
        else
            AppManager.activityHandler = null;
    }

    /**
     * Unlike the other overloads, this one posts through MessageBus whether or not an activity
     * handler is set, so it builds a plain Message instead of obtaining one from a handler.
     */
    public static void sendMessage(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        MessageBus.send(msg);
    }

    /**
     * Only a ReadActivity changes the handler, taking whatever its getCurrentActivity returns; any
     * other activity leaves it as it was.
     */
    public static void refreshHandler(Activity currentActivity) {
        if(currentActivity instanceof ReadActivity)
            AppManager.activityHandler = ((ReadActivity)currentActivity).getCurrentActivity();
    }
    public static void reset() {

    }

    public static void release() {

    }

    public static void sendMessage(int what) {
        // Reading the field once into a local means a concurrent setCurrentActivity(null) between
        // the check and the send cannot cause a null dereference.
        Handler handler = activityHandler;
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = what;
            handler.sendMessage(msg);
        }
    }

    public static void sendMessage(int what, int arg) {
        Handler handler = activityHandler;
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = what;
            // The int value travels in arg1, not in obj.
            msg.arg1 = arg;
            handler.sendMessage(msg);
        }
    }

    public static void sendMessage(int what, float arg) {
        Handler handler = activityHandler;
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = what;
            // Message has no float field, so the value is boxed into a Float in obj; a receiver
            // must cast obj, e.g. 2.5f arrives as Float 2.5.
            msg.obj = arg;
            handler.sendMessage(msg);
        }
    }

    public static void sendMessage(int what, String obj) {
        Handler handler = activityHandler;
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }
}
