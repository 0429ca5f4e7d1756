/*
 * Builds the main screen's frame in onCreate. It inflates R.layout.base, takes the subclass's view
 * from createBaseView and adds it, hidden, to the content container, then registers with
 * MessageBus and AppManager and sizes the status bar view for the platform level. onResume sizes
 * the navigation bar view and applies night mode, and onDestroy undoes both registrations. Bus
 * messages arrive in onHandleMessageOnFL and go to handleMessage, while sendMessage and
 * broadcastMessage put new messages on the bus. Skin changes arrive in updateTheme, which repaints
 * the status bar before calling onNightModeChanged.
 */
package com.nornenex.app.base;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.umeng.message.PushAgent;
import com.nornenex.app.AppManager;
import com.nornenex.app.ReadApplicationLike;
import com.nornenex.account.R;
import com.nornenex.account.ForegroundMessageHandler;
import com.nornenex.account.MessageBus;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.theme.SkinLoader;
import com.nornenex.theme.SkinStorage;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.view.swipeback.SwipeBackHelper;

/**
 * Base of the main screen (the activity holding the tab fragments). Like XXSYActvityBase it puts
 * the subclass's view under the status bar view of R.layout.base, listens on MessageBus while it
 * exists and follows the skin, and has the same swipe-back helper (the main screen turns its
 * gesture off); its fragments get the messages it sends through MessageBus.
 */
