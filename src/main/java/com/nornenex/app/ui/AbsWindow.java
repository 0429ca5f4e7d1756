package com.nornenex.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenex.account.R;
import com.nornenex.account.Logger;

/**
 * Define basic operations of the window display
 */
public abstract class AbsWindow extends RelativeLayout {

    private static final Logger.LogConfig LOG = new Logger.LogConfig() {

        @Override
        public String tag() {
            return AbsWindow.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /** current view activity */
    protected Context context;

    /** judge whether the table is cancelled if it pressed on the touch screen outside */
    private boolean canceledOnTouchOutside;

    /**
     * display effective status listener
     */
    private WindowStateChangeListener windowStateChangeListener;

    /**
     * the listener reacting user action on the window
     */
    protected OnWindowStateChangedListener onWindowStateChangedListener;

    public LayoutInflater inflater;

    /**
     * if it's operable
     */
    private boolean cancelable;

    /**
     * gesture detector
     */
    private WindowGestureDetector gestureDetector;

    /**
     * One listener serves every animation attached to it; its showing flag decides which callback
     * fires at the end.
     */
    protected WindowAnimationListener animationListener;

    private boolean gestureEnabled;

    protected LinearLayout titleBar;

    protected LinearLayout bottomBar;

    public AbsWindow(Context context) {
        super(context);
        // initView is overridable and runs from the constructor, before a subclass's own field
        // initializers.
        initView(context);
    }

    public AbsWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AbsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * init view.
     * 
     * @param context
     */
    protected void initView(Context context) {

        Logger.info(LOG, "-------------init-------------");

        this.context = context;

        // init the layout inflater
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflate the windows layout
        inflater.inflate(R.layout.window_base, this, true);

        // get the title bar
        titleBar = (LinearLayout) this.findViewById(R.id.window_title_bar);

        // get the bottom bar
        bottomBar = (LinearLayout) this.findViewById(R.id.window_bottom_bar);

        // Gestures and both cancel flags start enabled.
        gestureEnabled = true;

        // init the window setting value
        canceledOnTouchOutside = cancelable = true;

        // create the animation listener
        animationListener = new WindowAnimationListener();

        // create the gesture detector to detect users' action
        gestureDetector = new WindowGestureDetector(this.getContext(), new WindowGestureListener());

        // set the gesture listener
        this.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                Logger.info(LOG, "init------->onTouch------->" + event.getAction());

                // When enabled every touch is consumed and fed to the detector, so views behind
                // the window get none; returning false leaves the event to the view's own
                // handling.
                if (gestureEnabled) {

                    /** execute the gesture according to user's action. */
                    gestureDetector.onTouchEvent(event);

                    return true;
                }

                return false;
            }
        });

    }

    /**
     * detect the touch event on the table
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * check where the user pressed; a press for which this returns false dismisses the window
     * 
     * @param x event coordinate on the x axis of the screen.
     * @param y event coordinate on the y axis of the screen.
     * @return true if the point lies on the title bar or the bottom bar,
     *         false otherwise.
     */
    protected abstract boolean isTouchOutside(float x, float y);

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Sets whether this dialog is canceled when touched outside the window's bounds.
     * 
     * @param canceledOnTouchOutside
     */
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {

        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void enableGesture() {
        gestureEnabled = true;
    }

    public void disableGesture() {
        gestureEnabled = false;
    }

    /**
     * Set this dialog cancelable , which means this dialog can respond to user's behavior .
     */
    public void setCancelable() {

        this.cancelable = true;
    }

    /**
     * Set this dialog not cancelable
     */
    public void setNotCancelable() {

        this.cancelable = false;
    }

    public boolean isCancelable() {

        return this.cancelable;
    }

    /**
     * display the window
     */
    public void show() {

        /** if it's operable, then show the table runing moving in animation */
        if (cancelable) {

            // The show callback then comes only from animationListener at animation end; a
            // subclass animation not using it never reports the window as shown.
            this.playShowAnimation();

            /** otherwise, only display the window table */
        } else {

            // Not cancelable: no animation, so the callback fires at once.
            if (windowStateChangeListener != null) {

                windowStateChangeListener.onWindowShow(getId(), AbsWindow.this);
            }
        }

    }

    public void dismiss() {

        /**
         * if this table is operable, then hide the window with the content moving away like
         * animations .
         */
        if (cancelable) {

            // cancelable only chooses between animating and reporting at once; the back key still
            // dismisses a window that is not cancelable.
            this.playHideAnimation();

            /**
             * otherwise, post the window state listener telling others this window is faded out .
             */
        } else {

            if (windowStateChangeListener != null) {

                // The container removes the window in response to this, so without a listener the
                // view stays attached.
                windowStateChangeListener.onWindowDismiss(getId(), AbsWindow.this);
            }
        }
    }

    /************************
     * Animation Block Start ************************
     * 
     * Animation listener
     */
    class WindowAnimationListener implements Animation.AnimationListener {

        /**
         * Defaults to true; the hide path sets it to false before starting its animation.
         */
        public boolean showing = true;

        final AbsWindow window = AbsWindow.this;

        @Override
        public void onAnimationEnd(Animation animation) {

            Logger.info(LOG, "---------------onAnimationEnd-----------------");

            if (windowStateChangeListener == null) {

                return;
            }

            if (showing) {

                // getId() is the window id given through setWindowId.
                windowStateChangeListener.onWindowShow(getId(), window);

            } else {

                windowStateChangeListener.onWindowDismiss(getId(), window);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    /**
     * Play the show animation
     */
    public abstract void playShowAnimation();

    /**
     * Play the hide animation
     */
    public abstract void playHideAnimation();

    public abstract void onDismissed();

    /***********************
     * Animation Block End ***********************/

    public void addContent(View contentView) {

        this.addView(contentView);
    }

    public void addContent(View contentView, LinearLayout.LayoutParams params) {

        this.addView(contentView, params);
    }

    protected void startAnimationWithListener(View view, Animation anim) {

        // Leaves the showing flag as it is; set it first to get the intended callback.
        anim.setAnimationListener(animationListener);

        view.startAnimation(anim);
    }

    public OnWindowStateChangedListener getOnWindowStateChangedListener() {

        return this.onWindowStateChangedListener;
    }

    /**
     * @return the instance of window state change listener
     */
    public WindowStateChangeListener getIWindowStateChange() {

        return this.windowStateChangeListener;
    }

    public void setOnWindowStateChangedListener(OnWindowStateChangedListener onWindowStateChangedListener) {

        this.onWindowStateChangedListener = onWindowStateChangedListener;
    }

    /**
     * @param windowStateChangeListener
     */
    public void setIWindowStateChange(WindowStateChangeListener windowStateChangeListener) {

        this.windowStateChangeListener = windowStateChangeListener;
    }

    public void setWindowBackgroundResource(int resId) {

        this.setBackgroundResource(resId);
    }

    /**
     * handle the user's gesture and execute action according to it.
     */
    private class WindowGestureListener extends GestureDetector.SimpleOnGestureListener {

        final AbsWindow window = AbsWindow.this;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {

            if (e != null) {

                Logger.info(LOG, "MGestureListener-------->onDown------>" + window.isTouchOutside(e.getX(), e.getY()));

                // A false result from isTouchOutside is what dismisses; true, a press on the title
                // or bottom bar, keeps the window.
                if (!window.isTouchOutside(e.getX(), e.getY())) {

                    if (canceledOnTouchOutside) {
                        window.dismiss();
                    }

                }
            } else {

                // A null event dismisses regardless of canceledOnTouchOutside.
                window.dismiss();
            }

            // Returning true from onDown lets the detector follow the rest of the gesture.
            return true;
        }
    }

    /**
     * No listener is attached, so this animation triggers no show or dismiss callback.
     */
    protected void startAnimation(View view, Animation anim) {

        view.startAnimation(anim);
    }

    public void setWindowId(int windowId) {

        this.setId(windowId);
    }

    /**
     * Gesture detector fed with the touch events of this window.
     */
    private class WindowGestureDetector extends GestureDetector {

        /**
         * A null handler makes GestureDetector use the calling thread's Looper.
         */
        public WindowGestureDetector(Context context, GestureDetector.OnGestureListener listener) {

            // handle the gesture through GestureListener
            super(context, listener, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {

            return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

        // Back dismisses even when the window is not cancelable, and the event is consumed.
        case KeyEvent.KEYCODE_BACK:

            dismiss();
            break;

        default:

            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

}
