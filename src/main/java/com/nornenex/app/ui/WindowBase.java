package com.nornenex.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.nornenex.account.R;
import com.nornenex.account.Logger;

public abstract class WindowBase extends AbsWindow {

    private static final Logger.LogConfig LOG = new Logger.LogConfig() {

        @Override
        public String tag() {
            return WindowBase.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private int bottomBarBgResource;

    public WindowBase(Context context) {
        super(context);
    }

    public WindowBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean isTouchOutside(float x, float y) {
        // A title bar that is not visible counts as zero height, so only y <= 0 hits it.
        int titleBarHeight = 0;

        if (titleBar.getVisibility() == VISIBLE) {

            titleBarHeight = titleBar.getMeasuredHeight();
        }

        // getTop is in the parent's coordinates, while y comes from MotionEvent relative to this
        // view.
        int bottomBarTopPosition = bottomBar.getTop() + bottomBar.getPaddingTop();

        // With a 120 px title bar and a bottom bar at top 1500 with 20 padding, y <= 120 or y >=
        // 1520 returns true and keeps the window; 121 to 1519 returns false.
        return (y <= titleBarHeight || y >= bottomBarTopPosition) ? true : false;

    }

    @Override
    public void setWindowId(int windowId) {
        super.setWindowId(windowId);
    }

    /**
     * set background resource for title bar.
     * 
     * @param resId resource ID
     */
    public void setTitleBarBgResource(int resId) {
        titleBar.setBackgroundResource(resId);
    }

    public void setTitleBarView(View view) {
        // Making the bar visible also gives it a height in isTouchOutside.
        titleBar.setVisibility(View.VISIBLE);
        titleBar.removeAllViews();
        titleBar.addView(view);
    }

    /**
     * add view to title bar.
     * 
     * @param view
     * @param params
     */
    public void setTitleBarView(View view, LinearLayout.LayoutParams params) {
        titleBar.setVisibility(View.VISIBLE);
        titleBar.removeAllViews();
        titleBar.addView(view, params);
    }

    /**
     * execute animation of title bar.
     * 
     * @param anim
     */
    protected void startTitleBarAnimation(Animation anim) {

        // No listener: title bar animations never fire window callbacks.
        titleBar.startAnimation(anim);

    }

    /**
     * play the animation of title bar.
     * 
     * @param anim execute animation
     */
    protected void playTitleBarAnimation(Animation anim) {

        titleBar.startAnimation(anim);
    }

    /**
     * Set background resource for bottom bar.
     * 
     * @param resId resource ID
     */
    public void setBottomBarBgResource(int resId) {

        bottomBarBgResource = resId;
        bottomBar.setBackgroundResource(resId);
    }

    /**
     * set the view of bottom bar while the window is showing and remove the exist view that bottom
     * bar displays at that time.
     * 
     * @param view the view of bottom bar
     */
    public void setBottomBarView(View view) {
        bottomBar.setVisibility(View.VISIBLE);
        bottomBar.removeAllViews();
        bottomBar.addView(view);

    }

    /**
     * @param view element of button panel
     * @param index the position which the view is added to button panel
     */
    public void addBottomBarView(View view, int index) {
        bottomBar.setVisibility(View.VISIBLE);
        // An index of -1 appends; ViewGroup rejects an index beyond the child count.
        bottomBar.addView(view, index);

    }

    /**
     * start show animation of the button panel.
     * 
     * @param anim
     */
    protected void startBottomBarShowAnimation(Animation anim) {

        // Set before starting: the shared listener reads it at animation end to choose
        // onWindowShow.
        animationListener.showing = true;
        anim.setAnimationListener(animationListener);

        bottomBar.startAnimation(anim);
    }

    /**
     * execute hide animation of button panel.
     * 
     * @param anim
     */
    protected void startBottomBarHideAnimation(Animation anim) {

        // Makes the shared listener report onWindowDismiss, which leads the container to remove
        // the window.
        animationListener.showing = false;
        anim.setAnimationListener(animationListener);

        bottomBar.startAnimation(anim);
    }

    /**
     * play the show animation of the button panel.
     */
    @Override
    public void playShowAnimation() {

        // Only the bottom bar animates; its end is what reports the window shown.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter);
        startBottomBarShowAnimation(anim);

    }

    /**
     * play window hiding animation.
     */
    @Override
    public void playHideAnimation() {

        Logger.info(LOG, "---------------hideBottomAnimation-----------------");

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit);
        startBottomBarHideAnimation(anim);
    }

    @Override
    public void onDismissed() {

    }
}