public abstract class XXSYFragmentActvityBase extends FragmentActivity implements View.OnClickListener,
        ForegroundMessageHandler, ReadApplicationLike.ThemeListener {

    /**
     * Logger settings for this class's log lines, tagged with the class's simple name.
     */
    private static final Logger.LogConfig LOG = new Logger.LogConfig() {
        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return XXSYFragmentActvityBase.class.getSimpleName();
        }
    };

    /**
     * The height given to mStatusBarView in onCreate: the system status bar height on KitKat and
     * later, and 0 below KitKat, where the view is also GONE.
     */
    protected int mStatusBarHeight;
    protected RelativeLayout mConteiner;
    protected View mStatusBarView;
    protected View mNightView;
    /**
     * Recomputed on each resume: the navigation bar height when the device has a navigation bar
     * and it is shown, otherwise 0 with mNavigationBarView GONE.
     */
    protected int mNavigationBarHeight;
    protected View mNavigationBarView;
    /**
     * The view of createBaseView. It starts INVISIBLE; the subclass shows it once it is set up.
     */
    protected View mainView;
    /**
     * Created in onCreate, with its onCreate, onPostCreate and onDestroy forwarded from the
     * matching activity callbacks.
     */
    protected SwipeBackHelper mSwipeBackHelper;

    /**
     * Called once in onCreate, after the base views and the swipe helper exist. The result must
     * not be null, because its layout params are set at once to fill the container.
     */
    protected abstract View createBaseView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        setContentView(R.layout.base);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mConteiner = (RelativeLayout) findViewById(R.id.content_container);
        mStatusBarView = findViewById(R.id.status_bar_bg);
        mNavigationBarView = findViewById(R.id.navigation_bar_bg);
        mNightView = findViewById(R.id.night);
        mSwipeBackHelper = new SwipeBackHelper(this);
        mSwipeBackHelper.onCreate();

        // The view is added hidden, so the subclass decides when its content first shows.
        mainView = createBaseView();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mainView.setLayoutParams(lp);
        mainView.setVisibility(View.INVISIBLE);
        mConteiner.addView(mainView);
        // Registered here and removed in onDestroy; between the two, bus messages and theme
        // changes reach this screen.
        MessageBus.register(this);
        AppManager.addListener(this);
        // Lollipop and later lay the content out full-screen under a transparent status bar, so
        // mStatusBarView, sized to the bar's height, becomes the bar's visible background.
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
        // Below KitKat the height is 0 and the view is GONE, so the subclass view starts at the
        // top.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mStatusBarHeight);
        mStatusBarView.setLayoutParams(params);
        // On Marshmallow and later this replaces the flags set above rather than adding to them:
        // it keeps the full-screen layout and turns the status bar icons dark against the white
        // bar painted next.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // The default white is kept unless a skin is enabled, in which case paintStatusBar below
        // sets the skin's colour.
        mStatusBarView.setBackgroundColor(Color.parseColor("#ffffff"));
        // A skin loaded at the start colours the bar now: its broadcast came before this screen listened.
        if (SkinStorage.getInstance(getApplicationContext()).isSkinEnabled()) {
            paintStatusBar(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mSwipeBackHelper.onPostCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(LOG, "onDestroy");
        if (mSwipeBackHelper != null) {
            mSwipeBackHelper.onDestroy();
        }
        MessageBus.unregister(this);
        AppManager.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengAnalytics.onPageStart(this);
        UmengAnalytics.onResume(this);
        // The navigation bar view is shown only when the device has a navigation bar and it is on
        // screen. The check runs on every resume because the bar can be shown or hidden while the
        // screen is away.
        if (NetworkUtil.hasNavigationBar(this) && NetworkUtil.isNavigationBarShown(this)) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            View decorView = window.getDecorView();
            // Only the light-status-bar bit of the current flags is kept, so the dark icons set in
            // onCreate survive. The added flags let the content run under the navigation bar.
            int option = (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // setNavigationBarColor exists only from Lollipop on. Older levels keep their own bar
            // colour, and the spacer view is still sized.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
            mNavigationBarHeight = NetworkUtil.getNavigationBarHeight(this);
            mNavigationBarView.setVisibility(View.VISIBLE);
        } else {
            mNavigationBarHeight = 0;
            mNavigationBarView.setVisibility(View.GONE);
        }
        // A height of 0 (no navigation bar shown) pairs with the GONE visibility set above.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mNavigationBarHeight);
        mNavigationBarView.setLayoutParams(params);
        // As in XXSYActvityBase, the night overlay follows the stored night mode on each resume.
        setNightViewVisible(ReaderSettings.getInstance().isNightMode());
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengAnalytics.onPageEnd(this);
        UmengAnalytics.onPause(this);
    }

    @Override
    public boolean onHandleMessageOnFL(Message msg) {
        // Foreground delivery from MessageBus. Returning true tells the bus this screen consumed
        // the message, so it goes no further.
        return handleMessage(msg);
    }

    @Override
    public boolean onHandleMessageOnBL(Message msg) {
        // This screen handles no background deliveries.
        return false;
    }

    /**
     * The message hook of subclasses; returns false for a message it does not handle, so the
     * message goes on to the other listeners (the fragments).
     */
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Delivers the message on the UI thread to the MessageBus listeners, newest first, until one
     * handles it.
     */
    public void sendMessage(int what, Object obj) {
        // Taken from the platform's message pool; the bus delivers it to the listeners.
        Message m = Message.obtain();
        m.what = what;
        m.obj = obj;
        MessageBus.send(m);
    }

    /**
     * Delivers the message to every MessageBus listener.
     */
    public void broadcastMessage(int what, Object obj) {
        Message m = Message.obtain();
        m.what = what;
        m.obj = obj;
        MessageBus.broadcast(m);
    }

    /**
     * Guarded because findViewById returns null when the layout has no R.id.night view.
     */
    public void setNightViewVisible(boolean visible) {
        if (mNightView != null) {
            mNightView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called when the skin (night mode) is switched on or off.
     */
    protected void onNightModeChanged(boolean skinEnabled) {
    }

    @Override
    public void onClick(View v) {
        Logger.log(LOG, "onClick");
    }

    @Override
    public void updateTheme() {
        // The skin flag is read again from SkinStorage, so the status bar and the subclass both
        // follow the stored state.
        boolean isEnableSkin = SkinStorage.getInstance(getApplicationContext()).isSkinEnabled();
        paintStatusBar(isEnableSkin);
        // An exception from a subclass's onNightModeChanged is printed and swallowed, so it does
        // not reach the caller of updateTheme once the bar is repainted.
        try {
            onNightModeChanged(isEnableSkin);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The status bar in the skin's colour, or in the fixed blue without a skin. */
    private void paintStatusBar(boolean isEnableSkin) {
        // With a skin enabled, the colour named statusbar_bg is looked up in the skin package's
        // Resources. If the skin has no Resources, the bar keeps its current colour.
        try {
            if (isEnableSkin) {
                SkinLoader skinLoader = SkinLoader.getInstance(getApplicationContext());
                Resources mResources = skinLoader.resources;
                String mPackageName = skinLoader.packageName;
                if (mResources != null) {
                    // getIdentifier returns 0 when the skin has no such colour. getColor then
                    // throws Resources.NotFoundException, which the catch below prints, leaving
                    // the colour unchanged.
                    int statusBarColorId = mResources.getIdentifier("statusbar_bg", "color", mPackageName);
                    // The Theme overload of getColor exists only from Marshmallow on; older levels
                    // use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mStatusBarView.setBackgroundColor(mResources.getColor(statusBarColorId, getTheme()));
                    } else {
                        mStatusBarView.setBackgroundColor(mResources.getColor(statusBarColorId));
                    }
                }
            } else {
                mStatusBarView.setBackgroundColor(Color.parseColor("#4FC2F1"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
