/*
 * Wraps each subclass's view in a shared dialog frame. Subclass constructors call show(), which
 * runs onCreate. onCreate requests a title-less window, inflates the base layout and sizes the
 * bottom bar strip. It then takes the subclass view from createContentView, adds it to the content
 * container, and after the first layout pass sets the root's height to the container's measured
 * height. When followNightMode is true, the night overlay follows the reader's night setting.
 * showNavBar is read only in onCreate, so setNavigationBarEnabled has to run before the dialog is
 * first shown.
 */
package com.nornenex.view.autolayout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.R;

/**
 * 所有对话框的基类
 */
public abstract class BaseDialog extends Dialog implements DialogInterface.OnCancelListener {
    private static final Logger.LogConfig log = new Logger.LogConfig() {
        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return "BaseDialog";
        }
    };
    private RelativeLayout rootLayout;
    private RelativeLayout contentContainer;
    private View nightView;
    private View placeholderView = null;
    /**
     * Defaults to true, so the two constructors without this flag follow night mode.
     */
    private boolean followNightMode = true;
    private Context context = null;
    /**
     * Height in pixels given to the bottom strip; it is 0 whenever the strip is hidden.
     */
    private int navBarHeight;
    private boolean showNavBar;
    private View navigationBarBg;

    public BaseDialog(Context context) {
        super(context);
        this.context = context;
        // Replaces the default window background with the blank drawable so only the inflated
        // layout shows.
        getWindow().setBackgroundDrawableResource(R.drawable.blank);
    }

    public BaseDialog(Context context, int themeResId) {
        // Applies the TANCStyle theme to this dialog.
        super(context, R.style.TANCStyle);
        this.context = context;
        getWindow().setBackgroundDrawableResource(R.drawable.blank);
    }

    /**
     * 对话框对象
     *
     * @param context         上下文
     * @param followNightMode 是否随昼夜模式变化
     */
    public BaseDialog(Context context, boolean followNightMode) {
        super(context);
        this.context = context;
        this.followNightMode = followNightMode;
        getWindow().setBackgroundDrawableResource(R.drawable.blank);
    }

    /**
     * 开启底部导航栏 ,在onCreate之前调用此方法
     */
    public void setNavigationBarEnabled(boolean show) {
        this.showNavBar = show;
    }

    /**
     * Climbs getParent() until it reaches an activity that is not embedded as a child. The cast
     * means context must be an Activity; any other Context throws ClassCastException.
     */
    public static Context getRootContext(Context context) {
        if (((Activity) context).isChild()) {
            return getRootContext(((Activity) context).getParent());
        }

        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_base);
        //set showing bottom navigation bar
        // show if hasNagivationBar and portrait and showNagivationBar
        navigationBarBg = findViewById(R.id.navigation_bar_bg);
        // All three must hold: the device reports a navigation bar, the activity is in portrait,
        // and showNavBar was set. The cast again requires an Activity context.
        if (NetworkUtil.hasNavigationBar(context) && NetworkUtil.isPortrait((Activity) context) && showNavBar) {
            Window win = getWindow();

            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            View decorView = win.getDecorView();

            // make decorview stretch into layout boundaries of NavigationBar.
            int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            // Lets the layout extend under the navigation bar, so the visible strip can fill the
            // space the bar covers.
            decorView.setSystemUiVisibility(uiOption);

            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setNavigationBarColor exists only from Lollipop; earlier versions keep just the
                // flags.
                win.setNavigationBarColor(Color.TRANSPARENT);
            }
            navBarHeight = NetworkUtil.getNavigationBarHeight(context);
            navigationBarBg.setVisibility(View.VISIBLE);
        } else {
            navBarHeight = 0;
            navigationBarBg.setVisibility(View.GONE);
        }
        // The strip always gets full width and navBarHeight as its height, so a hidden strip is
        // also 0 tall and takes no space.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navBarHeight);
        navigationBarBg.setLayoutParams(llp);
        navigationBarBg.setBackgroundResource(R.color.black);

        this.rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        this.contentContainer = (RelativeLayout) findViewById(R.id.dialog_content_container);
        this.nightView = findViewById(R.id.dialog_night);

        final View contentView = createContentView();
        // One params object is shared by the content view and the night overlay, so both span full
        // width and wrap their height; changing it later affects both.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentView.setLayoutParams(lp);
        nightView.setLayoutParams(lp);
        contentContainer.addView(contentView);
        // force the root view's size depanding on the contentView's size
        ViewTreeObserver vto = contentContainer.getViewTreeObserver();
        // Adding a listener to an observer that is no longer alive throws IllegalStateException,
        // hence the check.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removed on the first callback so the resize runs once; before API 16 only
                    // the older removal method exists.
                    if (Build.VERSION.SDK_INT < 16) {
                        getContentContainer(BaseDialog.this).getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    } else {
                        getContentContainer(BaseDialog.this).getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }
                    // Pins the root to the container's laid-out height; for example, a container
                    // 480 px tall gives the root MATCH_PARENT x 480.
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getContentContainer(BaseDialog.this).getHeight());
                    getRootLayout(BaseDialog.this).setLayoutParams(lp1);
                }
            });
        }
        // 如果对话框随昼夜模式改变，那么就显示对应的昼夜模式
        if (followNightMode) {
            // The setting is read once here; later changes need a call to setNightOverlayVisible.
            boolean isNightMode = ReaderSettings.getInstance().isNightMode();
            setNightOverlayVisible(isNightMode);
        }
    }

    /**
     * Does nothing here; subclasses can override it.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

    }

    protected abstract View createContentView();

    /**
     * These package-level static accessors let the anonymous layout listener and same-package
     * classes reach the private views.
     */
    static RelativeLayout getRootLayout(BaseDialog dialog) {
        return dialog.rootLayout;
    }

    static RelativeLayout getContentContainer(BaseDialog dialog) {
        return dialog.contentContainer;
    }

    protected void setNightOverlayVisible(boolean visible) {
        // Catches the NullPointerException that occurs if this is called before onCreate has found
        // nightView.
        try {
            if (visible) {
                this.nightView.setVisibility(View.VISIBLE);
            } else {
                this.nightView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
