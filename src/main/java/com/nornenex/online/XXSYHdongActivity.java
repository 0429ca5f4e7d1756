/*
 * Hosts a web page with the header hidden and acts as the web view's close listener and user-name
 * listener. The page reloads when a "com.nornenex.share" broadcast reaches the receiver registered
 * in onCreate and removed in onDestroy, or when the base class delivers the message code its log
 * labels as the login broadcast. Calls from the web view are posted through the header view, so
 * finishing, going back and setting the result run on the UI thread. A renamed user is reported to
 * the caller only through the activity result.
 */
package com.nornenex.online;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.nornenex.account.Logger;
import com.nornenex.account.ActivityTransition;
import com.nornenex.app.base.XXSYWebBaseActivity;
import com.nornenex.view.autolayout.XXSYWebView;

public class XXSYHdongActivity extends XXSYWebBaseActivity implements XXSYWebView.UserNameListener,XXSYWebView.CloseListener {

	private static final Logger.LogConfig log = new Logger.LogConfig(){
		@Override
		public String tag(){
			return XXSYHdongActivity.class.getSimpleName();
		}

		@Override
		public int logLevel(){
			return 0;
		}
	};
	
	public static boolean active = false;
	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context,final Intent intent) {
                        String action = intent.getAction();
                        if("com.nornenex.share".equals(action)){
                        	Logger.info(log,"onReceive: Constants.SHARE_ACTIVITY_BROCASTRECEIVER");
                        	reload();
                        }
                }
        };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//初始化注册广播 
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nornenex.share");
		// Registered here and unregistered in onDestroy, so a "com.nornenex.share" broadcast
		// reloads the page for as long as the activity exists, even when it is not in front.
		registerReceiver(this.shareReceiver, filter);
		
		mHeaderLayout.setVisibility(View.GONE);
		mWebView.setOnCloseHdongListener(this);
		mWebView.setOnModifyUserNameListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops the receiver from reloading a page that is
		// being torn down.
		if (shareReceiver != null)
			unregisterReceiver(this.shareReceiver);
		super.onDestroy();
	}
	
	public boolean onHandleMessage(Message msg) {
		boolean bHandle = false;
		switch (msg.what) {
		case 50331648: {
			Logger.info(log,"onHandleMessage:MSG_BASE_BROADCAST_LOGIN");
			reload();
			bHandle = true;
		}
		break;
		
		default:
			bHandle = super.onHandleMessage(msg);
			break;
		}

		return bHandle;
	}

	@Override
	public void close() {
		// 关闭页面
		Logger.info(log,"close()");
		final XXSYHdongActivity self = this;
		// View.post queues the runnable on the thread that owns the header view, which is the UI
		// thread.
		mHeaderLayout.post(new Runnable(){
			@Override
			public void run() {
				self.finish();
				ActivityTransition.exitTransition(self);
			}
		});
	}

	@Override
	public void goback() {
		// 返回上一页
		Logger.info(log,"goback");
		final XXSYHdongActivity self = this;
		mHeaderLayout.post(new Runnable(){
			@Override
			public void run() {
				// Going through onBackPressed lets the activity's own back handling decide what
				// happens, rather than finishing directly.
				self.onBackPressed();				
			}
		});
	}

	@Override
	public void onUserNameModified(final String userName, final String sessionCode) {
		// 修改用户名成功
		Logger.info(log,"modifySuccess: username:" + userName);
		final XXSYHdongActivity self = this;
		mHeaderLayout.post(new Runnable(){
			@Override
			public void run() {
				// 返回修改成功，并且返回修改后的用户名
				Intent intent=new Intent();
				// The caller can only find the values under these exact keys, "modifiedName" and
				// "sesstionCode", and the result reaches it only once this activity finishes.
				intent.putExtra("modifiedName",userName);
				intent.putExtra("sesstionCode",sessionCode);  
				self.setResult(Activity.RESULT_OK,intent);
			}
		});
	}

}
