/*
 * Web container screen built on XXSYWebBaseActivity. It sets the title and pull-to-refresh from
 * intent extras, reloads the page on a share broadcast or on base message 50331648, and acts as
 * the web view's close listener. On devices without a navigation bar it creates
 * AndroidBug5497Workaround in onCreate and passes it the header and web view heights in onLoadEnd,
 * which starts the resizing.
 */
package com.nornenex.javascript;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

import com.nornenex.account.NetworkUtil;
import com.nornenex.account.Logger;
import com.nornenex.account.ActivityTransition;
import com.nornenex.app.base.XXSYWebBaseActivity;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.view.autolayout.XXSYWebView;

public class WebEmptyContainerActivity extends XXSYWebBaseActivity
  implements XXSYWebView.CloseListener
{
  private static final Logger.LogConfig logConfig;
  /**
   * Registered in onCreate and unregistered in onDestroy; the action check keeps other actions
   * from triggering a reload.
   */
  private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      if ("com.nornenex.share".equals(intent.getAction())) {
        Logger.d(WebEmptyContainerActivity.logConfig, "onReceive: Constants.SHARE_ACTIVITY_BROCASTRECEIVER");
        reload();
      }
    }
  };
  private AndroidBug5497Workaround abug;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Logger.d(logConfig, "onCreate");
    mWebView.setOnCloseHdongListener(this);

    IntentFilter filterShareBroadcastReceiver = new IntentFilter();
    filterShareBroadcastReceiver.addAction("com.nornenex.share");
    registerReceiver(this.shareReceiver, filterShareBroadcastReceiver);

    // abug stays null when a navigation bar exists; onLoadEnd repeats this same check before using
    // it.
    if (!NetworkUtil.hasNavigationBar(this)) {
      this.abug = new AndroidBug5497Workaround(this, this.mStatusBarHeight);
    }
    Intent intent = getIntent();
    String title = intent.getStringExtra("web_title");
    // Refresh defaults to enabled when the extra is absent; a missing title gives null.
    boolean refreshEnable = intent.getBooleanExtra("refreshEnable", true);

    setTitle(title);
    mWebView.setRefreshEnable(refreshEnable);
  }

  protected void onResume()
  {
    super.onResume();

    // When XXSYBookDetailActivity.pendingCollect is true, the page function shoucang(true) runs
    // once and the flag is cleared, so later resumes do not repeat it.
    if (XXSYBookDetailActivity.pendingCollect) {
      mWebView.loadUrl("javascript:shoucang(true)");
      XXSYBookDetailActivity.pendingCollect = false;
    }
  }

  protected void onDestroy()
  {
    Logger.d(logConfig, "onDestroy-----");
    if (this.shareReceiver != null)
      unregisterReceiver(this.shareReceiver);
    super.onDestroy();
  }

  public void toBookDetailActivity(String url)
  {
    Logger.d(logConfig, "toBookDetailActivity-----url: " + url);
    Intent intent = new Intent(this, XXSYBookDetailActivity.class);
    intent.putExtra("web_activity_url", url);
    intent.putExtra("use_txt_close", true);
    startActivity(intent);
    ActivityTransition.forward(this);
  }

  public boolean onHandleMessage(Message msg)
  {
    boolean retValue = false;
    switch (msg.what) {
    // This code reloads the page and reports the message as handled; all other codes go to the
    // base class.
    case 50331648:
      Logger.d(logConfig, "onHandleMessage:MSG_BASE_BROADCAST_LOGIN");
      reload();
      retValue = true;
      break;
    default:
      retValue = super.onHandleMessage(msg);
    }
    return retValue;
  }

  static
  {
    logConfig = new Logger.LogConfig() {
      public String tag() {
        return WebEmptyContainerActivity.class.getSimpleName();
      }

      public int logLevel() {
        return 0;
      }
    };
  }

  public void close()
  {
    Logger.d(logConfig, "close()");
    // Posting to the header view runs finish and the back transition on the UI thread, whatever
    // thread called close.
    this.mHeaderLayout.post(new Runnable() {
      public void run() {
        finish();
        ActivityTransition.back(WebEmptyContainerActivity.this);
      }
    });
  }

  public void goback()
  {
    Logger.d(logConfig, "goback");
    this.mHeaderLayout.post(new Runnable() {
      public void run() {
        onBackPressed();
      }
    });
  }

  public void onLoadEnd()
  {
    super.onLoadEnd();

    if (!NetworkUtil.hasNavigationBar(this)) {
      this.abug.setLoadEnd(true, this.mHeaderLayout.getHeight(), this.mWebView.getHeight());
    }
  }
}
