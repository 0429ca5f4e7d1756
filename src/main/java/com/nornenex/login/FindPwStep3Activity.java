/*
 * Final step of password recovery: it checks that the new password was typed the same way twice
 * and sends it to the server with the user's Uid, UserName and the SMS code from step 2. The
 * network callback posts message codes that onHandleMessage handles. On success the stored
 * recovery user is cleared and the screen closes.
 */
package com.nornenex.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nornenex.account.BookDbHelper;
import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.R;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;

public class FindPwStep3Activity extends LoginBaseActivity {
	private static final Logger.LogConfig log = new Logger.LogConfig() {
		@Override
		public String tag() {
			return FindPwStep3Activity.class.getSimpleName();
		}
		@Override
		public int logLevel() {
			return 0;
		}
	};
	private static final int MSG_RESERVED = 18284544;
	private static final int MSG_PASSWORD_CHANGED = 18284545;
	private static final int MSG_PASSWORD_DONE = 18284546;
	@Override
	protected View getContentView() {
		return View.inflate(this, R.layout.login_get_password_3, null);
	}

	// header
	private LoginHeader header;
	
	// password
	private EditText pwInput;
	private EditText pwAgainInput;
	private Button submitButton;
	private Entity.FindPasswordUser user3;
	private String msgCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// header
		header = (LoginHeader) findViewById(R.id.loginHeader);
		header.setOnClick(this);
		
		Intent i = getIntent();
		// This is the code verified in step 2. getStringExtra gives null if the intent has no such
		// extra.
		msgCode = i.getStringExtra("msgcode");
		
		// user
		user3 = BookDbHelper.getFindPasswordUser();
		// Uid and UserName from this stored user are needed for the request, so without it the
		// screen closes before any views are bound.
		if (null == user3 || TextUtils.isEmpty(user3.HideMobile)) {
			ToastUtil.show("用户信息有误，请重试");
			finish();
			return;
		}
		
		// password
		pwInput = (EditText) findViewById(R.id.login_set_pw);
		pwAgainInput = (EditText) findViewById(R.id.login_set_pw_again);
		
		submitButton = (Button) findViewById(R.id.login_ok);
		submitButton.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.login_back_view:
		case R.id.login_back_img:
			onBackPressed();
			break;
			
		case R.id.login_ok:
			submitNewPassword();
			break;
		}
	}
	@Override
	public boolean onHandleMessage(Message msg) {
		
		switch (msg.what) {
		case MSG_PASSWORD_CHANGED:
			ToastUtil.show("密码修改成功，请重新登录");
			// The stored user is cleared only after success, so a failed attempt can still be
			// retried with the same data.
			BookDbHelper.clearFindPasswordUser();
			finish();
			break;
			
		case MSG_PASSWORD_DONE:
			dismissProgressDialog();
			break;
			
		default:
			return super.onHandleMessage(msg);
		}
		return true;
	}
	void submitNewPassword() {
		String pw = pwInput.getText().toString();
		String pwAgain = pwAgainInput.getText().toString();
		
		// Empty fields are checked first, then equality. For example, "abc" and "abd" pass the
		// empty check and then fail the match.
		if (TextUtils.isEmpty(pw) || TextUtils.isEmpty(pwAgain)) {
			ToastUtil.show("密码不能为空");
		} else if (!pw.equals(pwAgain)){
			ToastUtil.show("两次密码不一致");
		} else {
			showProgressDialog("设置中");
			
			final FindPwStep3Activity activity = this;
			WebWrapper.FindPasswordReq req = new WebWrapper.FindPasswordReq(
					user3.Uid, user3.UserName, pw, msgCode);
			WebWrapper.findPassword(req, new WebWrapper.FindPasswordCb() {
				@Override
				public void onFindPassword(int status, WebWrapper.FindPasswordRsp data) {
					Logger.d(log, "onFindPassword");
					if (0 == status && null != data) {
						// Code 0 means changed, and code 1 shows the server's text. Other codes
						// only close the dialog.
						if (0 == data.Code) {
							activity.sendMsg(MSG_PASSWORD_CHANGED, "");
						} else if (1 == data.Code) {
							activity.sendMsg(MSG_SHOW_TOAST, data.Message);
						}
					} else {
						// data error
						activity.sendMsg(MSG_SHOW_TOAST, "数据连接错误");
					}
					// Sent after every outcome, so the progress dialog opened above always closes.
					activity.sendMsg(MSG_PASSWORD_DONE, "");
				}
			});
		}
	}
}
