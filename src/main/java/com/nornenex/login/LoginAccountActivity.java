/*
 * Runs the account-and-password sign-in screen. It wires every clickable view to onClick, checks
 * the typed account, password and, once shown, the image code in attemptLogin, and sends them
 * through WebWrapper.loginByPw. The callback turns the response Code into one of this class's
 * message codes, and onHandleMessage acts on it: it shows an image code, opens a web verify page,
 * reports an error or completes the login. A sign-in done on the verify page comes back through
 * onActivityResult and ends the same way as a password login, by setting loginType and user and
 * then calling loginSucceed.
 */
package com.nornenex.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.XXSYLoadPageActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.Entity.WebViewParams;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.app.webservice.WebWrapper.LoginByPwCb;
import com.nornenex.app.webservice.WebWrapper.LoginByPwReq;
import com.nornenex.app.webservice.WebWrapper.LoginByPwRsp;
import com.nornenex.thirdplatform.share.EventTracker;
import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.ActivityTransition;

public class LoginAccountActivity extends LoginBaseActivity {

	/**
	 * Message codes that the login callback posts with sendMsg, so that onHandleMessage acts on
	 * each outcome in one place.
	 */
	private static final int MSG_RESERVED = 18087936;
	private static final int MSG_SHOW_IMG_CODE = 18087937;
	private static final int MSG_OPEN_WEB_VERIFY = 18087938;
	private static final int MSG_IMG_CODE_ERROR = 18087939;
	private static final int MSG_LOGIN_SUCCESS = 18087940;
	private static final int MSG_LOGIN_DONE = 18087941;

	private LoginHeader header;
	private TextView loginPhoneView;
	private EditText accountInput;
	private EditText passwordInput;
	private EditText imgCodeInput;
	private Button loginButton;
	private ImageView imgCodeGetView;
	private LinearLayout ruleLayout;
	private ImageView eyeIcon;
	private ImageView qqLoginIcon;
	private ImageView wxLoginIcon;
	private TextView forgetPasswordView;
	private TextView serviceView;
	private LinearLayout imgCodeLayout;
	
	// 控制眼睛的显示和隐藏
	private boolean passwordVisible;

	/**
	 * Passed to every Logger.debug call here, with level 0 and the class's simple name as its tag.
	 */
	private static final Logger.LogConfig logger = new Logger.LogConfig() {

		@Override
		public int logLevel() {
			return 0;
		}

		@Override
		public String tag() {
			return LoginAccountActivity.class.getSimpleName();
		}

	};

