/*
 * Base login activity that funnels three login routes, phone verification code, WeChat
 * authorization and QQ authorization, into one shared success path. WeChat authorization codes
 * arrive as a broadcast caught by LoginReceiver, and QQ tokens arrive through QqLoginListener.
 * Each is exchanged with the server through WebWrapper, and the reply is posted with sendMsg under
 * its own message code. onHandleMessage sets the user and loginType fields from that message and
 * then calls loginSucceed. loginSucceed saves the user and cookie, announces the login in-app and
 * by broadcast, registers the push alias and tag, and finally calls onBackPressed.
 */
package com.nornenex.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.tag.TagManager;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.base.XXSYActvityBase;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.filemanager.jni.Security;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.view.autolayout.LoadingDialog;
import com.nornenex.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Subclasses inherit receiver registration in onCreate and its removal in onDestroy, so any
 * override of either must call super.
 */
public abstract class LoginBaseActivity extends XXSYActvityBase {
	
	private static final int MSG_SEND_PACKAGE_NAME = android.R.bool.config_sendPackageName;
	
	// 微信登陆接口返回
	private static final int MSG_WX_LOGIN = android.R.bool.config_showDefaultEmergency;
	
	// 显示Toast
	protected static final int MSG_SHOW_TOAST = android.R.bool.config_showDefaultHome;
	
	// 验证码登陆成功
	protected static final int MSG_LOGIN_BY_CODE = android.R.bool.config_perDisplayFocusEnabled;
	
	// 请求服务器生成验证码
	private static final String VERSION_CODE_URL = UrlConstants.IMAGE_CODE_URL;
	
	// QQ登陆接口返回
	private static final int MSG_QQ_LOGIN = android.R.bool.config_showDefaultAssistant;;
	
