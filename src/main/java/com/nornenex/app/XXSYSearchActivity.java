/*
 * Hosts a search page in an XXSYWebView inside a pull-to-refresh layout and swaps it for a
 * tappable error panel when a load fails. The web view reports progress, success and failure
 * through callbacks that drive the refresh spinner and the error panel. Keyboard and back requests
 * from the page are posted through sendMsg and handled later in onHandleMessage. The errorShown
 * flag is shared by showWebView and showErrorView, and keyboardRequested is set by one message
 * case and consumed by the keyboard case. initRefreshLayout looks up views by id, so it runs only
 * after super.onCreate.
 */
package com.nornenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.nornenex.account.ActivityTransition;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.R;
import com.nornenex.app.base.XXSYActvityBase;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.view.autolayout.XXSYWebView;

import java.util.Locale;

public class XXSYSearchActivity extends XXSYActvityBase implements View.OnClickListener,
		XXSYWebView.KeyboardListener, XXSYWebView.WebViewCallback, XXSYWebView.CloseListener {
	private static final Logger.LogConfig logger = new Logger.LogConfig() {
		@Override
		public String tag() {
			return XXSYSearchActivity.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};
	private XXSYWebView webView;
	private SwipeRefreshLayout refreshLayout;
	private final int loadErrorResId = android.R.raw.loaderror;
	private final int noDomainResId = android.R.raw.nodomain;
	/**
	 * Message code for a back request from the page, matched in onHandleMessage.
	 */
	private final int goBackMsgWhat = 17825794;
	/**
	 * Loaded once at startup and again whenever a refresh does not simply reload the current page.
	 */
	String homeUrl = UrlConstants.DEFAULT_URL;

	private LinearLayout errorView = null;

	/**
	 * Lets showWebView and showErrorView change visibility only when the state actually differs,
	 * so repeated calls do nothing.
	 */
	private boolean errorShown = false;
	
	/**
	 * Set by the 50462720 message; the next keyboard message is then treated as a hide request,
	 * and the flag is cleared.
	 */
	private boolean keyboardRequested = false;

	@Override
	protected void netError() {
	}

	@Override
	protected View getContentView() {
		return View.inflate(this, R.layout.search_xxsy, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initRefreshLayout();
	}

	private void initRefreshLayout() {
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.search_refresh_layout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Online with a null or blank URL, or a URL containing one of the listed hosts,
				// reloads in place; any other URL is replaced by homeUrl with cache and history
				// cleared. Offline, the spinner is stopped here because no load callback will stop
				// it.
				if ( NetworkUtil.isNetworkConnected()) {
					final XXSYWebView myWebView = XXSYSearchActivity.getWebViewOf(XXSYSearchActivity.this);
					if (myWebView == null) {
						return;
					}
					String url = myWebView.getUrl();
					if (null == url || url.contains(UrlConstants.BLANK_URL)
							|| url.toLowerCase(Locale.US).contains("53kf.com")
							|| url.toLowerCase(Locale.US).contains("alipay") || url.toLowerCase(Locale.US).contains("qq.com")) {
						XXSYSearchActivity.reloadFromActivity(XXSYSearchActivity.this);
					} else {
						XXSYSearchActivity.loadUrlFromActivity(XXSYSearchActivity.this, homeUrl);
					}
				
				} else {
					XXSYSearchActivity.notifyNetworkErrorFromActivity(XXSYSearchActivity.this);
					XXSYSearchActivity.setRefreshingFromActivity(XXSYSearchActivity.this, false);
				}
			}
		});
		webView = new XXSYWebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setFocusable(true);
		webView.requestFocus();
		webView.setIWebView(this);
		webView.setOnStartKeyboardListener(this);
		webView.setOnCloseHdongListener(this);
		loadUrl5(homeUrl);
		refreshLayout.removeView(webView);
		refreshLayout.addView(webView);
		initErrorView();

		refreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
				R.color.holo_orange_light, R.color.holo_red_light);
	}

	private void initErrorView() {
		errorView=(LinearLayout) findViewById(R.id.search_error);
		errorView.setOnClickListener(this);
	}

	/**
	 * Changes the spinner only when the requested state differs from the current one. It is
	 * skipped while finishing or before the layout exists.
	 */
	private void setRefreshing(boolean isRefreshing) {
		if (isFinishing()) {
			return;
		}

		if (refreshLayout == null) {
			return;
		}

		if (isRefreshing && !refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(true);
		} else if (!isRefreshing && refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}
	}
	
	/**
	 * Clears cache, form data and history before loading, so back navigation cannot lead to pages
	 * shown before this load.
	 */
	private void loadUrl5(String url) {
		final XXSYWebView wv = webView;
		if (wv == null) {
			return;
		}
		wv.clearCache(true);
		wv.clearFormData();
		wv.clearHistory();
		wv.loadUrl(url);
	}
	
	/**
	 * Falls back to DEFAULT_URL when no web view exists yet.
	 */
	public String getCurrentUrl(){
		if(webView != null){
			return webView.getUrl();
		}
		return UrlConstants.DEFAULT_URL;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.search_error:
				// Online, a tap on the error panel restores the web view and reloads it; offline,
				// it only shows the toast and the panel stays visible.
				if ( NetworkUtil.isNetworkConnected()) {
					showWebView();
					reloadPage();
				} else {
					showNetworkError();
				}
				break;
			default: break;
		}

	}

	private void showWebView() {
		if (errorShown) {
			webView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
			errorShown = false;
		}
	}

	/**
	 * Reloads the current page if it has a URL; otherwise it does a fresh load of DEFAULT_URL
	 * rather than homeUrl.
	 */
	private void reloadPage() {
		if (webView == null) {
			return;
		}
		if (webView.getUrl() != null) {
			webView.reload();
		} else {
			loadUrl5(UrlConstants.DEFAULT_URL);
		}
	}

	@Override
	public void onLoading(int process) {
		// Called for each progress update; setRefreshing ignores the repeats.
		setRefreshing(true);
	}

	@Override
	public void onLoadSuccess() {
		setRefreshing(false);
	}

	@Override
	public void onLoadFailed() {
		if (isFinishing()) {
			return;
		}

		// The error panel replaces the web view before loading is stopped, and the spinner is
		// turned off last.
		showNetworkError();
		showErrorView();
		webView.stopLoading();
		setRefreshing(false);
	}

	@Override
	public void onLoadEnd() {
	}

	private void showNetworkError() {
		ToastUtil.showToast(R.string.network_error);
	}

	@Override
	public void onBackPressed() {
		// Back first steps through the web history. showWebView hides the error panel if a failed
		// page had left it showing.
		if (webView.canGoBack()) {
			Logger.log(logger,"mWebView  URL: " + webView.getUrl());
			webView.goBack();
			showWebView();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onReceivedTitle(String title) {

	}

	private void showErrorView() {
		if (!errorShown) {
			webView.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
			errorShown = true;
		}
	}

	@Override
	public void toBookDetailActivity(String bookUrl) {
		final Intent it = new Intent(this, XXSYBookDetailActivity.class);
		it.putExtra("web_activity_url", bookUrl);
		it.putExtra("use_txt_close", true);
		startActivity(it);
		ActivityTransition.applyOpenTransition(this);
	}

	@Override
	public void showKeyboard(boolean isShow,String jsInject) {
		// Packs the flag and script into one string, for example "true#javascript:f()", posted
		// under the noDomainResId code.
		sendMsg(noDomainResId, isShow+"#"+jsInject);
	}

	@Override
	public void goback() {
		sendMsg(goBackMsgWhat, null);
	}

	@Override
	public void close() {

	}

	@Override
	public boolean onHandleMessage(Message msg) {
		boolean consumed = false;
		switch (msg.what) {
			case goBackMsgWhat:
				consumed = true;
				onBackPressed();
				break;
			case noDomainResId: {
				consumed = true;
				Logger.log(logger,"onHandleMessage: SHOW_KEYBOARD_MSG");
				try {
					String showKeyboardAndIsOk = (String) msg.obj;
					// Only a first field of exactly "true" means show; anything else hides the
					// keyboard.
					boolean isKeyboardShow = "true".equals(showKeyboardAndIsOk.split("#")[0]);

					// 显示或隐藏输入法
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					Logger.logDebug(logger,"showKeyBoard:" + isKeyboardShow + ";imm.isActive(): " + imm.isActive());
					// A pending suppression turns this request into a hide.
					if (keyboardRequested) {
						keyboardRequested = false;
						isKeyboardShow = false;
					}
					if (isKeyboardShow) {
						if (imm.isActive()) {
							if (webView != null) {
								webView.setFocusable(true);
								webView.requestFocus();
								// A limit of 2 keeps the empty script of "true#" (and any '#' inside it).
								String jsInject = showKeyboardAndIsOk.split("#", 2)[1];
								if (!TextUtils.isEmpty(jsInject)) {
									webView.loadUrl(jsInject);
								}
							}
							// Toggles rather than forces the keyboard, and only while the input
							// method is active.
							imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						}
					} else {
						// 隐藏输入法
						if (webView != null && imm.isActive()) {
							imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
						}
					}
				} catch (Throwable t) {
					// A null payload or a missing '#' ends up here, and the message still counts
					// as consumed.
					t.printStackTrace();
				}
				
				break;
			}

			// suppresses the next keyboard request and reloads the page
			case 50462720:
				consumed = true;
				keyboardRequested = true;
				reloadPage();
				break;

			// Codes not handled here go to the base class.
			default: {
				consumed = super.onHandleMessage(msg);
			}
		}
		return consumed;
	}

	/**
	 * Static helpers that the anonymous refresh listener uses to reach this activity's private
	 * members.
	 */
	static XXSYWebView getWebViewOf(XXSYSearchActivity activity) {
		return activity.webView;
	}

	static void loadUrlFromActivity(XXSYSearchActivity activity, String url) {
		activity.loadUrl5(url);
	}

	static void setRefreshingFromActivity(XXSYSearchActivity activity, boolean isRefreshing) {
		activity.setRefreshing(isRefreshing);
	}

	static void reloadFromActivity(XXSYSearchActivity activity) {
		activity.reloadPage();
	}

	static void notifyNetworkErrorFromActivity(XXSYSearchActivity activity) {
		activity.showNetworkError();
	}
}
