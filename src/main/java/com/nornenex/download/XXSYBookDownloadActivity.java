package com.nornenex.download;

import android.content.Intent;
import android.os.Bundle;

import com.nornenex.account.Logger;
import com.nornenex.account.UrlConstants;
import com.nornenex.app.base.XXSYWebBaseActivity;
import com.nornenex.view.autolayout.XXSYWebView;

/**
 * The chapter-download page of a book ("web_activity_url", titled with "bookName"). The page's
 * download progress is broadcast as ACTION_DOWNLOADING_YUJI with the percent done in "finished",
 * which the reader shows on its download button.
 */
public class XXSYBookDownloadActivity extends XXSYWebBaseActivity implements XXSYWebView.DownloadListener {

	private static final Logger.LogConfig log = new Logger.LogConfig() {
		@Override
		public String tag() {
			return XXSYBookDownloadActivity.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String bookName = getIntent().getStringExtra("bookName");
		if (bookName != null) {
			mTitleTextView.setText(bookName);
		}
		mWebView.setOnDownloadListener(this);
	}

	@Override
	public void onDownloading(int loadProgress, int totalSize, String name) {
		int percent = totalSize > 0 ? (int) (loadProgress * 100L / totalSize) : 0;
		Logger.log(log, "onDownloading: " + name + " " + percent + "%");
		sendProgress(percent);
	}

	@Override
	public void onDownloadFinished(String name, String path) {
		Logger.log(log, "onDownloadFinished: " + name + ", " + path);
		sendProgress(100);
	}

	private void sendProgress(int percent) {
		Intent intent = new Intent(UrlConstants.ACTION_DOWNLOADING_YUJI);
		intent.putExtra("finished", percent);
		sendBroadcast(intent);
	}
}
