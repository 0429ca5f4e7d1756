/*
 * Hosts one tab's web page inside a pull-to-refresh layout, with an error view that replaces the
 * page when loading fails. The URL and tab index come from the fragment's arguments. A page loads
 * when the fragment becomes visible to the user, or when its views are built for the tab recorded
 * in XXSYPagerSlidingTabStrip.clickedTab. Load callbacks from XXSYWebView drive the spinner:
 * progress shows it, and success or failure hides it, with failure also swapping in the error
 * view. Pulling to refresh or tapping the error view reloads, and the errorShown flag makes
 * showErrorView and hideErrorView do nothing when already in that state.
 */
package com.nornenex.bookcity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nornenex.account.ActivityTransition;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.R;
import com.nornenex.app.XXSYSearchActivity;
import com.nornenex.app.base.XXSYFragmentBase;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.view.autolayout.XXSYPagerSlidingTabStrip;
import com.nornenex.view.autolayout.XXSYWebView;

import java.util.Locale;

public class WebFragment extends XXSYFragmentBase implements View.OnClickListener, XXSYWebView.WebViewCallback {

    private static final Logger.LogConfig logger = new Logger.LogConfig() {

        @Override
        public String tag() {
            return WebFragment.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    private final int flags = 33751040;
    private XXSYWebView webView;
    private String url;
    private View rootView;
    /**
     * True while errorView is showing in place of webView.
     */
    private boolean errorShown = false;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout errorView;
    private int position;
    private boolean isLoading;

    /**
     * The arguments are read in setUserVisibleHint, not onCreate.
     */
    public static WebFragment newInstance(String url, int position) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(logger, "search fragment oncreatview");
        rootView = inflater.inflate(R.layout.web_fragment, container, false);
        initViews(rootView);
        return rootView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews(View rootView) {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.find_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // If the current URL is non-null and contains none of the listed substrings, the
                // fragment's starting URL is loaded fresh. Otherwise the current page is reloaded
                // in place, or the home URL is loaded if there is none. For example, a current URL
                // containing "alipay" in any letter case is simply reloaded.
                if (NetworkUtil.isNetworkConnected()) {
                    if (webView == null) {
                        return;
                    }
                    String url = webView.getUrl();
                    if (url != null
                            && !url.contains(UrlConstants.SKIP_URL)
                            && !url.toLowerCase(Locale.US).contains("53kf.com")
                            && !url.toLowerCase(Locale.US).contains("alipay")
                            && !url.toLowerCase(Locale.US).contains("qq.com")) {
                        // The local url above is the web view's current page, so the outer field
                        // is named explicitly here.
                        loadPage(WebFragment.this.url);
                    } else {
                        reload();
                    }
                } else {
                    // The swipe has already started the spinner, so it is stopped here when
                    // offline.
                    showNetworkError();
                    showRefresh(false);
                }

            }
        });
        // A new web view is created each time the views are built, and it is bound to this
        // fragment's callbacks.
        webView = new XXSYWebView(activity);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setIWebView(this);
        refreshLayout.removeView(webView);
        refreshLayout.addView(webView);
        initErrorView(rootView);
        refreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);

        // Uses the url and position fields copied by setUserVisibleHint. If that has not run yet,
        // position is 0 and url is null.
        if (XXSYPagerSlidingTabStrip.clickedTab == position)
            loadPage(url);


    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The arguments are re-read on every call, so the fields are filled even if the views do
        // not exist yet.
        this.url = this.getArguments().getString("url");
        this.position = this.getArguments().getInt("position");
        Logger.log(logger, "WebFragment: isClick:" + XXSYPagerSlidingTabStrip.clickedTab +
                ";isVisible:" + isVisible() + ";isVisibleToUser:" + isVisibleToUser +
                ";mCurrentPos:" + this.position
                + ";url:" + this.url);
        // isVisible() is false before the view is attached, so the first load for a tab can
        // instead come from the clickedTab check in initViews.
        if (isVisibleToUser && isVisible()) {
            loadPage(url);
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void initErrorView(View rootView) {
        errorView = (LinearLayout) rootView.findViewById(R.id.find_error);
        errorView.setOnClickListener(this);
    }

    /**
     * Skips the work when the activity is gone or finishing, and only changes the spinner when its
     * state actually differs.
     */
    private void showRefresh(boolean show) {
        if (activity == null || activity.isFinishing() || refreshLayout == null) {
            return;
        }
        if (show && !refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        } else if (!show && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Clearing the cache (including disk files), form data and history before each load means back
     * navigation cannot return past this load.
     */
    private void loadPage(String url) {
        Logger.log(logger, "load(Url): url:" + url);
        if (webView == null) {
            return;
        }
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();

        webView.loadUrl(url);

    }

    /**
     * A tap on the error view retries only when online. Otherwise it shows the network toast and
     * leaves the error view up.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.find_error:
                if (NetworkUtil.isNetworkConnected()) {
                    hideErrorView();
                    reload();
                } else {
                    showNetworkError();
                }
                break;
        case R.id.find_search_img:
                if (activity == null) {
                    ToastUtil.show("刷新页面后重试！");
                } else {
                    Intent intent = new Intent(activity, XXSYSearchActivity.class);
                    activity.startActivity(intent);
                    ActivityTransition.slideIn(activity);
                }

                break;
        }

    }

    private void hideErrorView() {
        if (errorShown) {
            webView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            errorShown = false;
        }
    }

    /**
     * Reloads the current page if there is one. Otherwise it starts over from the home URL.
     */
    private void reload() {
        if (webView == null) {
            return;
        }
        if (webView.getUrl() != null) {
            webView.reload();
        } else {
            loadPage(UrlConstants.HOME_URL);
        }

    }


    @Override
    public boolean handleMessage2(Message msg) {
        // Messages with what equal to 0 are consumed here, and all others go to the base class.
        switch (msg.what) {
            case 0:
                return true;
        }
        return super.handleMessage2(msg);
    }

    /**
     * The progress value is ignored, so every progress callback keeps the spinner showing.
     */
    @Override
    public void onLoading(int progress) {
        showRefresh(true);
    }

    @Override
    public void onLoadEnd() {
    }

    @Override
    public void onLoadSuccess() {
        showRefresh(false);
    }

    /**
     * Returns early when the activity is gone, so views are not touched after it finishes.
     */
    @Override
    public void onLoadFailed() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        showNetworkError();
        showErrorView();
        webView.stopLoading();
        showRefresh(false);
    }

    private
    void showNetworkError() {
        ToastUtil.show(R.string.network_error);
    }


    /**
     * Only moves back within pages visited since the last loadPage, because loadPage clears
     * history. It also restores the page if the error view was showing.
     */
    public void goBack() {
        Logger.log(logger, "mWebView URL: " + webView.getUrl());
        if (webView.canGoBack()) {
            Logger.log(logger, "mWebView  URL: " + webView.getUrl());
            this.webView.goBack();
            hideErrorView();
        }
    }



    private void showErrorView() {
        if (!errorShown) {
            webView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            errorShown = true;
        }
    }

    /**
     * Opens the book detail screen for the given URL, using the same slide-in transition as
     * search.
     */
    @Override
    public void toBookDetailActivity(String url) {
        Intent intent = new Intent(activity, XXSYBookDetailActivity.class);
        intent.putExtra("web_activity_url", url);
        intent.putExtra("use_txt_close", true);
        startActivity(intent);
        ActivityTransition.slideIn(activity);
    }

    @Override
    public void onReceivedTitle(String title) {

    }

}