	/**
	 * Logging settings passed to every Logger call in this class: the tag is the class's simple
	 * name and the reported level is 0.
	 */
	private static final Logger.LogConfig LOG_CONFIG = new Logger.LogConfig() {

		@Override
		public String tag() {
			return LoginBaseActivity.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
		
	};
	
	protected Entity.User user;
	
	/**
	 * Records the login route: -1 for phone code or no login yet, 1 for WeChat, 0 for QQ.
	 * loginSucceed copies it into user.loginMethod, so it must be set before that call.
	 */
	protected int loginType = -1;
	
	/**
	 * 接收微信授权码
	 */
	LoginReceiver receiver;
	
	/**
	 * 友盟推送
	 */
	private PushAgent pushAgent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		//把status_bar_view染成白色
		mStatusBarView.setBackgroundColor(Color.parseColor("#fffcfcfc"));

		//亮色状态栏字体主题
		if(Build.VERSION.SDK_INT>=23){
			// The light-status-bar flag exists only from API 23; it makes the status bar icons
			// dark so they stay visible on the near-white bar.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		
		// Kept in a field because loginSucceed uses it later to register the alias and tag for the
		// logged-in user.
		pushAgent = PushAgent.getInstance(this);
		
		IntentFilter filter = new IntentFilter();
		//授权码
		filter.addAction("com.nornenex.wx_login_code");
		
		// The receiver stays registered for the activity's whole lifetime so a WeChat code can
		// arrive while the external app is in front.
		receiver = new LoginReceiver();
		// Not exported, so only this app's own broadcast brings the code (from API 33).
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != receiver) 
			unregisterReceiver(receiver);
	}
	
	
	@Override
	public boolean onHandleMessage(Message msg) {
		// Cases handled here return true at the end; any other code is passed on to the superclass
		// handler.
		switch(msg.what) {
			case MSG_SHOW_TOAST: {
				ToastUtil.show((String)msg.obj);
				break;
			}
			
			case MSG_LOGIN_BY_CODE: {
				
				Logger.i(LOG_CONFIG, "LOGIN_SUCCESS");
                
                ToastUtil.show("\u767b\u5f55\u6210\u529f");
                
                // A phone-code reply carries the user object directly in Data, unlike the WeChat
                // and QQ replies, whose Data is encoded JSON.
                WebWrapper.LoginByCodeRsp rsp = (WebWrapper.LoginByCodeRsp) msg.obj;
                // Marks a phone login; the value is copied into the user by loginSucceed.
                loginType = -1;
                user = rsp.Data;
                
                if (null != user) {
                	if (user.isNewUser == 1) {
    					// 手机登陆, 新注册用户
    					UmengAnalytics.onEvent(this, "login_phone_new_user");
    				} else {
    					// 手机登陆, 老用户
    					UmengAnalytics.onEvent(this, "login_phone_old_user");
    				}
                }
                
                String cookie = rsp.Attachments;
                
                // 用户登陆成功, 保存User信息、cookie信息
                loginSucceed(cookie);
                break;
			}
			case MSG_WX_LOGIN: {
				WebWrapper.GetWXLoginRsp wxRsp = (WebWrapper.GetWXLoginRsp) msg.obj;
				// Data is turned into a JSON string by NetworkUtil.decode; when the result is
				// empty the case stops, leaving user and loginType as they were.
				String data = NetworkUtil.decode(wxRsp.Data);
				String cookie = wxRsp.Attachments;
				
				
		        if(TextUtils.isEmpty(data)) {
					ToastUtil.show("\u7528\u6237\u4fe1\u606f\u83b7\u53d6\u5931\u8d25\uff0c\u91cd\u65b0\u767b\u9646");
					Logger.e(LOG_CONFIG, "\u7528\u6237\u4fe1\u606f\u83b7\u53d6\u5931\u8d25\uff0c\u91cd\u65b0\u767b\u9646");
					break;
				}
		        
		        Gson gson = new Gson();
				// The anonymous TypeToken subclass captures the Entity.User type for Gson; a JSON
				// null yields a null user, which loginSucceed then rejects.
				user = gson.fromJson(data, new TypeToken<Entity.User>(){}.getType());
				
				if (null != user) {
					if (user.isNewUser == 1) {
						// 微信登陆, 新注册用户
						UmengAnalytics.onEvent(this, "login_wx_new_user");
					} else {
						// 微信登陆, 老用户
						UmengAnalytics.onEvent(this, "login_wx_old_user");
					}
				}
				
				// Must be set before loginSucceed, which stores it on the user.
				loginType = 1;
				
				// 用户登陆成功, 保存User信息、cookie信息
				loginSucceed(cookie);
				// Runs after loginSucceed, so the analytics profile switch follows the saved
				// login.
				reportUserToUmeng(user.Id, "WXLogin");
				break;
			}
			case MSG_QQ_LOGIN: {
				WebWrapper.GetQQLoginRsp qqRsp = (WebWrapper.GetQQLoginRsp) msg.obj;
				String data = NetworkUtil.decode(qqRsp.Data);
				String cookie = qqRsp.Attachments;
				
				
		        if(TextUtils.isEmpty(data)) {
					ToastUtil.show("\u7528\u6237\u4fe1\u606f\u83b7\u53d6\u5931\u8d25\uff0c\u91cd\u65b0\u767b\u9646");
					Logger.e(LOG_CONFIG, "\u7528\u6237\u4fe1\u606f\u83b7\u53d6\u5931\u8d25\uff0c\u91cd\u65b0\u767b\u9646");
					break;
				}
		        
		        Gson gson = new Gson();
				user = gson.fromJson(data, new TypeToken<Entity.User>(){}.getType());
				
				if (null != user) {
					if (user.isNewUser == 1) {
						// QQ登陆, 新注册用户
						UmengAnalytics.onEvent(this, "login_qq_new_user");
					} else {
						// QQ登陆, 老用户
						UmengAnalytics.onEvent(this, "login_qq_old_user");
					}
				}
				
				loginType = 0;
				
				// 用户登陆成功, 保存User信息、cookie信息
				loginSucceed(cookie);
				reportUserToUmeng(user.Id, "QQLogin");
				break;
			}
			default: {
				return super.onHandleMessage(msg);
			}
		}
		return true;
	}
	
	
	/**
	 * Requires user to be set by the caller; it fills in the login flags, cookie and medal flags,
	 * saves the user, then notifies listeners and the push service.
	 */
	protected void loginSucceed(String cookie){
		
		if (null == user) {
			ToastUtil.show("\u7528\u6237\u4fe1\u606f\u4e22\u5931\uff0c\u91cd\u65b0\u767b\u5f55\u540e\u91cd\u8bd5");
			return;
		}
		
		ToastUtil.show("\u767b\u5f55\u6210\u529f");
		user.bLogin = true;
		user.loginMethod = loginType;
        user.cookie = cookie;
        
        
        // Medal ids map to flags as follows: 3 sets bComMedal, 4 sets bMonMedal and 5 sets
        // bZhenMedal, and any other id is only logged. For example, ids 3 and 7 set bComMedal and
        // log 7. Flags are only ever set to true here, never cleared.
        if(null != user.MedalList) {
			ArrayList<Entity.Medal> medalList = user.MedalList;
			for (Entity.Medal medal : medalList) {
				if (medal.Id == 3) {
					user.bComMedal = true;
				}
				else if (medal.Id == 4) {
					user.bMonMedal = true;
				}
				else if (medal.Id == 5) {
					user.bZhenMedal = true;
				}
				else {
					Logger.d(LOG_CONFIG, "medal id: " + medal.Id);
				}
			}
		}
        
        // 保存用户信息
        UserSession.saveUser(mContext, user);
        
        Logger.i(LOG_CONFIG, "cookie:" + user.cookie);
        Logger.i(LOG_CONFIG, "cookie:" + UserSession.describe(AppManager.getContext()));
        
		
		// 保存cookie
		if(!TextUtils.isEmpty(user.cookie)) {
			// The cookie is stored under the name XXSYCODE for the site's domain, and only when
			// the server returned a non-empty value.
			NetworkUtil.saveCookie(mContext, "XXSYCODE", user.cookie, ".novelsite.example");
		}
		
        
        // 登陆成功消息, 通知登陆状态改变
		broadcastMsg(50331648, user);
		
		// 登陆成功广播
		Intent intent = new Intent("com.nornenex.loginsuccess");
		// Forwards the launching intent's to_login_page_src value, or -1 when it is absent, so
		// receivers can tell where the login began.
		intent.putExtra("to_login_page_src", getIntent().getIntExtra("to_login_page_src", -1));
		this.sendBroadcast(intent);
		
		// Binds the push alias of type userid to the user id; the callbacks below only log the
		// outcome.
		pushAgent.addAlias(user.Id, "userid", new UTrack.ICallBack() {
			@Override
			public void onMessage(boolean isSuccess, String message) {
				Logger.d(LOG_CONFIG, "addAlias: " + isSuccess);
			}
		});
		pushAgent.getTagManager().addTags(new TagManager.TCallBack() {

			@Override
			public void onMessage(boolean isSuccess, ITagManager.Result result) {
				Logger.d(LOG_CONFIG, "addTag: " + isSuccess);
			}
		}, user.Id);
        
		// Leaves the login screen only after every save and notification above has run.
		onBackPressed();
	}
	
