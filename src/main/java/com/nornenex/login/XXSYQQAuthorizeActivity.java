/*
 * Shows a web page for QQ sign-in and returns the account result to the caller. startForResult
 * puts the URL and a title in the intent. onCreate shows that title and registers for the web
 * view's authorize callback. onAuthorize packs the user id, open id, session code and login method
 * into a RESULT_OK intent, then closes the page.
 */
package com.nornenex.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nornenex.account.UrlConstants;
import com.nornenex.account.Logger;
import com.nornenex.account.ActivityTransition;
import com.nornenex.app.base.XXSYWebBaseActivity;
import com.nornenex.view.autolayout.XXSYWebView;

public class XXSYQQAuthorizeActivity extends XXSYWebBaseActivity implements
		XXSYWebView.AuthorListener {

	private static final Logger.LogConfig qqAuthorizeLogger = new Logger.LogConfig() {

		@Override
		public String tag() {
			return XXSYQQAuthorizeActivity.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}

	};

	/**
	 * Opens the authorize page at url (UrlConstants.AUTHORIZE_URL when the page asks for the app's
	 * own QQ sign-in) over a web page, which reads the result under request code 10.
	 */
	public static void startForResult(Activity caller, String url) {
		Intent intent = new Intent(caller, XXSYQQAuthorizeActivity.class);
		intent.putExtra("web_activity_url", url);
		intent.putExtra("bookName", "QQ登录");
		caller.startActivityForResult(intent, 10);
		ActivityTransition.enterPage(caller);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The swipe layout is disabled only for the authorize URL; other URLs keep it enabled.
		if (UrlConstants.AUTHORIZE_URL.equals(mUrl)) {
			mSwipeLayout.setEnabled(false);
		}

		mWebView.setOnThirdPartyAuthourListener(this);

		String bookName = getIntent().getStringExtra("bookName");
		mTitleTextView.setText(bookName);
	}

	@Override
	public void onAuthorize(String userId, String openId, String sessionCode,
			int loginMethod) {
		Logger.info(qqAuthorizeLogger, "authourize: userid:" + userId
				+ ";openid:" + openId);
		Intent intent = new Intent();
		intent.putExtra("userid", userId);
		intent.putExtra("openid", openId);
		intent.putExtra("loginmethod", loginMethod);
		intent.putExtra("sessionCode", sessionCode);
		setResult(RESULT_OK, intent);
		finish();
		ActivityTransition.exitPage(this);

	}

	@Override
	public void onBackPressed() {
		// Back closes without setResult, so the caller receives the default canceled result with
		// no data.
		finish();
		ActivityTransition.exitPage(this);
	}

}
