/*
 * Shows a chapter-subscription web page in a dialog over an activity, sized to the full screen
 * width and three quarters of its height, and passes purchase and recharge results from the web
 * view to registered listeners. showSubscribeDialog runs its steps in a fixed order: build the
 * URL, inflate the views, create the dialog, show it, then load the page. The web view's load
 * callbacks drive the pull-to-refresh spinner and a swap between the web view and an error layout.
 * Every closing path cancels the dialog. The cancel listener destroys the web view, resets the
 * flags and calls closeCallback only when a close was marked as user-driven.
 */
package com.nornenex.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.view.autolayout.XXSYWebView;

import java.util.Locale;

/**
 * 章节订阅对话框
 */
public class ChapterSubscribeDialog implements XXSYWebView.WebViewCallback, XXSYWebView.PurchaseListener, XXSYWebView.RechargeListener {


    /**
     * Host activity; isActivityValid checks it for null or finishing before most UI work.
     */
    protected Activity activity;

    /**
     * Tag and level (0) passed to every Logger call in this class.
     */
    protected final static Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public String tag() {
            return ChapterSubscribeDialog.class.getSimpleName();
        }
        @Override
        public int logLevel() {
            return 0;
        }
    };


    /**
     * Set at the start of showSubscribeDialog and cleared only in the cancel listener, so a second
     * call while the dialog is up returns at once.
     */
    public boolean isShowing = false;   //dialog是否正在显示
    /**
     * The cancel listener resets it to true, so a later cancel through dismiss() or close(), which
     * leave it unchanged, does not call closeCallback.
     */
    private boolean firstLoad = true;   //为false时表示由用户主动关闭，取消时据此回调closeCallback
    private static final String titleText = "章节订阅";

    /**
     * Last subscription URL; reloadPage and the pull-to-refresh fallback return to it.
     */
    private String url ="";

    private DismissCallback closeCallback = null;
    private PurchaseListener purchaseListener = null;
    private RechargeListener rechargeListener = null;

    /**
     * 设置界面关闭事件回调
     * @param closeCallback
     */
    public void setCloseCallback(DismissCallback closeCallback) {
        this.closeCallback = closeCallback;
    }

    /**
     * 设置购买事件监听
     * @param purchaseListener
     */
    public void setPurchaseListener(PurchaseListener purchaseListener)
    {
        this.purchaseListener = purchaseListener;
    }

    public void setRechargeListener(RechargeListener rechargeListener) {
        this.rechargeListener = rechargeListener;
    }

    /**
     * bookId and chapterId are concatenated into the query string as given, without encoding; any
     * Throwable is only printed.
     */
    public void showSubscribeDialog(Activity activity, String bookId, String chapterId)
    {
        Logger.debug(logger, "showDialog-----" + "isShowing: " + isShowing);
        if (isShowing) {
            return;
        }
        try {
            isShowing = true;
            this.activity = activity;
            // Only the stat_page value differs: 6_subscribe_p501 when the host is ReadActivity,
            // 6_subscribe_p502 otherwise.
            if (activity instanceof ReadActivity)
                url = UrlConstants.BASE_URL + "/Chapter/DingYue?bookid="+bookId+"&chapterid="+chapterId+"&stat_page=6_subscribe_p501";
            else
                url = UrlConstants.BASE_URL + "/Chapter/DingYue?bookid="+bookId+"&chapterid="+chapterId+"&stat_page=6_subscribe_p502";
            Logger.debug(logger, "showDialog---->" + url);

            // The order matters: createDialog needs contentView from initView, and loadUrl needs
            // the webView that initView creates.
            initView();
            createDialog();
            this.showDialog();
            loadUrl(url);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载链接，加入异常捕获，避免闪退
     * @param url
     */
    private void loadUrl(String url)
    {
        // Cache, form data and history are cleared before loading, so back navigation cannot
        // return to pages from an earlier load; a null webView or any failure just skips loading.
        try {
            if (webView == null)
                return;
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();
            webView.loadUrl(url);
        } catch (Throwable throwable) {

        }

    }


    /**
     * 刷新界面，加入异常捕获，避免闪退
     */
    protected void reloadPage()
    {
        try {
            if (webView == null)
                return;
            // A null getUrl means nothing has loaded yet, so reload would have no target; it falls
            // back to the stored subscription URL.
            if (webView.getUrl() != null)
                webView.reload();
            else
                loadUrl(url);
        } catch (Throwable throwable) {

        }
    }


    private View contentView;
    protected XXSYWebView webView;
    protected Dialog dialog;

    private LinearLayout frameLayout;
    private TextView titleView;
    private ImageView closeButton;
    private SwipeRefreshLayout swipeRefreshLayout;

    private View nightView;

    /**
     * Builds a fresh view tree and a new web view on every show, so no state carries over from a
     * previous dialog.
     */
    private void initView() {
        contentView = View.inflate(activity,
                R.layout.online_fee, null);

        frameLayout = (LinearLayout)contentView.findViewById(R.id.online_fee_frame);

        titleView = (TextView)contentView.findViewById(R.id.tv_order_title);
        titleView.setText(titleText);


        closeButton = (ImageView)contentView.findViewById(R.id.online_fee_x);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marks the close as user-driven so the cancel listener calls closeCallback.
                firstLoad = false;
                release();
            }
        });


        swipeRefreshLayout = (SwipeRefreshLayout) contentView
                .findViewById(R.id.web_dialog_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    if (NetworkUtil.isNetworkAvailable()) {
                        if (webView == null)
                            return;
                        String url = webView.getUrl();
                        // If the current page's URL has neither BASE_URL nor any of the three
                        // listed substrings, refresh goes back to the subscription URL; otherwise
                        // the current page reloads.
                        if (url != null
                                && (!url.contains(UrlConstants.BASE_URL)
                                && !url.toLowerCase(Locale.US).contains("53kf.com")
                                && !url.toLowerCase(Locale.US).contains("alipay")
                                && !url.toLowerCase(Locale.US).contains("qq.com")
                        )) {
                            loadUrl(ChapterSubscribeDialog.this.url);
                        } else {
                            reloadPage();
                        }
                    } else {
                        // 显示网络异常
                        showNetworkError();
                        // 停止刷新动画
                        setRefreshing(false);
                    }
                } catch (Throwable t) {
                }
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);

        // This object is registered as the web view's load callback and as its purchase and
        // recharge listener, so all page events come back here.
        webView = new XXSYWebView(activity);
        webView.setIWebView(this);
        webView.setOnPurchaseListener(this);
        webView.setRechargeListener(this);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);


        swipeRefreshLayout.removeView(webView);
        // 将webView加入到刷新界面
        swipeRefreshLayout.addView(webView);

        nightView = contentView.findViewById(R.id.dialog_sub_night);

        // 布局完成后让夜间遮罩与内容区域等高
        ViewTreeObserver vto = frameLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            // The listener removes itself on its first call; the two branches call the same
            // removal under its older and newer API names.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // 避免执行多次
                    if (Build.VERSION.SDK_INT < 16) {
                        frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // The overlay's height is copied from the frame once, after the first layout;
                    // later size changes do not update it.
                    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, frameLayout.getHeight());
                    nightView.setLayoutParams(param);
                }
            });
        }
        // Initial overlay state comes from the reader's night-mode setting.
        setNightVisible(ReaderSettings.getInstance().isNightMode());

        bindErrorView();
    }

    /**
     * 是否显示夜间遮罩
     *
     * @param found
     */
    protected void setNightVisible(boolean found) {
        try {
            if (found) {
                nightView.setVisibility(View.VISIBLE);
            } else {
                nightView.setVisibility(View.GONE);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Stops the load timer and cancels the dialog, which runs the cancel listener; it does nothing
     * when the activity is null or finishing.
     */
    public final void dismiss() {
        try {
            if (!isActivityValid())
                return;
            if (webView != null) {
                webView.cancelLoadTimer();
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Same steps as dismiss(); since firstLoad is untouched, closeCallback fires only if a user
     * close had already set it false.
     */
    public void close()
    {
        try {
            if (!isActivityValid())
                return;
            if (webView != null) {
                webView.cancelLoadTimer();
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Called by the close button and by back with no history, both right after setting firstLoad
     * to false.
     */
    protected final void release() {
        try {
            if (!isActivityValid())
                return;
            if (webView != null) {
                webView.cancelLoadTimer();
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        } catch (Throwable t) {
        }
    }

    private void createDialog() {
        // Styled with bottom_dialog; contentView must already be inflated.
        dialog = new Dialog(activity, R.style.bottom_dialog);
        dialog.setContentView(contentView);


        Window dialogWindow = dialog.getWindow();
        WindowManager m = activity.getWindowManager();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        DisplayMetrics d = new DisplayMetrics();
        m.getDefaultDisplay().getMetrics(d);
        // Width is the full screen width and height is three quarters of the screen height,
        // divided before multiplying: 1920 px gives 1920/4*3 = 1440, and 1922 px also gives 1440
        // because the remainder is dropped.
        p.y=d.heightPixels;
        p.width = d.widthPixels;
        p.height = d.heightPixels / 4 * 3; // 调整高度
        dialogWindow.setAttributes(p);
        dialogWindow.setWindowAnimations(R.style.Animation_Dialog_Default);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Back is consumed on both down and up but acts only on ACTION_UP, so one press
                // triggers onBackPressed once; Menu is swallowed; other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        onBackPressed();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // 销毁dialog
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // The web view is destroyed before the activity check, so it is released even when the
            // activity is finishing; the flags reset only when the activity is still valid.
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    // 销毁WebView内容
                    if (webView != null)
                        webView.destroy();
                    // 避免Activity无效
                    if (!isActivityValid())
                        return;

                    Logger.debug(logger, "dialog cancel");

                    isShowing = false;
                    errorShowing = false;
                    if (!firstLoad)
                    {
                        firstLoad = true;
                        if (closeCallback != null)
                            closeCallback.onDismiss();
                    }
                    // 停止刷新动画
                    setRefreshing(false);
                    Logger.debug(logger, "GC---------------");
                    // A GC is requested after both the normal and the failing path.
                    System.gc();
                } catch (Throwable t) {
                    Logger.error(logger, "Receiver not registered");
                    errorShowing = false;
                    System.gc();
                }
            }
        });
    }

    /**
     * Shows only if the dialog exists and is not already visible.
     */
    private void showDialog() {
        try {
            if (!isActivityValid()) {
                Logger.debug(logger, "show-----activity is inlegal");
                return;
            }
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Back runs in priority order: stop a page that is loading, go back in web history, or close
     * as a user action.
     */
    private void onBackPressed(){
        try {
            if (webView == null)
                return;
            // 如果处于加载状态，back则停止加载中的界面
            if (isRefreshing()) {
                setRefreshing(false);
                webView.stopLoading();
                webView.cancelLoadTimer();
            } else {
                // 如果不能返回，则关闭Dialog
                if (webView.canGoBack()) {
                    webView.goBack();
                    // Going back also brings the web view back if the error layout was showing.
                    hideErrorView();
                } else {
                    firstLoad = false;
                    release();
                }
            }
        } catch (Throwable t) {

        }
    }

    /**
     * 刷新视图是否在刷新状态
     *
     * @return
     */
    private boolean isRefreshing() {
        // A null layout or any failure counts as not refreshing.
        try {
            if (swipeRefreshLayout == null)
                return false;
            return swipeRefreshLayout.isRefreshing();
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * 设置状态
     *
     * @param refreshing 是否显示刷新动画
     */
    private void setRefreshing(boolean refreshing) {
        try {
            if (!isActivityValid())
                return;
            if (swipeRefreshLayout == null)
                return;
            // setRefreshing on the layout is called only when the requested state differs from the
            // current one.
            if (refreshing && !swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            } else if (!refreshing && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Any progress value turns the spinner on; onLoadSuccess, onLoadEnd, a failed refresh or a
     * cancel turn it off.
     */
    @Override
    public void onLoading(int progress) {
        setRefreshing(true);
    }

    @Override
    public void onLoadSuccess() {
        // 停止刷新动画
        setRefreshing(false);
    }

    /**
     * On failure a toast is shown, the web view is swapped for the error layout and loading stops.
     */
    @Override
    public void onLoadFailed() {
        Logger.debug(logger, "onLoadFaied");
        showNetworkError();
        showErrorView();
        // 停止当前网络请求
        stopLoading();
    }

    /**
     * 停止当前网络请求
     */
    private void stopLoading() {
        try {
            // 停止当前网络请求
            if (webView != null)
                webView.stopLoading();
        } catch (Throwable t) {
        }
    }

    @Override
    public void onReceivedTitle(String title) {

    }

    @Override
    public void onLoadEnd() {
        Logger.debug(logger, "onLoadEnd");
        // 停止刷新动画
        setRefreshing(false);
    }

    @Override
    public void toBookDetailActivity(String full_name) {

    }

    // error view
    protected LinearLayout errorLayout = null;
    /**
     * True while the error layout replaces the web view; showErrorView and hideErrorView act only
     * when it differs from the wanted state, and cancel clears it.
     */
    private boolean errorShowing = false;
    private void bindErrorView() {
        // 初始化错误页面
        errorLayout = (LinearLayout) contentView.findViewById(R.id.web_dialog_error);
        // 阻止点击穿透
        errorLayout.setOnClickListener(null);
        // 点击重试事件
        contentView.findViewById(R.id.web_dialog_error_retry).setOnClickListener(retryListener);
    }

    /**
     * Retry reloads only with a network; without one it shows the toast and keeps the error
     * layout.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.web_dialog_error_retry) {
                if (NetworkUtil.isNetworkAvailable()) {
                    hideErrorView();
                    reloadPage();
                } else {
                    showNetworkError();
                }
            }
        }
    };

    /**
     * Valid means non-null and not finishing.
     */
    private boolean isActivityValid()
    {
        return !(activity == null || activity.isFinishing());
    }

    /**
     * 显示网络异常
     */
    private void showNetworkError() {
        try {
            if (isActivityValid() == false)
                return;
            // 显示Toast异常
            ToastUtil.show("亲，您的网络不给力哦");
        } catch (Throwable t) {
        }
    }
    /**
     * 显示错误界面
     */
    private void showErrorView() {
        try {
            if (isActivityValid() == false)
                return;
            // The web view is hidden and the error layout shown only on the first failure, until
            // hideErrorView or cancel clears the flag.
            if (!errorShowing) {
                // 隐藏WebView
                webView.setVisibility(View.GONE);
                // 异常页面可见
                errorLayout.setVisibility(View.VISIBLE);
                // 修改标记
                errorShowing = true;
            }
        } catch (Throwable t) {
        }
    }
    /**
     * 隐藏错误界面
     */
    private void hideErrorView() {
        try {
            if (!isActivityValid())
                return;
            if (errorShowing) {
                // 显示WebView
                webView.setVisibility(View.VISIBLE);
                // 异常界面GONE
                errorLayout.setVisibility(View.GONE);
                // 修改标记
                errorShowing = false;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Each purchase or recharge result goes to its listener, if one is set; otherwise it is only
     * logged.
     */
    @Override
    public void onPurchaseSuccess() {
        Logger.debug(logger, "purchaseSuccess");
        if (purchaseListener != null) {
            purchaseListener.onSuccess();
        }
    }

    @Override
    public void onPurchaseFailed() {
        Logger.debug(logger, "purchaseFailed");
        if (purchaseListener != null) {
            purchaseListener.onFailure();
        }
    }

    @Override
    public void onRechargeSuccess() {
        Logger.debug(logger, "rechargeSuccess");
        if (rechargeListener != null) {
            rechargeListener.onSuccess();
        }
    }

    @Override
    public void onRechargeFailed() {
        Logger.debug(logger, "rechargeFailed");
        if (rechargeListener != null) {
            rechargeListener.onFailure();
        }
    }

    public interface DismissCallback {
        public void onDismiss();
    }

    public interface PurchaseListener {
        public void onSuccess();
        public void onFailure();
    }

    public interface RechargeListener {
        public void onSuccess();
        public void onFailure();
    }
}