	/**
	 * Keeps an explicit reference to the outer activity so the server callback can post back to
	 * it.
	 */
	private class LoginReceiver extends BroadcastReceiver {
		private final LoginBaseActivity activity = LoginBaseActivity.this;
		/**
		 * 接收微信sdk发过来的广播
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Only the WeChat code action is handled; other actions are ignored.
			if ("com.nornenex.wx_login_code".equals(action)) {
				Logger.d(LOG_CONFIG, "MyBroadCastRecever: WX_LOGIN_SUCCESS_BROCASTRECEIVER");
				if (null == intent) {
					ToastUtil.show("\u6388\u6743\u5931\u8d25");
					Logger.e(LOG_CONFIG, "wx intent is null");
					return;
				}
				// 微信授权码
				final String code = intent.getStringExtra("code");
				
				// An empty or missing code extra ends the flow with a toast, and no server request
				// is made.
				if (TextUtils.isEmpty(code)) {
					ToastUtil.show("\u6388\u6743\u5931\u8d25");
					Logger.e(LOG_CONFIG, "wx code is null");
					return;
				}
				
				// 请求微信登陆接口
				WebWrapper.getWXLogin(new WebWrapper.GetWXLoginReq(code), new WebWrapper.GetWXLoginCb() {

					@Override
					public void onWXLogin(final int rc, final WebWrapper.GetWXLoginRsp rsp) {
						// A reply counts as failed when the transport code is non-zero, the reply
						// is missing, or the server's Code is non-zero. The failure toast goes
						// through runOnUiThread so it runs on the main thread whatever thread
						// delivers this callback.
						if (0 != rc || null == rsp || 0 != rsp.Code) {
							// 请求失败，提示用户错误信息
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										ToastUtil.show("\u6388\u6743\u5931\u8d25");
										Logger.e(LOG_CONFIG, "rsp is null");
									} catch(Throwable e) {
										return;
									}
								}
							});
							return;
						}
						// 请求成功，交给onHandleMessage处理
						activity.sendMsg(MSG_WX_LOGIN, rsp);
					}
				});
			} 
		}
	}
	
	
	/************************************ QQ登陆 Begin ******************************************/
	
