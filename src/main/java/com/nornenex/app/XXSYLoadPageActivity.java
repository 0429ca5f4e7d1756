/*
 * Hosts one XXSYWebView inside a pull-to-refresh layout, loads the URL and title passed in the
 * serialized "web" extra, and acts as that view's callback for load state, titles and actions the
 * page requests. A swipe refresh, a tap on the error panel, message 0x03000000, an OK result from
 * the QQ authorize page and a successful WeChat code exchange all lead to reloadPage. Phone-call
 * and SMS requests store their target in fields first, so the permission callback can finish the
 * action once the user grants access. WeChat sign-in goes to the SDK; the code comes back as a
 * broadcast that the inner receiver exchanges with the server, posting MSG_WX_AUTHORIZE on
 * success.
 */
package com.nornenex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.base.XXSYActvityBase;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.filemanager.jni.Security;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.theme.SkinLoader;
import com.nornenex.theme.SkinStorage;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.PermissionUtils;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.UrlConstants;
import com.nornenex.login.XXSYQQAuthorizeActivity;
import com.nornenex.view.autolayout.XXSYWebView;
import com.nornenex.wxapi.WXEntryActivity;

public class XXSYLoadPageActivity extends XXSYActvityBase implements SwipeRefreshLayout.OnRefreshListener,
			XXSYWebView.WebViewCallback, 
			XXSYWebView.FindPasswordListener, 
			XXSYWebView.RegisterSuccessListener,
			XXSYWebView.PhoneServiceListener,
			XXSYWebView.OneKeyRegisterListener, 
			XXSYWebView.NickNameListener, 
			XXSYWebView.WxLoginListener,
			XXSYWebView.QqLoginListener {
	private static final Logger.LogConfig LOGGER = new Logger.LogConfig() {
		@Override
		public String tag() {
			return XXSYLoadPageActivity.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};
	private SwipeRefreshLayout refreshLayout;
	private final int MODE_DEFAULT = 0;
	private final int MODE_ALT = 1;
	private XXSYWebView webView;
	private LinearLayout errorLayout;
	private RelativeLayout headLayout;
	private Entity.WebViewParams webParams;
	private ImageView backImg;
	private TextView titleView;
	WxAuthorizeReceiver wxReceiver;
	private TextView closeView;
	/**
	 * MSG_WX_AUTHORIZE is built from this base: 0x01180000 + 0x01 = 0x01180001, which differs from
	 * the 0x03000000 case in onHandleMessage.
	 */
	private final int MSG_WX_BASE = 0x01180000;
	// posted once the server accepted the WeChat authorization code
	private final int MSG_WX_AUTHORIZE = MSG_WX_BASE + 0x01;

	static Logger.LogConfig getLogger() {
		return LOGGER;
	}

	/**
	 * Inner receiver bound to the enclosing activity; it is registered in onCreate and
	 * unregistered in onDestroy, so it only acts while the activity exists.
	 */
	private class WxAuthorizeReceiver extends BroadcastReceiver {
		final XXSYLoadPageActivity activity;

		private WxAuthorizeReceiver() {
			activity = XXSYLoadPageActivity.this;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only the WeChat code action is acted on; any other action returns without effect.
			if ("com.nornenex.wx_authorize_code".equals(action)) {
				Logger.debug(LOGGER, "MyBroadCastRecever: WX_AUTHORIZE_SUCCESS_BROCASTRECEIVER");
				if (intent == null) {
					ToastUtil.show("授权失败");
					Logger.error(LOGGER, "wx intent is null");
					return;
				}
				final String code = intent.getStringExtra("code");
				if (TextUtils.isEmpty(code)) {
					ToastUtil.show("授权失败");
					Logger.error(LOGGER, "wx code is null");
					return;
				}
				// Success needs all three of errorCode 0, a non-null response and rsp.Code 0; it
				// goes through sendMsg so onHandleMessage handles it. The failure toast is posted
				// with runOnUiThread, so it shows on the main thread whichever thread runs this
				// callback.
				WebWrapper.wxAuthorize(new WebWrapper.WXAuthorizeReq(code), new WebWrapper.WXAuthorizeCb() {
					@Override
					public void onWXAuthorize(int errorCode, WebWrapper.WXAuthorizeRsp rsp) {
						if (0 == errorCode && null != rsp && rsp.Code == 0) {
							activity.sendMsg(MSG_WX_AUTHORIZE, null);
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										ToastUtil.show("授权失败");
										Logger.error(LOGGER, "rsp is null");
									} catch (Throwable e) {

									}
								}
							});
						}
					}
				});

				return;
			}
		}
	}

	@Override
	protected View getContentView() {
		return View.inflate(this, R.layout.load_url, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		IntentFilter i = new IntentFilter();
		i.addAction("com.nornenex.wx_authorize_code");
		wxReceiver = new WxAuthorizeReceiver();
		// Not exported, so only this app's own broadcast brings the code (from API 33).
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(wxReceiver, i, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(wxReceiver, i);
		}
		// Runs after initViews because updateSkin returns at once while headLayout is still null.
		updateSkin(SkinStorage.getInstance(getApplicationContext()).isSkinEnabled());
		loadWebParams();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void updateSkin(boolean enable) {
		try {
			if (headLayout == null)
				return;
			if (enable) {
				SkinLoader skinLoader = SkinLoader.getInstance(getApplicationContext());
				Resources resources = skinLoader.resources;
				String packName = skinLoader.packageName;
				if (resources != null) {
					// getIdentifier gives 0 when the skin package has no such color; getColor then
					// throws Resources.NotFoundException, which the catch below prints, leaving
					// the header color as it was.
					int headBgID = resources.getIdentifier("header_bg", "color", packName);

					if (Build.VERSION.SDK_INT >= 23) {
						headLayout.setBackgroundColor(resources.getColor(headBgID, getTheme()));
					} else {
						headLayout.setBackgroundColor(resources.getColor(headBgID));
					}
				}
			} else {
				headLayout.setBackgroundColor(Color.parseColor("#4FC2F1"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		Logger.debug(LOGGER, "onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Logger.debug(LOGGER, "onDestory---------------->web view: " + webView);

		// The web view is destroyed before the receiver is removed and before super.onDestroy
		// runs.
		if (webView != null)
			webView.destroy();
		if (wxReceiver != null)
			unregisterReceiver(wxReceiver);

		super.onDestroy();
	}

	private void initViews() {
		closeView = (TextView) findViewById(R.id.close);
		headLayout = (RelativeLayout) findViewById(R.id.bookdetail_head);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		titleView = (TextView) findViewById(R.id.title);
		errorLayout = (LinearLayout) findViewById(R.id.online_error_layout);
		backImg = (ImageView) findViewById(R.id.back_img);
		refreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
				R.color.holo_green_light,
				R.color.holo_orange_light,
				R.color.holo_red_light);
		// The web view is created in code rather than inflated; it is added as the refresh
		// layout's child filling it, and every listener setter below registers this activity.
		webView = new XXSYWebView(mContext);
		if (refreshLayout.getChildCount() > 0) {
			refreshLayout.removeView(webView);
		}
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(lp);
		refreshLayout.addView(webView);
		webView.setIWebView(this);
		refreshLayout.setOnRefreshListener(this);
		backImg.setOnClickListener(this);
		errorLayout.setOnClickListener(this);
		webView.setOnFindPWSuccessListener(this);
		webView.setOnRegisterSuccessListener(this);
		webView.setmOnPhoneServiceListener(this);
		webView.setOnOneKeyRegisterListener(this);
		webView.setOnModifyNickNameListener(this);
		webView.setOnWXLoginListener(this);
		webView.setOnQQLoginListener(this);
		closeView.setOnClickListener(this);
	}

	private void loadWebParams() {
		// Without the extra nothing is loaded, the layout's title stays, and webParams stays null.
		webParams = (Entity.WebViewParams) getIntent().getSerializableExtra("web");
		if (webParams != null) {
			titleView.setText(webParams.title);
			loadUrl4(webParams.url);
		}
	}

	/**
	 * Each load first drops the cache (true also removes disk files), form data and back history.
	 */
	private void loadUrl4(String url) {
		if (webView == null)
			return;
		webView.clearCache(true);
		webView.clearFormData();
		webView.clearHistory();
		webView.loadUrl(url);
	}

	/**
	 * Offline: the spinner stops, the error panel shows and nothing loads. Online: the panel hides
	 * and the spinner starts; a null getUrl means no page is loaded yet, so the original URL is
	 * loaded again, otherwise the current page reloads. Any throw inside is caught and printed.
	 */
	private void reloadPage() {
		if (!NetworkUtil.isNetworkAvailable()) {
			refreshLayout.setRefreshing(false);
			errorLayout.setVisibility(View.VISIBLE);
			return;
		}
		if (webView == null)
			return;
		errorLayout.setVisibility(View.GONE);
		refreshLayout.setRefreshing(true);
		try {
			if (!(webView.getUrl() != null)) {
				loadUrl4(webParams.url);
			} else {
				webView.reload();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the message id is handled here; unknown ids go to the superclass, whose
	 * result is returned.
	 */
	@Override
	public boolean onHandleMessage(Message message) {
		boolean rt = true;
		switch (message.what) {
		case 0x03000000: {
			Logger.debug(LOGGER, "onHandleMessage:MSG_BASE_BROADCAST_LOGIN");
			reloadPage();
		}
			break;
		case MSG_WX_AUTHORIZE:
			Logger.debug(LOGGER, "AUTHORIZE_RSP");
			// wxLoginType holds the mode last passed to wxLogin; only mode 1 reloads the page,
			// other modes just log.
			if (WXEntryActivity.wxLoginType == 1) {
				reloadPage();
			}
			break;
		default:
			rt = super.onHandleMessage(message);
			break;
		}
		return rt;
	}

	/**
	 * The progress value is not read; any progress turns the spinner on until onLoadSuccess,
	 * onLoadEnd or a back press stops it.
	 */
	@Override
	public void onLoading(int progress) {
		refreshLayout.setRefreshing(true);
	}

	@Override
	public void onLoadSuccess() {
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onLoadFailed() {
		try {
			// mContext is cast to Activity; when it is null or finishing, the error panel is left
			// alone.
			if (mContext == null || ((Activity) mContext).isFinishing())
				return;
			errorLayout.setVisibility(View.VISIBLE);
			if (webView != null) {
				webView.stopLoading();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoadEnd() {
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void toBookDetailActivity(String urlParams) {
		Intent intent = new Intent(mContext, XXSYBookDetailActivity.class);
		intent.putExtra("web_activity_url", urlParams);
		intent.putExtra("use_txt_close", true);
		mContext.startActivity(intent);
		// The cast assumes mContext is this activity; otherwise a ClassCastException is thrown
		// after the detail page has started.
		ActivityTransition.slideIn((XXSYLoadPageActivity) mContext);
	}

	@Override
	public void onRefresh() {
		reloadPage();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_img:
			Logger.debug(LOGGER, "back.");
			onBackPressed();
			break;
		case R.id.online_error_layout:
			reloadPage();
			break;
		case R.id.close:
			finish();
			ActivityTransition.slideOut(this);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or a cancelled result, only reaches super.
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			reloadPage();
		}
	}

	@Override
	public void onBackPressed() {
		// A back press while loading stops the spinner and the load timer without navigating; a
		// second press then goes back or closes.
		if (refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
			webView.cancelLoadTimer();
			return;
		}
		// Steps back in web history and hides the error panel; with no history left, the activity
		// closes with the slide-out transition.
		if (webView.canGoBack()) {
			webView.goBack();
			errorLayout.setVisibility(View.GONE);
		} else {
			finish();
			ActivityTransition.slideOut(this);
		}
	}

	@Override
	public void onFindPasswordSuccess() {
		Logger.debug(LOGGER, "findPWSuccess()");
		ToastUtil.show("密码重置成功，请重新登录");
		final Activity activity = this;
		// post queues the back press on the main thread to run after this callback returns.
		webView.post(new Runnable() {

			@Override
			public void run() {
				activity.onBackPressed();
			}
		});
	}

	@Override
	public void onRegisterSuccess() {
		Logger.debug(LOGGER, "registerSuccess()");
		final Activity activity = this;
		webView.post(new Runnable() {

			@Override
			public void run() {
				activity.onBackPressed();
			}
		});
	}

	@Override
	public void onReceivedTitle(String title) {
		try {
			// Null or empty titles keep the title taken from the extra.
			if (title != null && title.length() > 0 && titleView != null) {
				titleView.setText(title);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void doSendSms(String number, String body) {
		Logger.debug(LOGGER, "smsOneKeyRegister: number:" + number + "; body:" + body);
		try {
			// The receiver is registered before sending; the fallback path unregisters it again.
			AppReceiver.register();
			SmsManager manager = SmsManager.getDefault();
			Intent sentIntent = new Intent("action.xxsy.sms.send");
			// From Android 12 a PendingIntent must say whether it is mutable; the result code needs no change to it.
			PendingIntent sentPI = PendingIntent.getBroadcast(AppManager.getContext(), 0, sentIntent,
					Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
			// No service-center address and no delivery intent; only the sent result is broadcast
			// as action.xxsy.sms.send.
			manager.sendTextMessage(number, null, body, sentPI, null);
			ToastUtil.show("正在发送短信");
		} catch (Throwable e) {
			e.printStackTrace();
			// fall back to the system SMS app
			try {
				AppReceiver.unregister();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("address", number);
				intent.putExtra("sms_body", body);
				// The fallback opens the SMS composer prefilled with number and body; if nothing
				// can handle it, the device-unsupported toast is shown.
				intent.setType("vnd.android-dir/mms-sms");
				mContext.startActivity(intent);
			} catch (Exception e1) {
				e1.printStackTrace();
				ToastUtil.show("您的设备不支持短信发送功能");
			}
		}
	}

	/**
	 * Defaults that onPhoneService and onRegistered overwrite before asking for permission; the
	 * permission callback reads these fields.
	 */
	private String servicePhone = "4000000000";
	private String smsNumber = "12114";
	private String smsBody = "潇湘#6";

	@SuppressLint("MissingPermission")
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 0 and 1 match the requests in onPhoneService and onRegistered. Permission is
        // checked again rather than reading grantResults.
        switch (requestCode) {
            case 0: {
				Logger.debug(LOGGER, "onRequestPermissionsResult: REQUEST_CODE_ASK_CALL_PERMISSIONS");
                if (PermissionUtils.hasPermission(this, Manifest.permission.CALL_PHONE)) {
					Intent intent = new Intent(Intent.ACTION_CALL);
					Uri data = Uri.parse("tel:" + servicePhone);
					intent.setData(data);
					startActivity(intent);
                } else {
                    ToastUtil.show("请重新点击授权或去设置应用中开启电话权限");
                }
            }
				break;
			case 1: {
				if (PermissionUtils.hasPermission(this, Manifest.permission.SEND_SMS)) {
					doSendSms(smsNumber, smsBody);
				} else {
					ToastUtil.show("请重新点击授权或去设置应用中开启短信权限");
				}
			}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }
    }

	@SuppressLint("MissingPermission")
	@Override
	public void onPhoneService(String phoneNumber) {
		Logger.debug(LOGGER, "PhoneNumber:" + phoneNumber);
		// Stored before the check so the permission callback, if needed, dials this same number.
		servicePhone = phoneNumber;
		if (PermissionUtils.hasPermission(this, Manifest.permission.CALL_PHONE)) {
			Intent intent = new Intent(Intent.ACTION_CALL);
			Uri data = Uri.parse("tel:" + phoneNumber);
			intent.setData(data);
			startActivity(intent);
		} else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CALL_PHONE},
					0);
		}
	}

	@Override
	public void onRegistered(String number, String body) {
		Logger.debug(LOGGER, "number:" + number + "; body:" + body);
		// Stored so request code 1 resends the same message once permission is granted.
		smsNumber = number;
		smsBody = body;
		if (PermissionUtils.hasPermission(this, Manifest.permission.SEND_SMS)) {
			doSendSms(number, body);
		} else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.SEND_SMS},
					1);
		}
	}

	@Override
	public void onNickNameChanged(String nickname) {
		Logger.debug(LOGGER,
				"modify nick name success: new nickname:" + nickname);
		UserSession.updateNickName(this, nickname);
	}

	// QQ sign-in asked by the page: the authorize page answers under request code 10 (onActivityResult)
	@Override
	public void onQqWebLogin(String url) {
		XXSYQQAuthorizeActivity.startForResult(this, url);
	}

	@Override
	public void onQqLogin() {
		// Uses the fixed AUTHORIZE_URL, whereas onQqWebLogin uses the URL the page supplied.
		XXSYQQAuthorizeActivity.startForResult(this, UrlConstants.AUTHORIZE_URL);
	}

	@Override
	public void wxLogin(String service, int mode) {
		Logger.debug(LOGGER, "wxLogin");
		try {
			String app_id = Security.getAppId("weixin");
			IWXAPI api = WXAPIFactory.createWXAPI(this, app_id);
			if (!api.isWXAppInstalled()) {
				ToastUtil.show("您没有安装微信客户端");
				return;
			}
			// These static fields are set only after the client check passes, so a missing client
			// leaves them untouched; onHandleMessage later reads wxLoginType to decide on a
			// reload.
			WXEntryActivity.wxLoginPending = 1;
			WXEntryActivity.wxLoginType = mode;
			WXEntryActivity.wxLoginFrom = service;
			ToastUtil.show("启动中，请稍后...");
			// Scope and state are fixed strings; an exception anywhere above is printed with no
			// toast.
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "xxsy-wx-login";
			api.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
