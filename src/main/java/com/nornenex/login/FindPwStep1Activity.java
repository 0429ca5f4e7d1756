/*
 * First step of password recovery: the user enters a user name, and the next button sends it to
 * WebWrapper.getUserByMobile. The asynchronous callback turns the result into handler messages.
 * onHandleMessage then either saves the returned user and moves to FindPwStep2Activity, or shows a
 * toast, and MSG_LOADING_END dismisses the loading dialog.
 */
package com.nornenex.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.BookDbHelper;
import com.nornenex.account.R;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;

public class FindPwStep1Activity extends LoginBaseActivity
{
  private static final int MSG_FIND_USER_REQUEST = 18153472;
  private static final int MSG_FIND_USER_SUCCESS = 18153473;
  private static final int MSG_LOADING_END = 18153474;
  private static final Logger.LogConfig logConfig = new Logger.LogConfig() {
    public String tag() {
      return FindPwStep1Activity.class.getSimpleName();
    }

    public int logLevel() {
      return 0;
    }
  };

  private LoginHeader headerView;
  private EditText nameEditText;
  private Button nextButton;

  /**
   * Lets the anonymous response callback log with this class's config.
   */
  static Logger.LogConfig getLogConfig() {
    return logConfig;
  }

  @Override
  protected View getContentView() {
    return View.inflate(this, R.layout.login_get_password_1, null);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.headerView = ((LoginHeader)findViewById(R.id.loginHeader));
    this.headerView.setOnClick(this);

    this.nameEditText = ((EditText)findViewById(R.id.name_editText));

    this.nextButton = ((Button)findViewById(R.id.findpw_step_1));
    this.nextButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    super.onClick(view);
    switch (view.getId()) {
    case R.id.findpw_step_1:
      findUser();
      break;
    case R.id.login_back_img:
    case R.id.login_back_view:
      onBackPressed();
      break;
    }
  }

  void findUser() {
    String userName = this.nameEditText.getText().toString();

    // An empty name stops here with a toast, before any dialog or request is started.
    if (TextUtils.isEmpty(userName)) {
      ToastUtil.show("请输入用户名");
      return;
    }

    showProgressDialog("加载中");

    final FindPwStep1Activity activity = this;

    WebWrapper.getUserByMobile(new WebWrapper.GetUserByMobileReq(userName), new WebWrapper.GetUserByMobileCb() {
      public void onGetUserByMobile(int statusCode, WebWrapper.GetUserByMobileRsp getUserByMobileRsp) {
        Logger.i(FindPwStep1Activity.getLogConfig(), "onGetUserByMobile");
        // Success needs status 0, a non-null response and response Code 0. A non-zero Code shows
        // the server's Message, and anything else shows a connection error toast.
        if ((statusCode == 0) && (getUserByMobileRsp != null)) {
          if (getUserByMobileRsp.Code == 0) {
            activity.sendMsg(MSG_FIND_USER_SUCCESS, getUserByMobileRsp);
          } else {
            activity.sendMsg(MSG_SHOW_TOAST, getUserByMobileRsp.Message);
          }
        } else {
          activity.sendMsg(MSG_SHOW_TOAST, "数据连接错误");
        }

        // Sent on every path, so the progress dialog shown in findUser is dismissed after both
        // success and failure.
        activity.sendMsg(MSG_LOADING_END, "");
      }
    });
  }

  public boolean onHandleMessage(Message msg)
  {
    // Defaults to handled; only codes passed to the base class take its return value.
    boolean retValue = true;
    switch (msg.what) {
    case MSG_FIND_USER_SUCCESS:
      Logger.i(logConfig, "onHandleMessage: FIND_USER_SUCCESS");
      WebWrapper.GetUserByMobileRsp response = (WebWrapper.GetUserByMobileRsp)msg.obj;
      Entity.FindPasswordUser user = response.Data;
      // A null Data does nothing further; only IsBanding equal to 1 goes on, and any other value
      // shows a toast.
      if (user != null) {
        if (user.IsBanding == 1) {
          // The user is saved before step 2 starts, and this activity finishes so that back does
          // not return to step 1.
          BookDbHelper.saveUser(user);
          Intent intent = new Intent(this, FindPwStep2Activity.class);
          startActivity(intent);
          ActivityTransition.forward(this);
          finish();
        } else {
          ToastUtil.show("该账户未绑定手机号,请联系在线客服");
        }
      }
      break;
    case MSG_LOADING_END:
      dismissProgressDialog();
      break;
    default:
      retValue = super.onHandleMessage(msg);
    }

    return retValue;
  }
}