	private Tencent tencent;
	private QqLoginListener qqListener;
	
    /**
     * Set once a QQ token has been sent to the server, so the next QQ activity result is dropped
     * instead of dispatched to the listener a second time.
     */
    private boolean ignoreQqResult = false;

	private class QqLoginListener implements IUiListener {
		private final LoginBaseActivity activity = LoginBaseActivity.this;

		@Override
		public void onComplete(Object response) {
			if (null == response) {
				ToastUtil.show("\u767b\u5f55\u5931\u8d25");
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			// The SDK response is cast to JSONObject; an object with no keys is treated the same
			// as a null response.
			if (null != jsonResponse && jsonResponse.length() == 0) {
				ToastUtil.show("\u767b\u5f55\u5931\u8d25");
				return;
			}
			ToastUtil.show("\u767b\u5f55\u6210\u529f");
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {
			Logger.d(LOG_CONFIG, "QQLoginUiListener----->doComplete: "
					+ SystemClock.elapsedRealtime());

			try {
				// getString throws when a key is missing; the catch below ends the flow with no
				// message.
				final String access_token = values.getString("access_token");
				final String expires_in = values.getString("expires_in");
				final String openid = values.getString("openid");

				if (!TextUtils.isEmpty(access_token)
						&& !TextUtils.isEmpty(expires_in)
						&& !TextUtils.isEmpty(openid)) {

                    // Set before the request so the QQ result that follows in onActivityResult is
                    // skipped and the flag is reset.
                    activity.ignoreQqResult = true;

					// Only the access token is sent to the server; expires_in and openid are just
					// checked for being non-empty.
					WebWrapper.getQQLogin(new WebWrapper.GetQQLoginReq(access_token),
							new WebWrapper.GetQQLoginCb() {

								@Override
								public void onQQLogin(int rc, final WebWrapper.GetQQLoginRsp rsp) {

									Logger.e(LOG_CONFIG, "QQLoginUiListener-----doComplete------>onQQLogin--->"+rc+", "+rsp);
									
									if (0 != rc || null == rsp || 0 != rsp.Code) {
										// 请求失败，提示用户错误信息
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													ToastUtil.show("\u6388\u6743\u5931\u8d25");
													Logger.e(LOG_CONFIG, "QQLoginUiListener-----doComplete------>rsp is null");
												} catch(Throwable e) {
													return;
												}
											}
										});
										return;
									}
									// 请求成功，交给onHandleMessage处理
									activity.sendMsg(MSG_QQ_LOGIN, rsp);
								}
							});

				}
			} catch (Exception e) {
			}

		}

		@Override
		public void onError(UiError e) {
			ToastUtil.show("\u767b\u5f55\u5931\u8d25");
			Logger.e(LOG_CONFIG, "QQLoginUiListener->onError: " + e.errorDetail);
		}

