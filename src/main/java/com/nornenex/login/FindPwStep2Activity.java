/*
 * Drives the second step of password recovery: it reads the recovery user stored by BookDbHelper,
 * shows the masked phone number and an image code, requests an SMS code and then checks it with
 * the server. Both network callbacks leave the views alone; they post message codes through
 * sendMsg, and onHandleMessage updates the UI. The smsSending flag and smsTimer together lock the
 * SMS button during a request and the 60-second countdown that follows. verifySmsCode saves the
 * typed code in msgCode, and on success it is passed to FindPwStep3Activity.
 */
package com.nornenex.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.account.BookDbHelper;
import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.R;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;

public class FindPwStep2Activity extends LoginBaseActivity {
	private static final Logger.LogConfig log = new Logger.LogConfig() {
		@Override
		public String tag() {
			return FindPwStep2Activity.class.getSimpleName();
		}
		@Override
		public int logLevel() {
			return 0;
		}
	};
	/**
	 * Message codes posted from the network callbacks and matched in onHandleMessage; any code not
	 * listed there goes to the base class.
	 */
	private static final int MSG_RESERVED = 18219008;
	private static final int MSG_IMAGE_CODE_ERROR = 18219009;
	private static final int MSG_VERIFY_PASSED = 18219010;
	private static final int MSG_VERIFY_DONE = 18219011;
	private static final int MSG_SMS_REQUEST_DONE = 18219012;
	@Override
	protected View getContentView() {
		return View.inflate(this, R.layout.login_get_password_2, null);
	}
	
	// header
	private LoginHeader header;
	
	// mobile
	private EditText mobileInput;
	private EditText imgCodeInput;
	private EditText msgCodeInput;
	private TextView msgCodeGet;
	/**
	 * True from the moment a request starts until the countdown ends or the request fails; it
	 * stops repeat taps on msgCodeGet.
	 */
	private boolean smsSending;
	private CountDownTimer smsTimer;
	private ImageView imgCodeGet;
	private Button nextButton;
	private Entity.FindPasswordUser user2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// header
		header = (LoginHeader) findViewById(R.id.loginHeader);
		header.setOnClick(this);
		
		// user
		user2 = BookDbHelper.getFindPasswordUser();
		// Uid and Mobile from this user are needed by both requests, so without it the screen
		// closes. Returning before the timer is built leaves smsTimer null, which is why onDestroy
		// checks it.
		if (null == user2 || TextUtils.isEmpty(user2.HideMobile)) {
			ToastUtil.show("用户信息有误，请重试");
			finish();
			return;
		}
		
		// mobile
		mobileInput = (EditText) findViewById(R.id.name);
		imgCodeInput = (EditText) findViewById(R.id.img_code_input);
		msgCodeInput = (EditText) findViewById(R.id.msg_code_input);
		msgCodeGet = (TextView) findViewById(R.id.msg_code_get);
		imgCodeGet = (ImageView) findViewById(R.id.img_code_get);
		nextButton = (Button) findViewById(R.id.next);
		
		msgCodeGet.setOnClickListener(this);
		imgCodeGet.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		// Only the masked number is shown; the full Mobile field is what the requests send.
		mobileInput.setText(user2.HideMobile + "（绑定的手机号码）");
		loadVerifyCode(imgCodeGet);
		
