/*
 * Shows a search page for a keyword in a web view inside a bottom dialog that is three quarters of
 * the screen tall. showBaikeSearch builds the layout, then the dialog, shows it and loads the URL,
 * and it must keep that order. The web view's callbacks drive the swipe-refresh spinner, which is
 * also the only loading flag, and an error panel that takes the web view's place when a load
 * fails. The back and forward buttons and the Back key first stop a running load, then move
 * through history, and they close the dialog when there is no history in that direction.
 */
package com.nornenex.bookread.view.toolbar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.nornenex.account.R;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.view.autolayout.XXSYWebView;

import java.util.Locale;

/**
 * Registered as the web view's callback in initView, so the load events below start only after
 * showBaikeSearch has built the view.
 */
public class BaikeSearchDialog implements XXSYWebView.WebViewCallback {
    protected static final Logger.LogConfig LOG = new Logger.LogConfig() {
        @Override
        public String tag() {
            return BaikeSearchDialog.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    protected Dialog dialog;
    /**
     * Public guard that keeps a second dialog from being built while one is up.
     */
    public boolean shown = false;
    protected Activity activity;
    private ImageButton closeButton;

    protected XXSYWebView webView;

    /**
     * Search URL from the last showBaikeSearch call; refresh and reloadPage fall back to it.
     */
    private String url = "";

    protected LinearLayout errorView = null;
    private SwipeRefreshLayout swipeRefresh;
    private View contentView;
    /**
     * Records whether the error panel has replaced the web view, so showErrorView and
     * hideErrorView only act on a real change; the cancel listener clears it.
     */
    private boolean errorShown = false;

    /**
     * Overlay shown in night mode, sized to feeFrame's height once layout is done.
     */
    private View nightView;

    private LinearLayout feeFrame;

    public BaikeSearchDialog() {
    }

    /**
     * The keyword is trimmed and then URL-encoded, so " red fox " becomes "red%20fox" in the
     * query; a null keyword throws in trim, and the catch below resets shown.
     */
    public void showBaikeSearch(final Activity activity, String keyword) {
        Logger.log(LOG, "showDialog-----isShowing: " + shown);
        // `shown` is reset by the cancel listener, only while the activity is not finishing, and
        // when showing fails.
        if (shown) {
            return;
        }

        // initView creates contentView and webView, which createDialog and loadSearchUrl need, so
        // the order matters; any failure clears shown so a later call can try again.
        try {
            shown = true;
            this.activity = activity;
            url = String.format("http://baike.baidu.com/search/word?word=%s&pic=1&enc=utf8", Uri.encode(keyword.trim()));
            Logger.log(LOG, "showDialog---->" + url);
            initView();
            createDialog();
            showDialogWindow();
            loadSearchUrl(url);
        } catch (Throwable e) {
            shown = false;
            e.printStackTrace();
        }
    }

    /**
     * Cache, form data and history are cleared before loading, so Back from the first page finds
     * no earlier entry and closes the dialog.
     */
    private void loadSearchUrl(String url) {
        try {
            if (null == webView) {
                return;
            }
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();
            webView.loadUrl(url);
        } catch (Throwable e) {
        }
    }

    /**
     * Reloads the current page when the web view has a URL; before anything has loaded, it loads
     * the search URL afresh through loadSearchUrl.
     */
    protected void reloadPage() {
        try {
            if (null == webView) {
                return;
            }
            if (null != webView.getUrl()) {
                webView.reload();
            } else {
                loadSearchUrl(url);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Inflates the layout, wires the toolbar buttons, puts a new web view inside the swipe layout,
     * and prepares the night overlay and the error panel.
     */
    private void initView() {
        contentView = View.inflate(activity, R.layout.baike_web_view, null);
        feeFrame = (LinearLayout) contentView.findViewById(R.id.online_fee_frame);
        closeButton = (ImageButton) contentView.findViewById(R.id.general_web_window_view_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroyDialog();
            }
        });
        contentView.findViewById(R.id.general_web_window_view_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        contentView.findViewById(R.id.general_web_window_view_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forward();
            }
        });
        contentView.findViewById(R.id.general_web_window_view_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (NetworkUtil.isNetworkAvailable()) {
                        if (null == webView) {
                            return;
                        }
                        String url = webView.getUrl();
                        if (null != url && !url.contains(UrlConstants.excludedUrlPart) && !url.toLowerCase(Locale.US).contains("53kf.com")
                                && !url.toLowerCase(Locale.US).contains("alipay") && !url.toLowerCase(Locale.US).contains("qq.com")
                                && !url.toLowerCase(Locale.US).contains("baike.baidu.com")) {
                            loadSearchUrl(BaikeSearchDialog.this.url);
                        } else {
                            reloadPage();
                        }
                    } else {
                        // Offline: toast, and stop the spinner in case a gesture started it.
                        showNetworkErrorToast();
                        setLoading(false);
                    }
                } catch (Throwable e) {
                }
            }
        });
        swipeRefresh = (SwipeRefreshLayout) contentView.findViewById(R.id.web_dialog_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                try {
                    if (NetworkUtil.isNetworkAvailable()) {
                        if (null == webView) {
                            return;
                        }
                        String url = webView.getUrl();
                        // Same rule as the refresh button, so a pull gesture and the button behave
                        // alike.
                        if (null != url && !url.contains(UrlConstants.excludedUrlPart) && !url.toLowerCase(Locale.US).contains("53kf.com")
                                && !url.toLowerCase(Locale.US).contains("alipay") && !url.toLowerCase(Locale.US).contains("qq.com")
                                && !url.toLowerCase(Locale.US).contains("baike.baidu.com")) {
                            loadSearchUrl(BaikeSearchDialog.this.url);
                        } else {
                            reloadPage();
                        }
                    } else {
                        showNetworkErrorToast();
                        setLoading(false);
                    }
                } catch (Throwable e) {
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);
        webView = new XXSYWebView(activity);
        webView.setIWebView(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);
        swipeRefresh.removeView(webView);
        swipeRefresh.addView(webView);
        nightView = contentView.findViewById(R.id.dialog_sub_night);
        // feeFrame's height is known only after layout, so the listener removes itself on its
        // first call and sizes the overlay once; before Jelly Bean the removal method has the
        // older name.
        ViewTreeObserver vto = feeFrame.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        feeFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        feeFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // Full width, and the same height as feeFrame, e.g. 600 px when feeFrame
                    // measures 600 px.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, feeFrame.getHeight());
                    nightView.setLayoutParams(params);
                }
            });
        }

        // Initial overlay state comes from the reader's night-mode setting.
        setNightViewVisible(ReaderSettings.getInstance().isNightMode());
        initErrorView();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
     */
    protected void setNightViewVisible(boolean visible) {
        try {
            if (visible) {
                nightView.setVisibility(View.VISIBLE);
            } else {
                nightView.setVisibility(View.GONE);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * dismissDialog, closeDialog and destroyDialog behave the same, except that dismissDialog also
     * runs while the activity is finishing. Each stops the load timer and
     * then cancels, which fires the cancel listener that destroys webView.
     */
    public final void dismissDialog() {
        try {
            if (null == activity) {
                return;
            }
            if (null != webView) {
                webView.cancelLoadTimer();
            }
            if (null != dialog && dialog.isShowing()) {
                dialog.cancel();
            }
        } catch (Throwable e) {

        }
    }

    public void closeDialog() {
        try {
            if (!isActivityValid()) {
                return;
            }
            if (null != webView) {
                webView.cancelLoadTimer();
            }
            if (null != dialog && dialog.isShowing()) {
                dialog.cancel();
            }
        } catch (Throwable e) {

        }
    }

    protected final void destroyDialog() {
        try {
            if (!isActivityValid()) {
                return;
            }
            if (null != webView) {
                webView.cancelLoadTimer();
            }
            if (null != dialog && dialog.isShowing()) {
                dialog.cancel();
            }
        } catch (Throwable e) {

        }
    }

    private void createDialog() {
        dialog = new Dialog(activity, R.style.bottom_dialog);
        dialog.setContentView(contentView);

        Window mWindow = dialog.getWindow();
        WindowManager m = activity.getWindowManager();
        WindowManager.LayoutParams p = mWindow.getAttributes(); // 获取对话框当前的参数值
        DisplayMetrics metrics = new DisplayMetrics();
        m.getDefaultDisplay().getMetrics(metrics);
        // Full screen width, with the height computed by integer division before multiplying: 1920
        // / 4 * 3 = 1440, and 1918 / 4 * 3 = 479 * 3 = 1437.
        p.y = metrics.heightPixels;
        p.width = metrics.widthPixels;
        p.height = metrics.heightPixels / 4 * 3;
        mWindow.setAttributes(p);
        mWindow.setWindowAnimations(R.style.Animation_Dialog_Default);
        // Back is consumed on both down and up but acts only on up, so one press moves once; Menu
        // is swallowed, and other keys get default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            back();
                        }
                        return true;
                    case KeyEvent.KEYCODE_MENU:
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        // The web view is destroyed even while the activity is finishing; the state reset after
        // that runs only for a valid activity. On an exception, errorShown is still cleared.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    if (null != webView) {
                        webView.destroy();
                    }
                    if (!isActivityValid()) {
                        return;
                    }
                    Logger.log(LOG, "dialog cancel");
                    shown = false;
                    errorShown = false;
                    setLoading(false);
                    Logger.log(LOG, "GC---------------");
                    System.gc();
                } catch (Throwable e) {
                    Logger.error(LOG, "Receiver not registered");
                    errorShown = false;
                    System.gc();
                }
            }
        });
    }

    /**
     * Does nothing while the activity is finishing or when the dialog is already showing.
     */
    private void showDialogWindow() {
        try {
            if (!isActivityValid()) {
                Logger.log(LOG, "show-----activity is inlegal");
                return;
            }
            if (null != dialog && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Throwable e) {

        }
    }

    /**
     * While the spinner runs, the button acts as stop: it halts the load and timer and does not
     * navigate. Otherwise it moves forward and clears any error panel, or closes the dialog when
     * there is no forward entry.
     */
    private void forward() {
        try {
            if (null == webView) {
                return;
            }
            if (isLoading()) {
                setLoading(false);
                webView.stopLoading();
                webView.cancelLoadTimer();
                return;
            }
            if (webView.canGoForward()) {
                webView.goForward();
                hideErrorView();
            } else {
                destroyDialog();
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Same stop-then-navigate rule as forward, toward earlier history.
     */
    private void back() {
        try {
            if (null == webView) {
                return;
            }
            if (isLoading()) {
                setLoading(false);
                webView.stopLoading();
                webView.cancelLoadTimer();
                return;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                hideErrorView();
            } else {
                destroyDialog();
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Loading state is read from the spinner, so false when the spinner is not built yet.
     */
    private boolean isLoading() {
        try {
            if (null == swipeRefresh) {
                return false;
            }
            return swipeRefresh.isRefreshing();
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Changes the spinner only when its state differs, and does nothing while the activity is
     * finishing.
     */
    private void setLoading(boolean isLoading) {
        try {
            if (!isActivityValid()) {
                return;
            }
            if (null == swipeRefresh) {
                return;
            }
            if (isLoading) {
                if (!swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(true);
                }
            } else {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        } catch (Throwable e) {

        }
    }

    @Override
    public void onReceivedTitle(String browseTitle) {
    }

    /**
     * Any progress value turns the spinner on; the value itself is ignored.
     */
    @Override
    public void onLoading(int process) {
        setLoading(true);
    }

    @Override
    public void onLoadSuccess() {
        setLoading(false);
    }

    /**
     * Order: toast, swap in the error panel, then stop the web view's load.
     */
    @Override
    public void onLoadFailed() {
        Logger.log(LOG, "onLoadFaied");
        showNetworkErrorToast();
        showErrorView();
        stopWebLoading();
    }

    private void stopWebLoading() {
        try {
            if (null != webView) {
                webView.stopLoading();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onLoadEnd() {
        Logger.log(LOG, "onLoadEnd");
        setLoading(false);
    }

    @Override
    public void toBookDetailActivity(String bookId) {

    }

    /**
     * Retry hides the panel and reloads only when online; offline, the panel stays and a toast is
     * shown.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.web_dialog_error_retry) {
                if (NetworkUtil.isNetworkAvailable()) {
                    hideErrorView();
                    reloadPage();
                } else {
                    showNetworkErrorToast();
                }
            }
        }
    };

    private void initErrorView() {
        errorView = (LinearLayout) contentView.findViewById(R.id.web_dialog_error);
        errorView.setOnClickListener(null);
        contentView.findViewById(R.id.web_dialog_error_retry).setOnClickListener(retryListener);
    }

    /**
     * False before showBaikeSearch has stored an activity and while it is finishing; most UI steps
     * return early then.
     */
    private boolean isActivityValid() {
        return null != activity && !activity.isFinishing();
    }

    private void showNetworkErrorToast() {
        try {
            if (!isActivityValid()) {
                return;
            }
            ToastUtil.show("亲，您的网络不给力哦");
        } catch (Throwable e) {
        }
    }

    /**
     * Hides the web view and shows the panel once per failure, until hideErrorView clears the
     * flag.
     */
    private void showErrorView() {
        try {
            if (!isActivityValid()) {
                return;
            }
            if (!errorShown) {
                webView.setVisibility(LinearLayout.GONE);
                errorView.setVisibility(View.VISIBLE);
                errorShown = true;
            }
        } catch (Throwable e) {
        }
    }

    private void hideErrorView() {
        try {
            if (!isActivityValid()) {
                return;
            }
            if (errorShown) {
                webView.setVisibility(LinearLayout.VISIBLE);
                errorView.setVisibility(View.GONE);
                errorShown = false;
            }
        } catch (Throwable e) {
        }
    }
}
