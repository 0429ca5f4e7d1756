/*
 * Handler that forwards each message to a MessageListener held only through a weak reference, so a
 * pending message does not keep the listener alive. It also declares the callbacks reader views
 * make on their hosting activity.
 */
package com.nornenex.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 通过弱引用持有消息监听者的Handler
 */
public class WeakHandler extends Handler {
    private WeakReference<MessageListener> listenerRef;

    public WeakHandler(MessageListener listener) {
        listenerRef = new WeakReference<MessageListener>(listener);
    }

    public WeakHandler(Looper looper, MessageListener listener) {
        super(looper);
        listenerRef = new WeakReference<MessageListener>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        // Once the listener has been collected, get returns null and the message is dropped.
        MessageListener listener = listenerRef.get();
        if (listener != null)
            listener.onMessage(msg);
    }

    public interface MessageListener {
        public void onMessage(Message msg);
    }

    /**
     * Calls the reader's views make on the activity that hosts them.
     */
    public interface WindowStateListener {
        public void showToast(String toast);

        public void onRetryDefault();

        public void onBackPressedCallback();
    }
}