	@Override
	protected View getContentView() {
		// Inflated without a parent; onCreate looks up its child views by id after super.onCreate,
		// so the layout must hold each of those ids.
		return View.inflate(this, R.layout.login_account, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The header also gets this activity as its click handler, so its taps arrive in onClick.
		header = (LoginHeader) findViewById(R.id.loginHeader);
		header.setOnClick(this);

		accountInput = (EditText) findViewById(R.id.account_name);
		passwordInput = (EditText) findViewById(R.id.password_input);
		imgCodeInput = (EditText) findViewById(R.id.img_code_input);
		imgCodeGetView = (ImageView) findViewById(R.id.img_code_get);

		imgCodeLayout = (LinearLayout) findViewById(R.id.img_code_layout);

		loginButton = (Button) findViewById(R.id.login_btn);
		loginPhoneView = (TextView) findViewById(R.id.login_phone);
		qqLoginIcon = (ImageView) findViewById(R.id.qq_login);
		wxLoginIcon = (ImageView) findViewById(R.id.wx_login);
		ruleLayout = (LinearLayout)findViewById(R.id.rule_layout);
		eyeIcon = (ImageView)findViewById(R.id.eye);
		forgetPasswordView = (TextView)findViewById(R.id.forget_password);
		serviceView = (TextView)findViewById(R.id.service);
		
		// Each view shares this activity as its listener, and onClick tells them apart by view id.
		imgCodeGetView.setOnClickListener(this);
		
		loginButton.setOnClickListener(this);
		loginPhoneView.setOnClickListener(this);
		qqLoginIcon.setOnClickListener(this);
		wxLoginIcon.setOnClickListener(this);
		ruleLayout.setOnClickListener(this);
		eyeIcon.setOnClickListener(this);
		forgetPasswordView.setOnClickListener(this);
		serviceView.setOnClickListener(this);

	}

	@Override
	public boolean onHandleMessage(Message msg) {
		// True marks the message as handled; any code not listed here goes to the base class.
		boolean ret = true;

		switch (msg.what) {
		case MSG_OPEN_WEB_VERIFY:
			// The Message string from a Code 11 response, appended as-is to WEB_VERIFY_URL.
			String ticket = (String) msg.obj;
			
			// The verify page signs the user in and gives the user and cookie back (onActivityResult).
			Intent intent = new Intent(this, XXSYWebBindingActivity.class);
			intent.putExtra("web_activity_url", UrlConstants.WEB_VERIFY_URL + ticket);
			intent.putExtra("bookName", "登录验证");
			// Request code 10 must match the check in onActivityResult, or the verify page's
			// result is ignored.
			startActivityForResult(intent, 10);
			
			ActivityTransition.applyTransition(this);
			
			break;
		case MSG_LOGIN_DONE:
			// Sent after every login callback, so the progress dialog from attemptLogin closes
			// whatever the outcome.
			dismissProgressDialog();
			break;

		case MSG_SHOW_IMG_CODE:
			ToastUtil.showToast("请输入图形验证码");
			
			// Loads an image before showing the layout; once the layout is visible, attemptLogin
			// requires an image code and sends it.
			loadVerifyCode(imgCodeGetView);
			
			imgCodeLayout.setVisibility(View.VISIBLE);
			
			break;
		case MSG_IMG_CODE_ERROR:

			ToastUtil.showToast("输入的图形验证码错误");
			// The layout is already visible, so only a fresh image is loaded for the next try.
			loadVerifyCode(imgCodeGetView);
			break;
		case MSG_LOGIN_SUCCESS:
			Logger.debug(logger, "LOGIN_PW_SUCCESS");
			ToastUtil.showToast("登录成功");
			
			LoginByPwRsp loginByPwRsp = (LoginByPwRsp) msg.obj;
			
			// Same setup as onActivityResult: loginType -1 and user set before loginSucceed
			// receives the response Attachments.
			loginType = -1;
			user = loginByPwRsp.Data;
			// A null Data skips the new/old user event, but loginSucceed still runs.
			if(user != null) {
				if(user.isNewUser == 1) {
					EventTracker.onEvent(this, "login_account_new_user");
				} else {
					EventTracker.onEvent(this, "login_account_old_user");
				}
			}
			loginSucceed(loginByPwRsp.Attachments);

			break;

		default:
			ret = super.onHandleMessage(msg);
		}

		return ret;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK with data for request 10 counts; a cancelled verify page leaves this
		// screen as it was so the user can try again.
		super.onActivityResult(requestCode, resultCode, data);
		// The web verify page's login: the same completion as a password login.
		if (requestCode == 10 && resultCode == RESULT_OK && data != null) {
			loginType = -1;
			user = (Entity.User) data.getSerializableExtra("user");
			loginSucceed(data.getStringExtra("cookie"));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.service:
			Intent web = new Intent(this, XXSYLoadPageActivity.class);
			web.putExtra("web", new WebViewParams(UrlConstants.SERVICE_URL, "建议/客服", 0));
			startActivity(web);
			break;
			
		case R.id.forget_password:
			EventTracker.onEvent(this, "login_account_forget_pw");
			startActivity(new Intent(this, FindPwStep1Activity.class));
			ActivityTransition.applyTransition(this);
			break;

		case R.id.eye:
			// The text is read before the input type changes so the cursor can be put back at its
			// end: for "abc" the cursor goes to 3, and for an empty field to 0.
			String inputText = passwordInput.getText().toString();
			passwordVisible = !passwordVisible;

			if (passwordVisible) {
				eyeIcon.setImageResource(R.drawable.eye_hide);

				// The visible-password variation shows plain characters, and the icon switches to
				// the hide image.
				passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				passwordInput
						.setSelection(TextUtils.isEmpty(inputText) ? 0
								: inputText.length());
				
			} else {
				eyeIcon.setImageResource(R.drawable.eye_show);
				// Text class with the password variation masks the characters again.
				passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordInput
						.setSelection(TextUtils.isEmpty(inputText) ? 0
								: inputText.length());
			}
			break;

		case R.id.rule_layout:
			Intent intent = new Intent(this, XXSYLoadPageActivity.class);
			intent.putExtra("web", new WebViewParams(UrlConstants.PRIVACY_URL, "隐私政策和服务协议", 0));
			startActivity(intent);
			ActivityTransition.applyTransition(this);
			break;

		case R.id.login_btn:
			EventTracker.onEvent(this, "login_account_btn");
			
			attemptLogin();
			break;

		case R.id.login_back_img:
		case R.id.login_back_view:
			// Both back ids close this screen the same way.
			onBackPressed();
			break;

		case R.id.qq_login:
			EventTracker.onEvent(this, "login_qq_btn");
			
			loginWithQq();
			break;
			
		case R.id.wx_login:
			EventTracker.onEvent(this, "login_wx_btn");
			loginWithWx();
			break;

		case R.id.login_phone:
			Intent login = new Intent(this, LoginPhoneActivity.class);
			// The reader's mark goes along, so a phone login still reports where it came from.
			login.putExtra("to_login_page_src", getIntent().getIntExtra("to_login_page_src", -1));
			startActivity(login);
			
			ActivityTransition.applyTransition(this);
			// This screen finishes, so going back from the phone login does not return here.
			finish();
			break;

		case R.id.img_code_get:
			// A tap on the image fetches a new code.
			loadVerifyCode(imgCodeGetView);
			break;
		default:
			break;
		}

	}

	void attemptLogin() {
		String inputAccountName = accountInput.getText().toString();
		// Checks run in order (account, then password, then the image code if shown), and the
		// first empty field stops the login with its own toast.
		if (TextUtils.isEmpty(inputAccountName)) {
			ToastUtil.showToast("请输入用户名");
			return;
		}

		String inputPassword = passwordInput.getText().toString();
		if (TextUtils.isEmpty(inputPassword)) {
			ToastUtil.showToast("请输入账户密码");
			return;
		}

		// Sent as 1 or 0 so the request says whether an image code is included; while hidden, the
		// code is sent as an empty string.
		int imgCodeVisible = imgCodeLayout.getVisibility() == View.VISIBLE ? 1 : 0;
		String imgCode = "";

		if (imgCodeVisible == 1) {
			imgCode = imgCodeInput.getText().toString();

			if (TextUtils.isEmpty(imgCode)) {
				ToastUtil.showToast("请输入图片验证码");
				return;
			}
		}

		// Closed by MSG_LOGIN_DONE, which the callback sends on every path.
		showProgressDialog("登录中");
		final LoginAccountActivity activity = this;
		LoginByPwReq loginByPwReq = new LoginByPwReq(inputAccountName, inputPassword, imgCodeVisible, imgCode);
		WebWrapper.loginByPw(loginByPwReq, new LoginByPwCb() {

			@Override
			public void onLoginByPw(int statusCode, LoginByPwRsp loginByPwRsp) {
				Logger.debug(logger, "onLoginByPw");
				
				// Example: status 0 with Code 9 posts MSG_SHOW_IMG_CODE and then MSG_LOGIN_DONE; a
				// Code not listed, such as 5, posts only MSG_LOGIN_DONE, so the dialog closes with
				// no message.
				if (statusCode == 0 && loginByPwRsp != null) {
					if (loginByPwRsp.Code == 0) {
						activity.sendMsg(MSG_LOGIN_SUCCESS, loginByPwRsp);
					} else if(loginByPwRsp.Code == 1) {
						activity.sendMsg(MSG_SHOW_TOAST, loginByPwRsp.Message);
					} else if(loginByPwRsp.Code == 2) {
						activity.sendMsg(MSG_IMG_CODE_ERROR, "");
					} else if(loginByPwRsp.Code == 9) {
						activity.sendMsg(MSG_SHOW_IMG_CODE, "");
					} else if(loginByPwRsp.Code == 11) {
						activity.sendMsg(MSG_OPEN_WEB_VERIFY, loginByPwRsp.Message);
					}
				} else {
					// A non-zero status or a null response gives a generic failure toast.
					activity.sendMsg(MSG_SHOW_TOAST, "登录失败");
				}
				
				// Posted after whichever outcome message above, including when none was posted.
				activity.sendMsg(MSG_LOGIN_DONE, "");
			}
			
		});
	}
}
