/*
 * A web page activity for book recommendations, built on the app's web base activity and acting as
 * the web view's close listener. The header bar is shown only for the bundled "no next chapter"
 * page, which also replaces any page that fails to load. The web view's callbacks open book
 * details with a slide-in transition, close the activity, or go back. Close and back are posted to
 * the header view, so they run later on the UI thread.
 */
package com.nornenex.bookread.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nornenex.account.NetworkUtil;
import com.nornenex.account.Logger;
import com.nornenex.account.ActivityTransition;
import com.nornenex.app.base.XXSYWebBaseActivity;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.view.autolayout.XXSYWebView;

public class RecommendBooksActivity extends XXSYWebBaseActivity implements XXSYWebView.CloseListener {

    /**
     * Logging setup with level 0 and the class's simple name as tag, used by every Logger.d call
     * here.
     */
    private static final Logger.LogConfig logger3 = new Logger.LogConfig() {

        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return RecommendBooksActivity.class.getSimpleName();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(logger3, "onCreate");
        // The flag is set before super.onCreate, so it is already false while the base class's
        // onCreate runs.
        if (!NetworkUtil.isNetworkConnected()) {
            mHasInternet = false;
        }
        super.onCreate(savedInstanceState);

        // mUrl is read only after super.onCreate has run.
        if ("file:///android_asset/read_no_next_chapter.html".equals(mUrl)) {
            mHeaderLayout.setVisibility(View.VISIBLE);
        } else {
            mHeaderLayout.setVisibility(View.GONE);
        }
        mWebView.setOnCloseHdongListener(this);
    }

    @Override
    protected void onDestroy() {
        Logger.d(logger3, "onDestroy-----");
        super.onDestroy();
    }

    @Override
    public void toBookDetailActivity(String url) {
        Logger.d(logger3, "toBookDetailActivity-----url: " + url);
        Intent intent = new Intent(this, XXSYBookDetailActivity.class);
        intent.putExtra("web_activity_url", url);
        intent.putExtra("use_txt_close", true);
        startActivity(intent);
        ActivityTransition.slideInFromRight(this);
    }

    @Override
    public void close() {
        Logger.d(logger3, "close()");
        final RecommendBooksActivity activity = this;
        // View.post queues the finish and exit transition on the UI thread instead of running them
        // inside the web view's callback.
        mHeaderLayout.post(new Runnable() {

            @Override
            public void run() {
                activity.finish();
                ActivityTransition.exit(activity);
            }
        });

    }

    @Override
    public void goback() {
        Logger.d(logger3, "goback");
        final RecommendBooksActivity activity = this;
        mHeaderLayout.post(new Runnable() {

            @Override
            public void run() {
                activity.onBackPressed();
            }
        });
    }

    /**
     * On a failed load, loading stops, the header is shown, the local asset page is loaded, and
     * pull-to-refresh is turned off. Any throwable here is ignored.
     */
    @Override
    public void onLoadFailed() {
        try {
            if (mWebView != null) {
                mWebView.stopLoading();
                mHeaderLayout.setVisibility(View.VISIBLE);
                mWebView.loadUrl("file:///android_asset/read_no_next_chapter.html");
                if (mSwipeLayout != null)
                    mSwipeLayout.setEnabled(false);
            }
        } catch (Throwable e) {
        }

    }

}
