/*
 * Shows a web page whose title is replaced by the book name passed in the launching intent, and
 * reloads the page when it receives the message code its log labels as the login broadcast; any
 * other message goes to the base class.
 */
package com.nornenex.online;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.nornenex.account.Logger;
import com.nornenex.app.base.XXSYWebBaseActivity;

public class XXSYCheerActivity extends XXSYWebBaseActivity{

	private static final Logger.LogConfig log = new Logger.LogConfig(){
		@Override
		public String tag(){
			return XXSYCheerActivity.class.getSimpleName();
		}

		@Override
		public int logLevel(){
			return 0;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		String bookName = in.getStringExtra("bookName");
		// Without a "bookName" extra, the title set by the base class stays.
		if(bookName != null){
			mTitleTextView.setText(bookName);
		}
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
	
}
