package com.nornenex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nornenex.account.Logger;
import com.nornenex.account.UrlConstants;
import com.nornenex.filemanager.jni.Security;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat SDK callback screen. A sign-in answer is handed on as a broadcast with the code: to the
 * web pages (wx_authorize_code) when one of them started it (wxLoginPending == 1), else to the
 * login screens (wx_login_code).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final Logger.LogConfig log = new Logger.LogConfig() {
		public String tag() {
			return "WXEntryActivity";
		}

		public int logLevel() {
			return Logger.LEVEL_DEBUG | Logger.LEVEL_ERROR;
		}
	};

	/** Path under UrlConstants.baseUrl that trades a web page's code for a sign-in. */
	public static final String WX_AUTHORIZE_URL = "/AppMember/wxauthorize";

	/** 1 while a web page's sign-in is under way, 0 for the login screens' sign-in. */
	public static int wxLoginPending;
	/** The web page's login type (1: the page reloads after the sign-in) and where it came from. */
	public static int wxLoginType;
	public static String wxLoginFrom;

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Security.getAppId("weixin"));
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Logger.d(log, "onResp: " + resp.errCode);
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			Intent intent = new Intent(wxLoginPending == 1
					? UrlConstants.ACTION_WX_AUTHORIZE_CODE : UrlConstants.ACTION_WX_LOGIN_CODE);
			intent.putExtra("code", ((SendAuth.Resp) resp).code);
			sendBroadcast(intent);
		}
		wxLoginPending = 0;
		finish();
	}
}
