/*
 * Opens the web subscription page for one chapter under the title 作品订阅, building the URL from the
 * "bookid" and "chapterid" intent extras.
 */
package com.nornenex.online;

import android.content.Intent;
import android.os.Bundle;

import com.nornenex.account.Logger;
import com.nornenex.account.UrlConstants;
import com.nornenex.app.base.XXSYWebBaseActivity;

public class XXSYSubscribeActivity extends XXSYWebBaseActivity {
	private static final Logger.LogConfig log = new Logger.LogConfig(){
		@Override
		public String tag(){
			return XXSYSubscribeActivity.class.getSimpleName();
		}

		@Override
		public int logLevel(){
			return 0;
		}
	};
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		Intent in = getIntent();
		String bookId = in.getStringExtra("bookid");
		String chapterId = in.getStringExtra("chapterid");
		// An absent extra is concatenated as the text null; for example, bookid 12 with no chapter
		// id gives ?bookid=12&chapterid=null.
		setUrl(UrlConstants.pageCursor  + "/Chapter/DingYue?bookid="+ bookId + "&chapterid=" + chapterId);
		setTitle("作品订阅");
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
