/*
 * Web-based book detail screen that reloads its page after a QQ authorization returns successfully
 * or when the base class delivers one specific message, and runs a pending collect script when it
 * resumes.
 */
package com.nornenex.online;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.nornenex.account.Logger;
import com.nornenex.account.UrlConstants;
import com.nornenex.app.base.XXSYWebBaseActivity;
import com.nornenex.login.XXSYQQAuthorizeActivity;
import com.nornenex.view.autolayout.XXSYWebView;

/**
 * 图书详情页
 */
public class XXSYBookDetailActivity extends XXSYWebBaseActivity implements XXSYWebView.QqLoginListener {

    /**
     * Tag and level (0) for this activity's log calls.
     */
    private final static Logger.LogConfig logger = new Logger.LogConfig() {

        @Override
        public String tag() {
            return XXSYBookDetailActivity.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    // 加入收藏
    public static boolean pendingCollect = false;

    /**
     * Only this one message id is handled here, by reloading, and true is returned; all other ids
     * go to the base class.
     */
    @Override
    public boolean onHandleMessage(Message msg) {
        switch (msg.what) {
            // 重新加载页面
            case 50331648:
                reload();
                break;
            default:
                return super.onHandleMessage(msg);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 with RESULT_OK reloads the page; other results are ignored.
        if(requestCode == 10 && resultCode == RESULT_OK)
            reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is static and shared by all instances; the first one to resume runs
        // shoucang(true) in the page and clears it.
        if (pendingCollect) {
            mWebView.loadUrl("javascript:shoucang(true)");
            pendingCollect = false;
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug(logger, "onDestroy-----");
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate, which must have created mWebView.
        mWebView.setOnQQLoginListener(this);
    }

    // QQ sign-in asked by the page: the authorize page answers under request code 10 (onActivityResult)
    @Override
    public void onQqWebLogin(String url) {
        XXSYQQAuthorizeActivity.startForResult(this, url);
    }

    @Override
    public void onQqLogin() {
        // Unlike onQqWebLogin, this uses the fixed AUTHORIZE_URL rather than a URL supplied by the
        // page.
        XXSYQQAuthorizeActivity.startForResult(this, UrlConstants.AUTHORIZE_URL);
    }


}
