/*
 * Lets a user whose phone number the server did not know choose a password. It takes the number
 * and SMS code that LoginPhoneActivity put in the intent. On confirm, it repeats the code login
 * with the typed password. The callback posts a message code, and onHandleMessage turns it into a
 * toast or a closed dialog.
 */
package com.nornenex.login;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.R;
import com.nornenex.app.webservice.WebWrapper;

public class LoginSetPWActivity extends LoginBaseActivity {

    private static final Logger.LogConfig setPasswordLogger = new Logger.LogConfig() {

        @Override
        public String tag() {
            return LoginSetPWActivity.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private LoginHeader loginHeader;
    private Button confirmButton;
    private EditText passwordInput;

    /**
     * Read from the phoneNumb and msgCode extras in onCreate; each is null if the starting intent
     * lacked it.
     */
    private String phoneNumber;

    private String msgCode;

    private static final int MSG_RESERVED_0 = 18022400;
    private static final int MSG_SET_PW_FAILED = 18022401;
    private static final int MSG_SET_PW_DONE = 18022402;

    @Override
    protected View getContentView() {
        return View.inflate(this, R.layout.login_first_set_password, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        phoneNumber = getIntent().getStringExtra("phoneNumb");
        msgCode = getIntent().getStringExtra("msgCode");

        Logger.debug(setPasswordLogger, "phoneNumb:" + phoneNumber);

        loginHeader = (LoginHeader) findViewById(R.id.loginHeader);
        // Back taps from the header reach onClick, which calls onBackPressed.
        loginHeader.setOnClick(this);

        confirmButton = (Button) findViewById(R.id.password_sure);
        passwordInput = (EditText) findViewById(R.id.password_set_input);

        confirmButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.login_back_img:
            case R.id.login_back_view:
                onBackPressed();
                break;
            case R.id.password_sure: {
                submitPassword();
            }
            break;
            default:
                break;
        }
    }


    /**
     * MSG_SET_PW_FAILED shows the server's or the network's error text; MSG_SET_PW_DONE closes the
     * progress dialog. Other codes go to the base handler, and the result of that call is returned.
     */
    @Override
    public boolean onHandleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case MSG_SET_PW_FAILED: {
                ToastUtil.show((String) msg.obj);
                handled = true;
            }
            break;
            case MSG_SET_PW_DONE: {
                dismissProgressDialog();
                handled = true;
            }
            break;
            default:
                handled = super.onHandleMessage(msg);
                break;
        }
        return handled;
    }


    /**
     * An empty password shows a toast and sends nothing. Otherwise a progress dialog opens, and
     * the phone page's loginByCode call runs again with the password as its third value.
     */
    private void submitPassword() {
        String passwd = passwordInput.getText().toString();
        if (TextUtils.isEmpty(passwd)) {
            ToastUtil.show("设置密码不能为空");
            return;
        }

        showProgressDialog("密码设置中");
        final LoginSetPWActivity self = this;
        WebWrapper.loginByCode(new WebWrapper.LoginByCodeReq(
                        phoneNumber, msgCode, passwd),
                new WebWrapper.LoginByCodeCb() {
                    @Override
                    public void onLoginByCode(int errCode, WebWrapper.LoginByCodeRsp rsp) {
                        Logger.debug(setPasswordLogger, "LoginSetPW onLoginByCode");
                        // A failure and code 1 both show their text through MSG_SET_PW_FAILED, and
                        // code 0 forwards the response as MSG_LOGIN_BY_CODE; other codes show
                        // nothing. MSG_SET_PW_DONE is sent in every case, so the dialog always
                        // closes.
                        if (errCode != 0 || rsp == null) {
                            self.sendMsg(MSG_SET_PW_FAILED, "登录失败,请重试");
                        } else if (0 == rsp.Code) {
                            self.sendMsg(MSG_LOGIN_BY_CODE, rsp);
                        } else if (1 == rsp.Code) {
                            self.sendMsg(MSG_SET_PW_FAILED, rsp.Message);
                        }

                        self.sendMsg(MSG_SET_PW_DONE, "");
                    }
                });
    }

}
