/*
 * Shows a web login page and, once the embedded web view reports a login carrying both user JSON
 * and a session code, parses the user with Gson and hands it back to the caller as the activity
 * result, along with the session code under "cookie" and the close flag. onCreate registers the
 * activity as the web view's login listener and titles it with the optional "bookName" extra.
 */
package com.nornenex.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornenex.app.base.XXSYWebBaseActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.account.Logger;
import com.nornenex.account.ActivityTransition;
import com.nornenex.view.autolayout.XXSYWebView;

import java.lang.reflect.Type;

/**
 * 网页登录绑定界面，登录成功后把用户信息返回给调用方
 */
public class XXSYWebBindingActivity extends XXSYWebBaseActivity implements XXSYWebView.WebLoginListener {

    private static final Logger.LogConfig logConfig = new Logger.LogConfig() {
        @Override
        public String tag() {
            return XXSYWebBindingActivity.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private Entity.User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView.setOnWebLoginSuccess(this);
        String bookName = getIntent().getStringExtra("bookName");
        if (bookName != null) mTitleTextView.setText(bookName);
    }

    @Override
    public void onWebLogin(final String userJson, final String sessionCode, final int isClose) {
        // The session code is masked as *** when non-empty, and an empty one logs as an empty
        // string.
        Logger.info(logConfig, "userJson:" + userJson + ";sessionCode:" + (TextUtils.isEmpty(sessionCode) ? "" : "***") + ";isClose" + isClose);
        if (!TextUtils.isEmpty(userJson) && !TextUtils.isEmpty(sessionCode)) {
            // post queues the parsing and result delivery onto the UI thread through the title
            // view's message queue.
            mTitleTextView.post(new Runnable() {
                public void run() {
                    user = new Entity.User();
                    Type type = new TypeToken<Entity.User>() {
                    }.getType();
                    user = new Gson().fromJson(userJson, type);
                    Intent intent = new Intent();
                    intent.putExtra("user", user);
                    intent.putExtra("cookie", sessionCode);
                    intent.putExtra("isClose", isClose);
                    // 0xFFFFFFFF is -1 as an int. The result is set even when isClose is not 1, so
                    // it is still returned whenever the activity finishes later.
                    setResult(0xFFFFFFFF, intent);
                    if (isClose == 1) {
                        finish();
                        ActivityTransition.finishWithTransition(XXSYWebBindingActivity.this);
                    }
                }
            });
        } else {
            Logger.warn(logConfig, "webLoginSuccess: userJSon or sesstionCode is null");
        }
    }

}