		@Override
		public void onCancel() {
			ToastUtil.show("\u767b\u5f55\u53d6\u6d88");
			Logger.d(LOG_CONFIG, "QQLoginUiListener->onCancel");
		}
	};

	
	/**
	 * The URL is VERSION_CODE_URL followed by the current epoch milliseconds and then &mac= and
	 * the device MAC. Each call therefore builds a new URL, and the image loader does not reuse an
	 * image cached under an earlier one.
	 */
	protected void loadVerifyCode(ImageView code) {
		// 请求服务器生成验证码
		long time = Calendar.getInstance().getTimeInMillis();
		
		String mac = NetworkUtil.getMacAddress();
		final String url = VERSION_CODE_URL + time + "&mac=" + mac;
		
		try {
			Logger.d(LOG_CONFIG, "getCode(): url:" + url);
			ImageLoader.getInstance().displayImage(url, code);
			
		} catch (Exception e) {
			Logger.d(LOG_CONFIG, "Display image failed");
		}
		
	}
	
	/** 
	 * @param id 用户id
	 * @param type 登录方式, 如QQLogin、WXLogin
	 */
	private void reportUserToUmeng(String id, String type) {
		// Signs the previous profile off before signing the new one in; any exception is only
		// printed so analytics never blocks the login.
		try {
			// 上一用户退出
			UmengAnalytics.onProfileSignOff();
			Logger.d(LOG_CONFIG, "umAnalyticsUsers------->");
			// Uses NetworkUtil.digest of the id, rather than the raw id, as the profile key.
			UmengAnalytics.onProfileSignIn(type, NetworkUtil.digest(32, id));
		} catch (Exception e) {
			// 统计出错不影响登录
			e.printStackTrace();
		}
	}

	protected LoadingDialog progressDialog;

	/**
	 * The dialog is created on first use and reused by later calls.
	 */
	protected void showProgressDialog(String msg) {
        if (null == progressDialog) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.show(msg);
    }

    protected void dismissProgressDialog() {
		Logger.d(LOG_CONFIG, "cancel progress dialog!");
		try {
			// Cancels only a dialog that exists and is showing; errors are printed and swallowed.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    protected void loginWithQq() {
		Logger.d(LOG_CONFIG, "qqLogin");
		ToastUtil.show("\u542f\u52a8\u4e2d\uff0c\u8bf7\u7a0d\u540e...");
		// The SDK instance and listener are created once and then reused for later QQ logins.
		if (null == tencent || null == qqListener) {
			tencent = Tencent.createInstance(Security.getAppId("qq"),
					AppManager.getContext());
			qqListener = new QqLoginListener();
		}
		// Logs out any session the SDK holds so each call starts a new authorization.
		tencent.logout(this);
		tencent.login(this, "all", qqListener);
		Logger.d(LOG_CONFIG, "qqLogin----->FirstLaunch_SDK: "
				+ SystemClock.elapsedRealtime());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// QQ登陆的请求码
		if (requestCode == 11101) {
			Logger.d(LOG_CONFIG, "QQ->onActivityResult: "
					+ SystemClock.elapsedRealtime());
            // Dispatches the QQ result to the listener unless a token was already forwarded; in
            // that case the result is skipped once and the flag is cleared.
            if (!ignoreQqResult)
                Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
            else
                ignoreQqResult = false;
		}
	}

	/************************************ QQ登陆 End ******************************************/

	/****************************************** 微信登陆 Begin *****************************************/
	
	protected void loginWithWx() {
		Logger.d(LOG_CONFIG, "wxLogin");
		try {
			// A new API object is created on every call, and the call stops with a toast when the
			// WeChat app is not installed.
			IWXAPI api = WXAPIFactory.createWXAPI(this, Security.getAppId("weixin"));
	    	if (!api.isWXAppInstalled()) {
				ToastUtil.show("\u60a8\u6ca1\u6709\u5b89\u88c5\u5fae\u4fe1\u5ba2\u6237\u7aef");
				return;
		   	}
	    	WXEntryActivity.wxLoginPending = 0;
	    	ToastUtil.show("\u542f\u52a8\u4e2d\uff0c\u8bf7\u7a0d\u540e...");
	    	final SendAuth.Req req = new SendAuth.Req();
			// Requests user-info authorization. The state string is sent with the request, and
			// WeChat returns it with the reply.
			req.scope = "snsapi_userinfo";
			req.state = "xxsy-wx-login_phone";
			api.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
}
