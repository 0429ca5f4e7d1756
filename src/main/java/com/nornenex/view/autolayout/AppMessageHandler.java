package com.nornenex.view.autolayout;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Process-wide queue that shows one AppMessage at a time and hides each after its duration.
 */
class AppMessageHandler extends Handler {
    private static final int MSG_DISPLAY = -1040157475;
    private static final int MSG_HIDE = -1040155167;
    private static final int MSG_PROCESS_QUEUE = 794631;
    private static AppMessageHandler instance;
    private Queue<AppMessage> messages;
    private Animation inAnimation;
    private Animation outAnimation;

    private AppMessageHandler() {
        this.messages = new LinkedList<AppMessage>();
    }

    /**
     * Handler's no-argument constructor binds to the Looper of the calling thread, so the first
     * call must come from a thread that has one.
     */
    static synchronized AppMessageHandler getInstance() {
        if (instance == null) {
            instance = new AppMessageHandler();
        }

        return instance;
    }

    void add(AppMessage appMsg) {
        messages.add(appMsg);
        // The fade animations are loaded once, from the first message's Activity, and reused for
        // every later message.
        if (inAnimation == null) {
            inAnimation = AnimationUtils.loadAnimation(appMsg.getActivity(), android.R.anim.fade_in);
        }

        if (outAnimation == null) {
            outAnimation = AnimationUtils.loadAnimation(appMsg.getActivity(), android.R.anim.fade_out);
        }
        processQueue();
    }

    void remove(AppMessage appMsg) {
        if (messages.contains(appMsg)) {
            // Cancels this message's pending hide.
            removeMessages(MSG_HIDE, appMsg);
            messages.remove(appMsg);
            hideMessage(appMsg);
        }
    }

    /**
     * Removes all AppMsg.
     */
    void removeAll() {
        if (messages != null) {
            messages.clear();
        }

        // Pending display, hide and queue steps are all cancelled, so no message is shown or
        // hidden after this call.
        removeMessages(MSG_PROCESS_QUEUE);
        removeMessages(MSG_DISPLAY);
        removeMessages(MSG_HIDE);
    }

    /**
     * Attempt to get the next message to be displayed. If no message exists
     * the method will exit. If there is a message then it will check to see if it
     * is showing. If shown then check the queue again later, otherwise send
     * it to be displayed.
     */
    private void processQueue() {
        if (messages.isEmpty()) {
            return;
        }

        final AppMessage appMessage = messages.peek();

        /*
         * Remove the AppMsg from the queue if it has no activity.
         */
        if (appMessage.getActivity() == null) {
            messages.poll();
        }

        if (!appMessage.isShowing()) {
            final Message message = obtainMessage(MSG_DISPLAY);
            message.obj = appMessage;
            sendMessage(message);
        } else {
            // Wait for the current AppMsg to be removed
            sendMessageDelayed(obtainMessage(MSG_PROCESS_QUEUE), appMessage.getDuration() + inAnimation.getDuration() + outAnimation.getDuration());
        }
    }

    /**
     * Hide the message.
     */
    private void hideMessage(AppMessage appMessage) {
        // Only an attached view is hidden; for a detached view nothing happens and the queue is
        // not polled.
        final ViewGroup parent = (ViewGroup) appMessage.getView().getParent();
        if (parent != null) {
            outAnimation.setAnimationListener(new HideAnimationListener(appMessage));
            appMessage.getView().startAnimation(outAnimation);
            // Removes the message being hidden from the queue, wherever it is.
            messages.remove(appMessage);

            if (appMessage.isCustomView()) {
                parent.removeView(appMessage.getView());
            } else {
                appMessage.getView().setVisibility(View.INVISIBLE);
            }

            // Moves on to the next queued message as soon as this one is hidden.
            sendMessage(obtainMessage(MSG_PROCESS_QUEUE));
        }
    }

    /**
     * Display the message.
     */
    private void displayMessage(AppMessage appMsg) {
        // Add the AppMsg to the parent
        final View croutonView = appMsg.getView();
        final ViewGroup.LayoutParams params = appMsg.getLayoutParams();
        // The view is added to the content view only once; a standard view that is already
        // attached is reused.
        if (croutonView.getParent() == null) {
            final Activity activity = appMsg.getActivity();
            activity.addContentView(croutonView, params);
        }

        // Show
        croutonView.startAnimation(inAnimation);

        if (croutonView.getVisibility() != View.VISIBLE) {
            croutonView.setVisibility(View.VISIBLE);
        }

        final Message message = obtainMessage(MSG_HIDE);
        message.obj = appMsg;

        // The hide is scheduled for the message's duration after the fade-in starts.
        sendMessageDelayed(message, appMsg.getDuration());
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DISPLAY:
                displayMessage((AppMessage) msg.obj);
                break;

            case MSG_PROCESS_QUEUE:
                processQueue();
                break;

            case MSG_HIDE:
                hideMessage((AppMessage) msg.obj);
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Listener used to hide views
     */
    private static class HideAnimationListener implements Animation.AnimationListener {
        private AppMessage message;

        private HideAnimationListener(AppMessage message) {
            this.message = message;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Unused
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Unused
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hide the view if it is not a custom view
            if (!message.isCustomView()) {
                // Turns a standard view GONE once the fade ends; it was already set to INVISIBLE
                // when the hide began.
                message.getView().setVisibility(View.GONE);
            }
        }
    }
}
