package com.nornenex.app.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;

import com.nornenex.account.ForegroundMessageHandler;
import com.nornenex.account.Logger;
import com.nornenex.account.MessageBus;
import com.nornenex.app.AppManager;
import com.nornenex.app.DatabaseHelper;

/**
 * Base of the main screen's tab fragments (book city, bookshelf, find, personal centre) and of the
 * book city's channel pages. Like XXSYActvityBase it listens on MessageBus while it exists and hands
 * every UI-thread message to handleMessage2.
 */
public abstract class XXSYFragmentBase extends Fragment implements View.OnClickListener, ForegroundMessageHandler {

    private static final Logger.LogConfig LOG = new Logger.LogConfig() {
        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return XXSYFragmentBase.class.getSimpleName();
        }
    };

    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    protected Activity activity;

    /**
     * The app database, as XXSYActvityBase's mDBHelper; set in onCreate.
     */
    protected DatabaseHelper readConfig;

    /**
     * Delivers this fragment's own messages and runnables on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleMessage2(msg);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readConfig = AppManager.getWeakHandler();
        // Paired with the unregister in onDestroy.
        MessageBus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MessageBus.unregister(this);
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * The message hook of subclasses; returns false for a message it does not handle.
     */
    public boolean handleMessage2(Message msg) {
        return false;
    }

    @Override
    public boolean onHandleMessageOnFL(Message msg) {
        return handleMessage2(msg);
    }

    @Override
    public boolean onHandleMessageOnBL(Message msg) {
        return false;
    }

    /**
     * Sends a message to this fragment's handleMessage2 on the UI thread; callable from any thread.
     */
    public void sendMessage(int what, Object obj) {
        Message m = uiHandler.obtainMessage(what, obj);
        uiHandler.sendMessage(m);
    }

    /**
     * Broadcasts a message to every MessageBus listener.
     */
    public void broadcastMessage(int what, Object obj) {
        Message m = Message.obtain();
        m.what = what;
        m.obj = obj;
        MessageBus.broadcast(m);
    }

    public void postRunnable(Runnable r) {
        uiHandler.post(r);
    }

    public void postDelayed(Runnable r, long delay) {
        uiHandler.postDelayed(r, delay);
    }

    @Override
    public void onClick(View v) {
        Logger.log(LOG, "onClick");
    }
}
