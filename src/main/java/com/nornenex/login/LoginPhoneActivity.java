/*
 * Lets a user sign in with a phone number and an SMS code, or move on to account, QQ, WeChat or
 * policy pages. Tapping the code link checks the input, starts a 60-second countdown and asks the
 * server for a code; the login button sends the number and code. Both server callbacks report back
 * through sendMsg, and onHandleMessage turns each code into a screen change: a picture check, a
 * fresh picture, the set-password page, a closed dialog or a stopped countdown. The timer, onClick
 * and the handler share isCodeCountingDown, which blocks a second code request while the countdown
 * runs.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.R;
import com.nornenex.app.XXSYLoadPageActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.thirdplatform.share.UmengAnalytics;

public class LoginPhoneActivity extends LoginBaseActivity {

    private static final Logger.LogConfig phoneLogger = new Logger.LogConfig() {

        @Override
        public String tag() {
            return LoginPhoneActivity.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private LoginHeader loginHeader;
    private EditText phoneInput;
    private EditText msgCodeInput;
    private TextView msgCodeGetView;
    private EditText imgCodeInput;
    private ImageView imgCodeView;
    private LinearLayout imgCodeLayout;
    private Button loginButton;
    private TextView loginAccountView;
    private ImageView qqLoginButton;
    private ImageView wxLoginButton;
    private LinearLayout ruleLayout;
    private TextView serviceView;

    /**
     * Set from a code request until the timer ends or MSG_RESET_SEND_CODE arrives; onClick ignores
     * code taps while it is true.
     */
    private boolean isCodeCountingDown;
    private CountDownTimer sendCodeTimer;

    /**
     * Holds what loginWithCode last read, so MSG_NEW_USER can hand the same number and code to
     * LoginSetPWActivity.
     */
    String phoneNumber;

    String msgCode;

    private static final int MSG_RESERVED_0 = 17956864;
    private static final int MSG_SHOW_IMG_CODE = 17956865;
    private static final int MSG_NEW_USER = 17956866;
    private static final int MSG_IMG_CODE_ERROR = 17956867;
    private static final int MSG_HIDE_LOADING = 17956868;
    private static final int MSG_RESET_SEND_CODE = 17956869;

    @Override
    protected View getContentView() {
        return View.inflate(this, R.layout.login_phone, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginHeader = (LoginHeader) findViewById(R.id.loginHeader);
        // The header forwards its back taps here, and onClick handles them by view id.
        loginHeader.setOnClick(this);

        final LoginPhoneActivity self = this;
        // Counts 60 000 ms in 1 000 ms steps and shows whole seconds left; for example, 42 500 ms
        // remaining shows 42, because the long division drops the fraction.
        sendCodeTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished != 0) {
                    msgCodeGetView.setText(millisUntilFinished / 1000 + "秒");
                } else {
                    self.isCodeCountingDown = false;
                    msgCodeGetView.setText("获取短信验证码");
                }
            }

            @Override
            public void onFinish() {
                // Clearing the flag and restoring the link text lets the user ask for a new code.
                self.isCodeCountingDown = false;
                msgCodeGetView.setText("获取短信验证码");
            }
        };

        phoneInput = (EditText) findViewById(R.id.phone_input_et);
        msgCodeInput = (EditText) findViewById(R.id.msg_code_input);
        msgCodeGetView = (TextView) findViewById(R.id.msg_code_get);

        imgCodeInput = (EditText) findViewById(R.id.img_code_input);
        imgCodeView = (ImageView) findViewById(R.id.img_code_get);
        imgCodeLayout = (LinearLayout) findViewById(R.id.img_code_layout);

        loginButton = (Button) findViewById(R.id.login_btn);
        loginAccountView = (TextView) findViewById(R.id.login_account);
        qqLoginButton = (ImageView) findViewById(R.id.qq_login);
        wxLoginButton = (ImageView) findViewById(R.id.wx_login);
        ruleLayout = (LinearLayout) findViewById(R.id.rule_layout);
        serviceView = (TextView) findViewById(R.id.service);

        msgCodeGetView.setOnClickListener(this);
        imgCodeView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginAccountView.setOnClickListener(this);
        qqLoginButton.setOnClickListener(this);
        wxLoginButton.setOnClickListener(this);
        ruleLayout.setOnClickListener(this);
        serviceView.setOnClickListener(this);
    }

    @Override
    public boolean onHandleMessage(Message msg) {

        // Handled codes return true; any other code goes to the base handler, and its result is
        // returned.
        switch (msg.what) {
            // The server asked for a picture check (response code 9). The picture is loaded and
            // its input row shown, so the next requestMsgCode sends needPicCheck 1.
            case MSG_SHOW_IMG_CODE: {
                ToastUtil.show("请输入验证码");
                loadVerifyCode(imgCodeView);
                imgCodeLayout.setVisibility(View.VISIBLE);

            }
            break;
            // Wrong picture code (response code 2): only a new picture is loaded, and the row
            // stays visible.
            case MSG_IMG_CODE_ERROR: {
                ToastUtil.show("图形验证码错误");
                loadVerifyCode(imgCodeView);

            }
            break;
            // Unknown number (response code 10): the number, the SMS code and the caller's
            // to_login_page_src extra (-1 when absent) go to the password page, and this page
            // closes.
            case MSG_NEW_USER: {
                ToastUtil.show("您是新用户，请设置登录密码");
                Intent intent = new Intent(this, LoginSetPWActivity.class);
                intent.putExtra("phoneNumb", phoneNumber);
                intent.putExtra("msgCode", msgCode);
                intent.putExtra("to_login_page_src", getIntent().getIntExtra("to_login_page_src", -1));
                startActivity(intent);
                ActivityTransition.enterPage(this);
                finish();
            }
            break;
            case MSG_HIDE_LOADING: {
                dismissProgressDialog();
            }
            break;
            // Cancelling the timer and clearing the flag at once lets the user ask again right
            // after a failed send, instead of waiting out the 60 seconds.
            case MSG_RESET_SEND_CODE: {
                isCodeCountingDown = false;
                msgCodeGetView.setText("获取短信验证码");
                sendCodeTimer.cancel();
            }
            break;
            default:
                return super.onHandleMessage(msg);
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; the switch below then handles this page's own
        // views.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.login_back_img:
            case R.id.login_back_view:
                onBackPressed();
                break;
            case R.id.msg_code_get: {
                // While a countdown runs, the tap sends no request and logs no event.
                if (isCodeCountingDown) {
                    break;
                }

                UmengAnalytics.onEvent(this, "login_phone_msg_code");
                requestMsgCode();
            }
            break;
            case R.id.img_code_get: {
                loadVerifyCode(imgCodeView);
            }
            break;
            case R.id.login_btn: {
                UmengAnalytics.onEvent(this, "login_phone_btn");
                loginWithCode();
            }
            break;
            // Opens the password login page with the same source extra and closes this one.
            case R.id.login_account: {
                startActivity(new Intent(this, LoginAccountActivity.class)
                        .putExtra("to_login_page_src", getIntent().getIntExtra("to_login_page_src", -1)));
                ActivityTransition.enterPage(this);
                finish();

            }
            break;
            case R.id.qq_login: {
                loginWithQq();
            }
            break;
            case R.id.wx_login: {
                loginWithWx();
            }
            break;
            case R.id.rule_layout: {
                Intent intent = new Intent(LoginPhoneActivity.this,
                        XXSYLoadPageActivity.class);
                Entity.WebViewParams params = new Entity.WebViewParams(UrlConstants.PRIVACY_URL,
                        "隐私政策和服务协议", 0);
                intent.putExtra("web", params);

                startActivity(intent);
                ActivityTransition.enterPage(this);
            }
            break;
            // Unlike the policy link, this page opens without the enter-page transition.
            case R.id.service: {
                Intent intent = new Intent(LoginPhoneActivity.this,
                        XXSYLoadPageActivity.class);
                Entity.WebViewParams params = new Entity.WebViewParams(UrlConstants.SERVICE_URL,
                        "建议/客服", 0);
                intent.putExtra("web", params);

                startActivity(intent);
            }
            break;
            default:
                break;
        }

    }

    /**
     * Reads the number and, when the picture row is visible, the picture code; if either is empty,
     * a toast shows and nothing is sent.
     */
    void requestMsgCode() {
        final String phoneNum = phoneInput.getText().toString();
        String imgCode = "";

        int needPicCheck = 0;
        // The row's visibility is the only record that the server asked for a picture check.
        if (imgCodeLayout.getVisibility() == View.VISIBLE) {
            needPicCheck = 1;
        }

        if (TextUtils.isEmpty(phoneNum)) {
            ToastUtil.show("请输入手机号码");
            return;
        }

        if (1 == needPicCheck) {
            imgCode = imgCodeInput.getText().toString();
            if (TextUtils.isEmpty(imgCode)) {
                ToastUtil.show("请输入图片验证码");
                return;
            }
        }

        // The countdown starts before the reply arrives, so a second tap during a slow request is
        // ignored.
        isCodeCountingDown = true;
        sendCodeTimer.start();
        final LoginPhoneActivity self = this;
        WebWrapper.getLoginCode(new WebWrapper.GetLoginCodeReq(phoneNum, needPicCheck,
                        imgCode),
                new WebWrapper.GetLoginCodeCb() {
                    @Override
                    public void onGetLoginCode(int errCode, WebWrapper.GetLoginCodeRsp rsp) {
                        Logger.debug(phoneLogger, "onGetLoginCode");
                        // A transport error or a missing body shows a connection toast and resets
                        // the countdown.
                        if (errCode != 0 || rsp == null) {
                            self.sendMsg(MSG_SHOW_TOAST, "数据连接错误");
                            self.sendMsg(MSG_RESET_SEND_CODE, "");
                            return;
                        }

                        // Code 0 means the SMS was sent and leaves the countdown running. Code 1
                        // shows the server's text, 2 refreshes the picture, 8 tells the user to
                        // sign in with account and password, and 9 asks for a picture check. Every
                        // non-zero code, listed or not, then resets the countdown.
                        if (0 == rsp.Code) {
                            self.sendMsg(MSG_SHOW_TOAST, "验证码发送成功");
                        } else {
                            if (1 == rsp.Code) {
                                self.sendMsg(MSG_SHOW_TOAST, rsp.Message);
                            } else if (2 == rsp.Code) {
                                self.sendMsg(MSG_IMG_CODE_ERROR, "");
                            } else if (8 == rsp.Code) {
                                self.sendMsg(MSG_SHOW_TOAST, "请用账号密码登录");
                            } else if (9 == rsp.Code) {
                                self.sendMsg(MSG_SHOW_IMG_CODE, "");
                            }

                            self.sendMsg(MSG_RESET_SEND_CODE, "");
                        }
                    }
                });

    }

    /**
     * Stores the number and code in fields before checking them, so MSG_NEW_USER later forwards
     * exactly what was sent; an empty value stops with a toast before the progress dialog opens.
     */
    void loginWithCode() {
        phoneNumber = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtil.show("请输入手机号码");
            return;
        }

        msgCode = msgCodeInput.getText().toString();
        if (TextUtils.isEmpty(msgCode)) {
            ToastUtil.show("请输入短信验证码");
            return;
        }

        final LoginPhoneActivity self = this;

        showProgressDialog("登录中");
        // The third value is empty here; LoginSetPWActivity makes the same call with the new
        // password in that place.
        WebWrapper.loginByCode(new WebWrapper.LoginByCodeReq(phoneNumber, msgCode, ""),
                new WebWrapper.LoginByCodeCb() {
                    @Override
                    public void onLoginByCode(int errCode, WebWrapper.LoginByCodeRsp rsp) {
                        Logger.debug(phoneLogger, "onLoginByCode");
                        // Code 0 forwards the response as MSG_LOGIN_BY_CODE, 1 shows the server's
                        // text and 10 starts the new-user path; other codes show nothing.
                        // MSG_HIDE_LOADING follows in every case, closing the dialog opened above.
                        if (errCode != 0 || rsp == null) {
                            self.sendMsg(MSG_SHOW_TOAST, "登录失败");
                        } else if (0 == rsp.Code) {
                            self.sendMsg(MSG_LOGIN_BY_CODE, rsp);
                        } else if (1 == rsp.Code) {
                            self.sendMsg(MSG_SHOW_TOAST, rsp.Message);
                        } else if (10 == rsp.Code) {
                            self.sendMsg(MSG_NEW_USER, "");
                        }

                        self.sendMsg(MSG_HIDE_LOADING, "");
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick from writing to the views of a destroyed page.
        if (sendCodeTimer != null) {
            sendCodeTimer.cancel();
        }
        super.onDestroy();
    }

}
