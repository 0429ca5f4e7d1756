/*
 * Base activity that places each subclass's content view inside a shared layout with a status bar
 * spacer, a navigation bar spacer and a night-mode overlay, and routes message-bus traffic for it.
 * onCreate inflates the base layout, inserts the view from getContentView into the container, and
 * registers with MessageBus and the AppManager listener list. onDestroy undoes both registrations.
 * onResume sizes the navigation spacer and applies night mode from ReaderSettings. updateTheme
 * recolors the status spacer from the skin package and then calls the updateSkin hook. Foreground
 * messages go to onHandleMessage, which turns three network error codes into toasts.
 */
package com.nornenex.app.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.umeng.message.PushAgent;
import com.nornenex.app.AppManager;
import com.nornenex.app.ReadApplicationLike;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.account.R;
import com.nornenex.account.ForegroundMessageHandler;
import com.nornenex.account.MessageBus;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.thirdplatform.share.ShareDialog;
import com.nornenex.theme.SkinLoader;
import com.nornenex.theme.SkinStorage;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.ActivityTransition;
import com.nornenex.view.swipeback.SwipeBackHelper;

public abstract class XXSYActvityBase extends Activity implements View.OnClickListener, ForegroundMessageHandler, ReadApplicationLike.ThemeListener {

    /**
     * Log settings with level 0 and the simple class name as tag, shared by every Logger.log call
     * in this class.
     */
    private static final Logger.LogConfig LOG = new Logger.LogConfig() {
        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return XXSYActvityBase.class.getSimpleName();
        }
    };

    protected int mStatusBarHeight;
    protected RelativeLayout mConteiner;
    /**
     * Message codes are offsets from this base, so NET_ERROR through QQ_AUTHORIZECODE are base+1
     * to base+4. onHandleMessage handles only the first three; QQ_AUTHORIZECODE reaches its
     * default branch and returns false.
     */
    private static final int MSG_BASE = 0x1000000;
    public static final int NET_ERROR = MSG_BASE + 1;
    public static final int CONNET_TIMEOUT = MSG_BASE + 2;
    public static final int HOST_ERROR = MSG_BASE + 3;
    public static final int QQ_AUTHORIZECODE = MSG_BASE + 4;
    protected View mStatusBarView;
    protected View mNightView;
    protected Context mContext;
    protected DatabaseHelper mDBHelper;
    protected SwipeBackHelper mSwipeBackHelper;
    protected int mNavigationBarHeight;
    protected View mNavigationBarView;

    /**
     * Called once from onCreate, after the swipe-back helper exists but before mDBHelper is
     * assigned. It must return a non-null view with no parent, because the view gets MATCH_PARENT
     * params and is added to the container.
     */
    abstract protected View getContentView();

    /**
     * A failure while showing the toast is swallowed, so reporting an error never throws back into
     * onHandleMessage.
     */
    protected void netError() {
        try {
            ToastUtil.show(R.string.net_error);
        } catch (Throwable th) {

        }
    }

    protected void timeOut() {
        try {
            ToastUtil.show(R.string.connect_timeout);
        } catch (Throwable t) {
        }
    }

    protected void hostError() {
        try {
            ToastUtil.show(R.string.host_error);
        } catch (Throwable t) {
        }

    }

    /**
     * When the activity's own tree has no match, the lookup falls back to the swipe-back helper.
     * While that helper is still null, as for the lookups early in onCreate, a miss returns null.
     */
    @Override
    public View findViewById(int id) {
        View view = super.findViewById(id);
        if (view == null) {
            SwipeBackHelper swipeBackHelper = mSwipeBackHelper;
            if (swipeBackHelper != null) {
                return swipeBackHelper.findViewById(id);
            }
        }
        return view;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mSwipeBackHelper.onPostCreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        // The base layout must be set before the lookups below, which expect content_container,
        // status_bar_bg, navigation_bar_bg and night in it.
        setContentView(R.layout.base);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mConteiner = (RelativeLayout) findViewById(R.id.content_container);
        mStatusBarView = findViewById(R.id.status_bar_bg);
        mNavigationBarView = findViewById(R.id.navigation_bar_bg);
        mNightView = findViewById(R.id.night);
        mContext = this;
        mSwipeBackHelper = new SwipeBackHelper(this);
        mSwipeBackHelper.onCreate();

        View child = getContentView();
        android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
        child.setLayoutParams(lp);
        mConteiner.addView(child);
        // Assigned after getContentView runs, so a subclass cannot use mDBHelper while building
        // its content view.
        mDBHelper = AppManager.getWeakHandler();
        // The MessageBus registration and the AppManager listener are paired with unregister and
        // removeListener in onDestroy.
        MessageBus.register(this);
        AppManager.addListener(this);
        // On Lollipop and later, content is laid out under a transparent status bar and
        // mStatusBarView acts as a spacer of status-bar height. KitKat gets the same result
        // through the translucent flag. Older versions get no spacer (height 0, GONE).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            mStatusBarHeight = NetworkUtil.getStatusBarHeight(this);
            mStatusBarView.setVisibility(View.VISIBLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mStatusBarHeight = NetworkUtil.getStatusBarHeight(this);
            mStatusBarView.setVisibility(View.VISIBLE);
        } else {
            mStatusBarHeight = 0;
            mStatusBarView.setVisibility(View.GONE);
        }
        // The spacer takes the height computed above; below KitKat that height is 0.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mStatusBarHeight);
        mStatusBarView.setLayoutParams(params);

        // Dark status bar icons on the light status bar background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This replaces the flags set above, so on M and later LAYOUT_STABLE is no longer
            // among them.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // White is only the starting color; updateTheme may replace it with a skin or default
        // color.
        mStatusBarView.setBackgroundColor(Color.parseColor("#ffffff"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(LOG, "onDestroy");
        // The local copy and null check let onDestroy finish even if the helper was never created.
        SwipeBackHelper swipeBackHelper = mSwipeBackHelper;
        if (swipeBackHelper != null) {
            swipeBackHelper.onDestroy();
        }
        MessageBus.unregister(this);
        AppManager.removeListener(this);
    }

    /**
     * Night mode is shown as an overlay view on top of the content. Errors such as a missing night
     * view are printed and ignored.
     */
    private void switchDayNightMode(boolean isNightMode) {
        try {
            if (isNightMode) {
                mNightView.setVisibility(View.VISIBLE);

            } else {
                mNightView.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onHandleMessageOnFL(Message msg) {
        return onHandleMessage(msg);
    }

    @Override
    public boolean onHandleMessageOnBL(Message msg) {
        return false;
    }

    /**
     * Returns true only for NET_ERROR, CONNET_TIMEOUT and HOST_ERROR. A subclass override that
     * does not delegate here for unknown codes loses these toasts.
     */
    public boolean onHandleMessage(Message msg) {
        switch (msg.what) {
            case NET_ERROR:
                netError();
                break;
            case CONNET_TIMEOUT:
                timeOut();
                break;
            case HOST_ERROR:
                hostError();
                break;
            default:

                return false;
        }
        return true;
    }

    public void postDelayed(Runnable r, long delay) {
        MessageBus.postDelayed(r, delay);
    }

    public void sendMsg(int msg, Object obj) {
        // This builds a fresh Message, while broadcastMsg takes one from the Message.obtain pool.
        // Both set only what and obj.
        Message m = new Message();
        m.what = msg;
        m.obj = obj;
        MessageBus.send(m);
    }

    public void broadcastMsg(int msg, Object obj) {
        Message m = Message.obtain();
        m.what = msg;
        m.obj = obj;
        MessageBus.broadcast(m);
    }

    @Override
    public void onBackPressed() {
        // finish runs first, then the transition animation for the closing activity is applied.
        finish();
        ActivityTransition.finishWithAnimation(this);
    }

    /**
     * Empty hook, called at the end of updateTheme with the skin-enabled flag so subclasses can
     * recolor their own views.
     */
    protected void updateSkin(boolean skinEnabled) {

    }

    @Override
    protected void onResume() {
        Logger.log(LOG, "onResume");
        super.onResume();
        UmengAnalytics.onPageStart(this);
        UmengAnalytics.onResume(this);
        // This is rechecked on every resume. If a navigation bar exists and is shown, content lays
        // out behind a transparent bar and the spacer takes its height. Otherwise the spacer is 0
        // high and GONE.
        if (NetworkUtil.hasNavigationBar(this) && NetworkUtil.isNavigationBarShown(this)) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            View decorView = window.getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                option |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            // This replaces every flag set in onCreate; the light status bar flag is set again on M
            // and later.
            decorView.setSystemUiVisibility(option);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
            mNavigationBarHeight = NetworkUtil.getNavigationBarHeight(this);
            mNavigationBarView.setVisibility(View.VISIBLE);
        } else {
            mNavigationBarHeight = 0;
            mNavigationBarView.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mNavigationBarHeight);
        mNavigationBarView.setLayoutParams(params);

        mNavigationBarView.setBackgroundResource(R.color.black);
        // Night mode is read on each resume, so a change made elsewhere takes effect when this
        // activity returns to the front.
        switchDayNightMode(ReaderSettings.getInstance().isNightMode());
    }

    @Override
    public void onClick(View v) {
        Logger.log(LOG, "onClick");
    }


    @Override
    protected void onPause() {
        Logger.log(LOG, "onPause");
        super.onPause();
        UmengAnalytics.onPageEnd(this);
        UmengAnalytics.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also passed to ShareDialog, whatever the requestCode.
        ShareDialog.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With skins enabled, the status spacer color comes from the resource named statusbar_bg in
     * the skin package. If the skin resources are null, the color stays unchanged. A missing name
     * gives identifier 0, getColor then throws, and the catch prints it, which also skips
     * updateSkin. With skins disabled, a fixed color is used.
     */
    @Override
    public void updateTheme() {
        try {
            Logger.log(LOG, "XXSYActivityBase: updateTheme");
            boolean isEnableSkin = SkinStorage.getInstance(getApplicationContext()).isSkinEnabled();
            if (isEnableSkin) {
                SkinLoader skinLoader = SkinLoader.getInstance(getApplicationContext());
                Resources mResources = skinLoader.resources;
                String mPackageName = skinLoader.packageName;
                if (mResources != null) {
                    int statusBarColorId = mResources.getIdentifier("statusbar_bg", "color", mPackageName);
                    // The two-argument getColor with a theme exists only from M on, so older
                    // versions use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mStatusBarView.setBackgroundColor(mResources.getColor(statusBarColorId, getTheme()));
                    } else {
                        mStatusBarView.setBackgroundColor(mResources.getColor(statusBarColorId));
                    }
                }
            } else {
                mStatusBarView.setBackgroundColor(Color.parseColor("#4FC2F1"));
            }
            updateSkin(isEnableSkin);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same lookup as updateTheme but for header_bg. It does not check whether skins are enabled,
     * so it applies whenever the skin resources are non-null. A null header returns at once.
     */
    protected void updateHeaderSkin(View header) {
        if (header == null) {
            return;
        }

        try {
            SkinLoader skinLoader = SkinLoader.getInstance(getApplicationContext());
            Resources mResources = skinLoader.resources;
            String mPackageName = skinLoader.packageName;
            if (mResources != null) {
                int statusBarColorId = mResources.getIdentifier("header_bg", "color", mPackageName);
                // Level 23 is M, the first level with the theme-taking getColor.
                if (Build.VERSION.SDK_INT >= 23) {
                    header.setBackgroundColor(mResources.getColor(statusBarColorId, getTheme()));
                } else {
                    header.setBackgroundColor(mResources.getColor(statusBarColorId));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
