/*
 * Shows a web page inside a pull-to-refresh container, under a themed header bar with a search
 * button, and swaps in an error panel when a load fails. onCreateView inflates the layout, and
 * initViews builds the web view, colours the header, loads homeUrl and puts the web view into the
 * refresh layout. The web view reports progress, success and failure through the callback methods.
 * Those callbacks drive the refresh spinner and use the errorShown flag to switch between the page
 * and the error panel. Handler messages either run the page's top-scroll script or repaint the
 * header.
 */
package com.nornenex.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenex.account.R;
import com.nornenex.app.base.XXSYFragmentBase;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.theme.SkinLoader;
import com.nornenex.theme.SkinStorage;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.ActivityTransition;
import com.nornenex.view.autolayout.XXSYWebView;

import java.util.Locale;

public class XXSYFindFragment extends XXSYFragmentBase implements
        View.OnClickListener, XXSYWebView.WebViewCallback {

    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView searchImg;
    private XXSYWebView webView;
    private LinearLayout errorLayout;
    /**
     * True while the error panel is replacing the web view; showErrorView and hideErrorView test
     * it so each switch happens only once.
     */
    private boolean errorShown;
    private final int messageId = 0x2030000;
    private RelativeLayout headLayout;
    /**
     * Page loaded first, and the page that pull-to-refresh returns to once the view has left the
     * site.
     */
    String homeUrl = UrlConstants.DEFAULT_URL;

    private static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public String tag() {
            return XXSYFindFragment.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };


    /**
     * Stops the spinner that onLoading turned on.
     */
    @Override
    public void onLoadSuccess() {
        setRefreshing(false);
    }


    public XXSYFindFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.log(logger, "search fragment oncreatview");
            // attachToRoot is false because the fragment framework adds the returned view to
            // container itself.
            rootView = inflater.inflate(R.layout.find, container, false);
            initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews(View findview) {
        searchImg = (ImageView) findview.findViewById(R.id.find_search_img);
        headLayout = (RelativeLayout) findview.findViewById(R.id.find_head);
        swipeRefreshLayout = (SwipeRefreshLayout) findview
                .findViewById(R.id.find_refresh_layout);
        // Without a network it shows a toast and stops the spinner itself, because no load will
        // start and report back. With a network, a page on another host that is not in the listed
        // exceptions goes back to homeUrl, and anything else is reloaded.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (NetworkUtil.isNetworkAvailable()) {
                            if (webView == null) {
                                return;
                            }
                            String url = webView.getUrl();
                            // Off-site pages go back to the home page; site and listed third-party pages reload
                            if (url != null
                                    && !url.contains(UrlConstants.WEB_DOMAIN)
                                    && !url.toLowerCase(Locale.US).contains(
                                    "53kf.com")
                                    && !url.toLowerCase(Locale.US).contains(
                                    "alipay")
                                && !url.toLowerCase(Locale.US).contains(
                                "qq.com")) {
                                loadUrl3(homeUrl);
                            } else {
                                reload();
                            }
                        } else {
                            showNetworkErrorToast();
                            setRefreshing(false);
                        }
                    }
                });
        // The web view is built in code from the base class's activity, and this fragment is
        // registered as its callback, so load events arrive in the onLoad methods below.
        webView = new XXSYWebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setIWebView(this);
        // Needs headLayout, which is looked up above, to be set already.
        applyHeaderTheme();
        loadUrl3(homeUrl);
        // Removing first means addView never receives a view that this layout already holds, since
        // addView rejects a child that has a parent.
        swipeRefreshLayout.removeView(webView);
        swipeRefreshLayout.addView(webView);
        initErrorView(findview);
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);
        searchImg.setOnClickListener(this);
    }

    private void initErrorView(View findview) {
        errorLayout = (LinearLayout) findview.findViewById(R.id.find_error);
        errorLayout.setOnClickListener(this);
    }

    /**
     * Does nothing once the activity is finishing or before the layout exists. It calls through
     * only when the state actually changes, so the repeated onLoading calls leave an
     * already-spinning layout alone.
     */
    private void setRefreshing(boolean refreshing) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (swipeRefreshLayout == null) {
            return;
        }
        if (refreshing && !swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        } else if (!refreshing && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Clears the cache (disk files too, because of true), form data and history before loading, so
     * back navigation cannot reach pages from before this load.
     */
    private void loadUrl3(String url) {
        if (webView == null) {
            return;
        }
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.loadUrl(url);
    }

    /**
     * Returns the current page address, or BLANK_URL when the web view has not been built.
     */
    public String getUrl2() {
        if (webView != null) {
            return webView.getUrl();
        }
        return UrlConstants.BLANK_URL;
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.find_error:
                // Retries only when a network is available, and hides the panel first so the
                // reloaded page is visible.
                if (NetworkUtil.isNetworkAvailable()) {
                    hideErrorView();
                    reload();
                } else {
                    showNetworkErrorToast();
                }
                break;
            case R.id.find_search_img:
                if (activity == null) {
                    // 刷新页面后重试
                    ToastUtil.show("刷新页面后重试！");
                } else {
                    Intent intent = new Intent(activity, XXSYSearchActivity.class);
                    activity.startActivity(intent);
                    ActivityTransition.enterAnim(activity);
                }
                break;
        }
    }

    private void hideErrorView() {
        if (errorShown) {
            webView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            errorShown = false;
        }
    }

    /**
     * getUrl is null when nothing has loaded yet; in that case BLANK_URL is loaded through
     * loadUrl3 instead of reloading.
     */
    private void reload() {
        if (webView == null) {
            return;
        }
        if (webView.getUrl() != null) {
            webView.reload();
        } else {
            loadUrl3(UrlConstants.BLANK_URL);
        }
    }


    /**
     * The percent value is ignored; every progress report just keeps the spinner on.
     */
    @Override
    public void onLoading(int percent) {
        setRefreshing(true);
    }

    /**
     * Skipped once the activity is gone. Otherwise it shows the toast, swaps in the error panel,
     * stops the load and stops the spinner.
     */
    @Override
    public void onLoadFailed() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        showNetworkErrorToast();
        showErrorView();
        webView.stopLoading();
        setRefreshing(false);
    }

    private void showNetworkErrorToast() {
        ToastUtil.show(R.string.network_error);
    }

    /**
     * Steps back only when there is history, then hides any error panel so the previous page
     * shows. Because loadUrl3 clears history, back never goes past the last loadUrl3 call.
     */
    public void goBack() {
        Logger.log(logger,"mWebView URL: " + webView.getUrl());
        if (webView.canGoBack()) {
            Logger.log(logger,"mWebView  URL: " + webView.getUrl());
            webView.goBack();
            hideErrorView();
        }
    }

    private void showErrorView() {
        if (errorShown != true) {
            webView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorShown = true;
        }
    }

    @Override
    public void onLoadEnd() {

    }

    /**
     * Passes the page address under "web_activity_url" and sets "use_txt_close" to true for the
     * detail screen.
     */
    @Override
    public void toBookDetailActivity(String url) {
        Intent intent = new Intent(activity, XXSYBookDetailActivity.class);
        intent.putExtra("web_activity_url", url);
        intent.putExtra("use_txt_close", true);
        startActivity(intent);
        ActivityTransition.enterAnim(activity);
    }

    /**
     * Returns true for the two codes handled here and hands any other code to the base class. The
     * first code runs the page's goTop script when the view exists and always records an analytics
     * event. The second code repaints the header.
     */
    @Override
    public boolean handleMessage2(Message msg) {
        switch (msg.what) {
            case android.R.dimen.thumbnail_width:
                if (webView != null) {
                    webView.loadUrl("javascript:goTop()");
                }
                UmengAnalytics.onEvent(activity, "search_go_top");
                break;
            case 50462720:
                applyHeaderTheme();
                break;
            default:
                return super.handleMessage2(msg);
        }
        return true;
    }

    /**
     * With skins enabled, it looks up the colour "header_bg" in the skin package's Resources,
     * using the theme-aware getColor overload on API 23 and above. If the skin Resources are null,
     * the header is left as it is. When skins are disabled, or on any exception (getIdentifier
     * yields 0 for a missing name and getColor(0) then throws), the header falls back to the fixed
     * colour.
     */
    void applyHeaderTheme(){
        try {
            boolean skinEnabled = SkinStorage.getInstance(activity).isSkinEnabled();
            if(skinEnabled){
                SkinLoader loader = SkinLoader.getInstance(activity);
                Resources resources = loader.resources;
                String packageName = loader.packageName;
                if(resources != null){
                    int headerBgColor = resources.getIdentifier("header_bg", "color", packageName);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        headLayout.setBackgroundColor(resources.getColor(headerBgColor, activity.getTheme()));
                    } else {
                        headLayout.setBackgroundColor(resources.getColor(headerBgColor));
                    }
                }
            } else {
                headLayout.setBackgroundColor(Color.parseColor("#4FC2F1"));
            }
        } catch (Exception e) {
            headLayout.setBackgroundColor(Color.parseColor("#4FC2F1"));
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivedTitle(String title) {

    }
}