		// Counts 60 seconds in 1-second steps. The label shows whole seconds, so 45300 ms left
		// shows as 45 because of integer division.
		smsTimer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// A tick with zero time left resets the button the same way onFinish does.
				if (0 != millisUntilFinished) {
					msgCodeGet.setText(millisUntilFinished/1000+"秒");
				} else {
					smsSending = false;
					msgCodeGet.setText("获取短信验证码");
				}
			}
			@Override
			public void onFinish() {
				smsSending = false;
				msgCodeGet.setText("获取短信验证码");
			}
		};
	}
	@Override
	protected void onDestroy() {
		if (null != smsTimer) {
			smsTimer.cancel();
		}
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.msg_code_get:
			// Taps are ignored while a request or countdown is running.
			if (!smsSending) {
				requestSmsCode();
			}
			break;
			
		case R.id.login_back_view:
		case R.id.login_back_img:
			onBackPressed();
			break;
			
		case R.id.next:
			verifySmsCode();
			break;
			
		case R.id.img_code_get:
			loadVerifyCode(imgCodeGet);
			break;
		}
	}
	@Override
	public boolean onHandleMessage(Message msg) {
		
		switch (msg.what) {
		case MSG_IMAGE_CODE_ERROR:
			ToastUtil.show("输入的图片验证码错误");
			loadVerifyCode(imgCodeGet);
			break;
			
		case MSG_VERIFY_PASSED:
			// create intent
			Intent i = new Intent(this, FindPwStep3Activity.class);
			// The verified SMS code goes to step 3, which sends it along with the new password.
			i.putExtra("msgcode", msgCode);
			// finish
			startActivity(i);
			ActivityTransition.applyExitAnimation(this);
			finish();
			break;
			
		case MSG_VERIFY_DONE:
			dismissProgressDialog();
			break;
			
		// A failed request stops the countdown and frees the button at once. After a success (Code
		// 0) the countdown keeps running.
		case MSG_SMS_REQUEST_DONE:
			smsSending = false;
			msgCodeGet.setText("获取短信验证码");
			smsTimer.cancel();
			break;
			
		default:
			return super.onHandleMessage(msg);
		}
		return true;
	}
	
	/**
	 * Needs a non-empty image code. It locks the button and starts the countdown before the call,
	 * so a second tap during the request does nothing.
	 */
	void requestSmsCode() {
		final FindPwStep2Activity activity = this;
		String img = imgCodeInput.getText().toString();
		if (TextUtils.isEmpty(img)) {
			ToastUtil.show("请输入图片验证码");
			return;
		}
		
		smsSending = true;
		smsTimer.start();
		
		WebWrapper.GetFindPwSmsCodeReq req = new WebWrapper.GetFindPwSmsCodeReq(
				user2.Uid, user2.Mobile, img);
		WebWrapper.getFindPwSmsCode(req, new WebWrapper.GetFindPwSmsCodeCb() {
			@Override
			public void onGetFindPwSmsCode(int status, WebWrapper.GetFindPwSmsCodeRsp data) {
				Logger.d(log, "onGetFindPwSmsCode");
				if (0 == status && null != data) {
					// Code 0 means sent. Code 1 shows the server text and reloads the image code,
					// and code 2 only reloads it. Every non-zero code, and every transport
					// failure, ends with MSG_SMS_REQUEST_DONE.
					if (0 == data.Code) {
						activity.sendMsg(MSG_SHOW_TOAST, "短信验证码已发送");
					} else {
						if (1 == data.Code) {
							activity.sendMsg(MSG_SHOW_TOAST, data.Message);
							activity.sendMsg(MSG_IMAGE_CODE_ERROR, "");
						} else if (2 == data.Code) {
							activity.sendMsg(MSG_IMAGE_CODE_ERROR, "");
						}
						activity.sendMsg(FindPwStep2Activity.MSG_SMS_REQUEST_DONE, "");
					}
				} else {
					// data error
					activity.sendMsg(MSG_SHOW_TOAST, "数据连接错误");
					activity.sendMsg(FindPwStep2Activity.MSG_SMS_REQUEST_DONE, "");
				}
			}
		});
	}
	
	/**
	 * Written by verifySmsCode and read later when MSG_VERIFY_PASSED is handled.
	 */
	String msgCode = "";
	void verifySmsCode() {
		msgCode = msgCodeInput.getText().toString();
		// check msgcode
		if (TextUtils.isEmpty(msgCode)) {
			ToastUtil.show("请输入短信验证码");
			return;
		}
		
		// The dialog is closed by MSG_VERIFY_DONE, which the callback sends after every outcome.
		showProgressDialog("加载中");
		
		final FindPwStep2Activity activity = this;
		WebWrapper.VerifyFindPwSmsCodeReq req = new WebWrapper.VerifyFindPwSmsCodeReq(
				user2.Uid, user2.Mobile, msgCode);
		WebWrapper.verifyFindPwSmsCode(req, new WebWrapper.VerifyFindPwSmsCodeCb() {
			@Override
			public void onVerifyFindPwSmsCode(int status, WebWrapper.VerifyFindPwSmsCodeRsp data) {
				Logger.d(log, "onVerifyFindPwSmsCode");
				if (0 == status && null != data) {
					if (0 == data.Code) {
						// Posted before MSG_VERIFY_DONE, so the move to step 3 is queued before
						// the dialog closes.
						activity.sendMsg(FindPwStep2Activity.MSG_VERIFY_PASSED, "");
					} else if (1 == data.Code) {
						activity.sendMsg(MSG_SHOW_TOAST, data.Message);
					}
				} else {
					// data error
					activity.sendMsg(MSG_SHOW_TOAST, "数据连接错误");
				}
				activity.sendMsg(FindPwStep2Activity.MSG_VERIFY_DONE, "");
			}
		});
	}
}
