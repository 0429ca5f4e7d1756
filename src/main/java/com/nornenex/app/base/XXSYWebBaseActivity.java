/*
 * Hosts a full-screen web page inside a pull-to-refresh layout and adds page-driven WeChat login.
 * onCreate builds the web view and chrome client, loads the URL from the intent, and registers a
 * receiver for the authorization code. The web view reports progress, failure and titles through
 * the callback methods here, and these drive the refresh spinner, the error layout and the header
 * title. A WeChat login starts in wxLogin, returns as a broadcast, and is checked with the server
 * by WxAuthReceiver. On success, AUTHORIZE_RSP goes through the message handler, which reloads the
 * page.
 */
package com.nornenex.app.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.filemanager.jni.Security;
import com.nornenex.theme.SkinLoader;
import com.nornenex.view.autolayout.XXSYWebView;
import com.nornenex.wxapi.WXEntryActivity;

import java.util.Locale;

public class XXSYWebBaseActivity extends XXSYActvityBase implements
		SwipeRefreshLayout.OnRefreshListener, XXSYWebView.WebViewCallback,
		XXSYWebView.RefreshEnableListener, XXSYWebView.WxLoginListener {
	private final static Logger.LogConfig logger = new Logger.LogConfig() {

		@Override
		public String tag() {
			return XXSYWebBaseActivity.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}

	};

	// 需要授权回调
	private final int MSG_BASE = android.R.layout.activity_list_item;
	/**
	 * Posted by WxAuthReceiver through sendMsg once the server accepts the code, and consumed in
	 * onHandleMessage.
	 */
	private final int AUTHORIZE_RSP = MSG_BASE + 1;

	/* 选择文件回调 */
	private static final int FILE_SELECT_CODE = 0;
	/**
	 * Only one of these two callbacks is filled, depending on which chooser hook the WebView
	 * calls; onActivityResult picks one by SDK level.
	 */
	private ValueCallback<Uri> mUploadMessage;// 表单的数据信息
	private ValueCallback<Uri[]> mUploadCallbackAboveL;// 5.0以上

	protected XXSYWebView mWebView;
	protected SwipeRefreshLayout mSwipeLayout;
	protected TextView mTitleTextView;
	protected String mUrl = "";
	private LinearLayout mErrorView = null;
	protected LinearLayout mHintLayout = null;
	protected TextView mHintTextView = null;
	protected RelativeLayout mHeaderLayout = null;// 标题部分布局

	private WxAuthReceiver mBroadCastReceiver;
	protected DatabaseHelper mDataBaseHelper;

	/**
	 * Read once in onCreate; when false, a bundled asset page is loaded instead of the intent URL
	 * and pull-to-refresh is turned off.
	 */
	protected boolean mHasInternet = true;// 有无可用网络

	/**
	 * Lets showErrorView and hideErrorView change visibility only on a real state change, so
	 * repeated failures or retries don't toggle views twice.
	 */
	private boolean isErrorViewShowing = false;

	/**
	 * Taken from the "web_is_set_title" extra, default true; when false, page titles never
	 * overwrite the header text.
	 */
	private boolean isSetReceivedTitle = true;

	@Override
	protected View getContentView() {
		return View.inflate(this, R.layout.web_layout, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before any loadUrl call, because loadUrl silently returns while
		// mWebView is still null.
		mDataBaseHelper = AppManager.getWeakHandler();
		initView();
		setJSInterface();

		Intent intent = getIntent();
		isSetReceivedTitle = intent.getBooleanExtra("web_is_set_title", true);
		// If the extra is missing, mUrl becomes null and the online branch loads nothing.
		mUrl = intent.getStringExtra("web_activity_url");

		if (mHasInternet) {
			if (mUrl != null && mUrl.length() >= 0) {
				loadUrl(mUrl);
			}
		} else {
			mUrl = "file:///android_asset/read_no_next_chapter.html";
			loadUrl(mUrl);
			if (mSwipeLayout != null) {
				mSwipeLayout.setEnabled(false);
			}
		}

		// 微信登录接收广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.nornenex.wx_authorize_code");
		mBroadCastReceiver = new WxAuthReceiver();
		// Not exported, so only this app's own broadcast brings the code (from API 33).
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mBroadCastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadCastReceiver, filter);
		}
	}

	@Override
	public boolean onHandleMessage(Message msg) {
		switch (msg.what) {
		case AUTHORIZE_RSP:
			Logger.log(logger, "AUTHORIZE_RSP");
			// wxLoginType is the type argument last passed to wxLogin; only type 1 reloads the
			// page after a successful authorization.
			if (WXEntryActivity.wxLoginType == 1) {
				reload();
			}
			break;
		default:
			return super.onHandleMessage(msg);
		}
		return true;
	}

	protected void setTitle(String title) {
		// Empty, null and "unknown" titles are ignored, so the header keeps its previous text.
		if (title != null && title.length() > 0 && !"unknown".equals(title)) {
			if (null != mTitleTextView) {
				mTitleTextView.setText(title);
			}
		}
	}

	protected void setUrl(String url) {
		if (url != null && url.length() > 0) {
			loadUrl(url);
		}
	}

	/**
	 * The web view is created in code rather than inflated and is placed inside the swipe layout,
	 * so the layout's pull gesture wraps it. The chrome client and listeners are attached before
	 * the view is used, and the error view is wired last.
	 */
	@SuppressWarnings("deprecation")
	private void initView() {

		Intent intent = getIntent();
		// The text close button is shown and clickable only when the launching intent sets
		// "use_txt_close".
		boolean use_txt_close = intent.getBooleanExtra("use_txt_close", false);
		if (use_txt_close) {
			findViewById(R.id.close).setVisibility(View.VISIBLE);
			findViewById(R.id.close).setOnClickListener(this);
			findViewById(R.id.close_txt).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.back_img).setOnClickListener(this);
		mHeaderLayout = (RelativeLayout) findViewById(R.id.head);
		mHintLayout = (LinearLayout) findViewById(R.id.hint_layout);
		mHintTextView = (TextView) findViewById(R.id.hint_text);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(R.color.holo_blue_bright,
				R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);

		mWebView = new XXSYWebView(mContext);
		mWebView.setIWebView(this);
		mSwipeLayout.removeView(mWebView);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(layoutParams);
		WebChromeClient client = new WebChromeClient() {

			// Any progress below 100 keeps the spinner on through onLoading, and 100 turns it off
			// through onLoadSuccess.
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress >= 100) {
					if (mWebView != null) {
						onLoadSuccess();
					}
				} else {
					if (mWebView != null) {
						onLoading(newProgress);
					}
				}
			}

			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (mWebView != null) {
					setReceivedTitle(title);
				}
			}

			// Legacy file chooser callbacks
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(
						Intent.createChooser(i, "File Chooser"),
						FILE_SELECT_CODE);
			}

			public void openFileChooser(ValueCallback uploadMsg,
					String acceptType) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(
						Intent.createChooser(i, "File Browser"),
						FILE_SELECT_CODE);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "File chooser"),
						FILE_SELECT_CODE);
			}

			// For Android 5.0+
			public boolean onShowFileChooser(WebView webView,
					ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				// Returning true tells the WebView that the result will come later through
				// filePathCallback, which onActivityResult delivers.
				mUploadCallbackAboveL = filePathCallback;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(
						Intent.createChooser(i, "File Browser"),
						FILE_SELECT_CODE);
				return true;
			}

		};
		mWebView.setWebChromeClient(client);
		mSwipeLayout.addView(mWebView);
		mWebView.setOnRefreshEnableListener(this);
		mWebView.setOnWXLoginListener(this);
		mWebView.setSwipeRefreshLayout(mSwipeLayout);
		mTitleTextView = (TextView) findViewById(R.id.web_title);
		initErrorView();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On success, one picked URI is passed on; for SDK 21 and up it is wrapped in a
		// one-element array, as the newer callback expects.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case FILE_SELECT_CODE:
				if (Build.VERSION.SDK_INT >= 21) {
					Uri[] results = new Uri[] { data.getData() };
					mUploadCallbackAboveL.onReceiveValue(results);
				} else {
					Uri mCapturedImageURI = data.getData();
					mUploadMessage.onReceiveValue(mCapturedImageURI);
				}
				break;
			}
			break;
		default:
			// A cancelled chooser still answers the page, or its file input stops responding.
			if (requestCode == FILE_SELECT_CODE) {
				if (Build.VERSION.SDK_INT >= 21 && mUploadCallbackAboveL != null) {
					mUploadCallbackAboveL.onReceiveValue(null);
				} else if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
				}
			}
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void updateSkin(boolean changeStatus) {
		// With changeStatus true, the header colour comes from the "header_bg" colour resource in
		// the skin package; otherwise it is plain white. A failed lookup is caught and printed,
		// leaving the header unchanged.
		try {
			if (null == mHeaderLayout) {
				return;
			}
			if (changeStatus) {
				SkinLoader loader = SkinLoader
						.getInstance(getApplicationContext());
				Resources res = loader.resources;
				int id = -1;
				id = res.getIdentifier("header_bg", "color",
						loader.packageName);
				// From API 23 the theme-aware getColor overload is used; older levels fall back to
				// the deprecated one-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mHeaderLayout
							.setBackgroundColor(res.getColor(id, getTheme()));
				} else {
					mHeaderLayout.setBackgroundColor(res.getColor(id));
				}
			} else {
				mHeaderLayout.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.log(logger, "onResume");
	}

	@Override
	protected void onPause() {
		Logger.log(logger, "onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Destroys the web view and unregisters the receiver added in onCreate before the
		// superclass teardown.
		Logger.log(logger, "onDestory");
		if (mWebView != null) {
			mWebView.destroy();
		}
		if (mBroadCastReceiver != null) {
			unregisterReceiver(mBroadCastReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.close:
			finish();
			ActivityTransition.exit(this);
			break;
		case R.id.back_img:
			onBackPressed();
			break;
		// Retrying from the error layout happens only with a network; otherwise a toast appears
		// and the error layout stays visible.
		case R.id.online_error_layout:
			if (NetworkUtil.isNetworkAvailable()) {
				hideErrorView();
				reload();
			} else {
				showNetErrorToast();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		Logger.log(logger, "onBackPressed");
		// Back is handled in priority order: stop an in-flight load, then step back in page
		// history, and only then close the activity.
		if (mWebView != null && isRefreshing()) {
			setRefresh(false);
			mWebView.stopLoading();
			mWebView.cancelLoadTimer();
		} else if (mWebView != null && mWebView.canGoBack()) {
			Logger.log(logger, "url:" + mWebView.getUrl());
			mWebView.goBack();
			hideErrorView();
		} else {
			finish();
			ActivityTransition.exit(this);
		}
	}

	/*
	 * 加载url
	 */
	private void loadUrl(String url) {
		try {
			if (mWebView == null) {
				return;
			}
			mWebView.clearCache(true);
			mWebView.clearFormData();
			mWebView.clearHistory();
			mWebView.loadUrl(url);
		} catch (Exception e) {

		} catch (Error e) {

		}
	}

	/**
	 * reload web
	 */
	protected void reload() {
		try {
			if (mWebView == null) {
				return;
			}
			if (mWebView.getUrl() != null) {
				mWebView.reload();
			} else {
				loadUrl(mUrl);
			}
		} catch (Throwable e) {

		}
	}

	/**
	 * Once finish has been called, the helpers below skip UI work by checking this.
	 */
	private boolean isLegalActivity() {
		return !isFinishing();
	}

	private boolean isRefreshing() {
		try {
			if (mSwipeLayout == null) {
				return false;
			}
			return mSwipeLayout.isRefreshing();
		} catch (Exception e) {

		} catch (Error e) {

		}
		return false;
	}

	/**
	 * Calls setRefreshing only when the requested state differs from the current one, so repeated
	 * progress callbacks don't restart the spinner.
	 */
	private void setRefresh(boolean refreshing) {
		try {
			if (!isLegalActivity()) {
				return;
			}
			if (mSwipeLayout == null) {
				return;
			}
			if (refreshing) {
				if (!mSwipeLayout.isRefreshing()) {
					mSwipeLayout.setRefreshing(true);
				}
			} else {
				if (mSwipeLayout.isRefreshing()) {
					mSwipeLayout.setRefreshing(false);
				}
			}
		} catch (Exception e) {

		} catch (Error e) {

		}
	}

	/*
	 * 初始化错误提示界面
	 */
	private void initErrorView() {
		mErrorView = (LinearLayout) findViewById(R.id.online_error_layout);
		mErrorView.setOnClickListener(this);
	}

	/*
	 * 显示错误提示界面
	 */
	private void showErrorView() {
		try {
			if (!isLegalActivity()) {
				return;
			}
			if (!isErrorViewShowing) {
				mWebView.setVisibility(View.GONE);
				mErrorView.setVisibility(View.VISIBLE);
				isErrorViewShowing = true;
			}
		} catch (Exception e) {

		} catch (Error e) {

		}
	}

	/*
	 * 隐藏错误提示界面
	 */
	private void hideErrorView() {
		try {
			if (!isLegalActivity()) {
				return;
			}
			if (isErrorViewShowing) {
				mWebView.setVisibility(View.VISIBLE);
				mErrorView.setVisibility(View.GONE);
				isErrorViewShowing = false;
			}
		} catch (Exception e) {

		} catch (Error e) {

		}
	}

	/*
	 * 显示连接错误
	 */
	private void showNetErrorToast() {
		try {
			if (!isLegalActivity()) {
				return;
			}
			ToastUtil.show(R.string.network_error);
		} catch (Exception e) {

		} catch (Error e) {

		}
	}

	@Override
	public void onLoading(int progress) {
		setRefresh(true);
	}

	@Override
	public void onLoadSuccess() {
		setRefresh(false);
	}

	/**
	 * A failed load shows a toast, replaces the page with the error layout and stops any remaining
	 * loading.
	 */
	@Override
	public void onLoadFailed() {
		Logger.log(logger, "onLoadFailed");
		showNetErrorToast();
		showErrorView();
		stopLoad();
	}

	protected void stopLoad() {
		try {
			if (mWebView != null) {
				mWebView.stopLoading();
			}
		} catch (Throwable e) {

		}
	}

	@Override
	public void onLoadEnd() {
		setRefresh(false);
	}

	/**
	 * A title is applied only if titles are enabled and the text is non-empty; exceptions are
	 * printed, not thrown.
	 */
	@Override
	public void onReceivedTitle(String title) {
		try {
			if (isSetReceivedTitle && mTitleTextView != null && title != null
					&& title.length() > 0) {
				mTitleTextView.setText(title);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes titles from the chrome client through the same checks as the web view's own callback.
	 */
	public void setReceivedTitle(String title) {
		onReceivedTitle(title);
	}

	/**
	 * Called by the web view to turn the pull gesture on or off.
	 */
	@Override
	public void setRefreshEnable(boolean enable) {
		if (mSwipeLayout != null) {
			mSwipeLayout.setEnabled(enable);
		}
	}

	/**
	 * With a network, most pages restart from mUrl through loadUrl, which also clears history. For
	 * example, a current URL containing "alipay" is reloaded in place instead. Without a network,
	 * a toast appears and the spinner started by the pull gesture is stopped.
	 */
	@Override
	public void onRefresh() {
		if (NetworkUtil.isNetworkAvailable()) {
			if (mWebView == null) {
				return;
			}
			// These pages are reloaded in place; others restart from mUrl
			String url = mWebView.getUrl();
			if (url != null) {
				// NO_REFRESH_HOST is matched case-sensitively, while the other three checks use
				// the lower-cased URL with Locale.US so the match doesn't depend on the device
				// language.
				if (url.contains(UrlConstants.NO_REFRESH_HOST)
						|| url.toLowerCase(Locale.US).contains("53kf.com")
						|| url.toLowerCase(Locale.US).contains("alipay")
						|| url.toLowerCase(Locale.US).contains("qq.com")) {
					reload();
				} else {
					loadUrl(mUrl);
				}
			} else {
				reload();
			}
		} else {
			showNetErrorToast();
			setRefresh(false);
		}
	}

	/**
	 * If the WeChat app is missing, only a toast appears. Otherwise the pending flag, type and
	 * origin are stored in static fields of WXEntryActivity, and an auth request with fixed scope
	 * and state is sent. onHandleMessage later reads the type to decide whether to reload.
	 */
	@Override
	public void wxLogin(String from, int type) {
		Logger.log(logger, "wxLogin");
		try {
			IWXAPI api = WXAPIFactory.createWXAPI(this,
					Security.getAppId("weixin"));
			if (!api.isWXAppInstalled()) {
				ToastUtil.show("\u60a8\u6ca1\u6709\u5b89\u88c5\u5fae\u4fe1\u5ba2\u6237\u7aef");
			} else {
				WXEntryActivity.wxLoginPending = 1;
				WXEntryActivity.wxLoginType = type;
				WXEntryActivity.wxLoginFrom = from;
				ToastUtil.show("\u542f\u52a8\u4e2d\uff0c\u8bf7\u7a0d\u540e...");
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "xxsy-wx-login";
				api.sendReq(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the code from the "code" extra and sends it to the server with WebWrapper.wxAuthorize.
	 * An empty code shows a failure toast and makes no server call.
	 */
	private class WxAuthReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.nornenex.wx_authorize_code".equals(intent.getAction())) {
				Logger.log(logger,
						"MyBroadCastRecever: WX_AUTHORIZE_SUCCESS_BROCASTRECEIVER");
				if (intent == null) {
					ToastUtil.show("\u6388\u6743\u5931\u8d25");
					Logger.error(logger, "wx intent is null");
					return;
				}
				String code = intent.getStringExtra("code");
				if (TextUtils.isEmpty(code)) {
					ToastUtil.show("\u6388\u6743\u5931\u8d25");
					Logger.error(logger, "wx code is null");
				} else {
					WebWrapper.WXAuthorizeReq authorizeReq = new WebWrapper.WXAuthorizeReq(code);
					WebWrapper.wxAuthorize(authorizeReq,
							new WebWrapper.WXAuthorizeCb() {

								@Override
								public void onWXAuthorize(int errCode,
										WebWrapper.WXAuthorizeRsp rsp) {
									// Success requires both a zero transport error and a zero Code
									// in the response; anything else, including a null response,
									// counts as failure.
									if (errCode == 0
											&& rsp != null && rsp.Code == 0) {
										sendMsg(AUTHORIZE_RSP, null);
									} else {
										// The failure toast is posted to the UI thread, while
										// success goes through sendMsg to the activity's handler.
										XXSYWebBaseActivity.this
												.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														try {
															ToastUtil
																	.show("\u6388\u6743\u5931\u8d25");
															Logger.error(
																	logger,
																	"rsp is null");
														} catch (Throwable e) {
														}
													}
												});
									}
								}
							});
				}

			}
		}

	}

	/**
	 * Empty here; called in onCreate after initView, so an override can already use mWebView.
	 */
	protected void setJSInterface() {
	}

	/**
	 * Empty in this class; it does nothing unless a subclass overrides it.
	 */
	@Override
	public void toBookDetailActivity(String aBookDetail) {

	}
}
