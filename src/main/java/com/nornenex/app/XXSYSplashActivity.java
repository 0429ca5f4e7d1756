/*
 * Shows a poster image with a seconds countdown, both taken from the launching intent, and then
 * opens the main activity. A background thread decrements the countdown once per second and posts
 * tick messages. The handler updates the label and jumps to the main activity when the count
 * reaches zero. The shared counting flag ends the thread's loop and blocks a second jump; skip, a
 * poster tap and onDestroy all clear it.
 */
package com.nornenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tmall.wireless.tangram.util.ImageUtils;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.Logger;
import com.nornenex.account.R;
import com.nornenex.app.base.XXSYActvityBase;
import com.nornenex.online.XXSYBookDetailActivity;

public class XXSYSplashActivity extends XXSYActvityBase {
	private static final int TIMER_START_MSG = android.R.drawable.alert_dark_frame;
	private static final int TIMER_TICK_MSG = android.R.drawable.alert_light_frame;
	private static final Logger.LogConfig logger = new Logger.LogConfig() {
		@Override
		public String tag() {
			return XXSYSplashActivity.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};
	private ImageView posterView;
	private TextView timerView;
	private int countdown;
	private TextView skipView;
	private String jumpUrl;
	/**
	 * Read by the worker thread without synchronisation; clearing it stops the loop after its
	 * current sleep.
	 */
	private boolean counting = true;

	@Override
	protected View getContentView() {
		return View.inflate(this, R.layout.splash, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStatusBarView.setVisibility(View.GONE);

		posterView = (ImageView) findViewById(R.id.poster);
		timerView = (TextView) findViewById(R.id.timer);
		skipView = (TextView) findViewById(R.id.skip);
		skipView.setOnClickListener(this);
		posterView.setOnClickListener(this);
		Intent getData = getIntent();
		String imgUrl = getData.getStringExtra("imgUrl");
		// Defaults to 5 seconds. With timer=3 the label shows 3s, 2s, 1s, and the third tick
		// reaches 0, shows 0s and jumps.
		countdown = getData.getIntExtra("timer", 5);
		jumpUrl = getData.getStringExtra("jumpUrl");
		timerView.setText(countdown + "s");
		ImageUtils.doLoadImageUrl(posterView, imgUrl);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The flag is checked only between sleeps, so one extra tick may arrive after
				// stopping; the handler's counting check ignores it.
				while (counting) {
					try {
						Thread.sleep(1000);
						countdown--;
						sendMsg(TIMER_TICK_MSG, null);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	public boolean onHandleMessage(Message msg) {
		boolean consumed = false;

		switch (msg.what) {

			case TIMER_TICK_MSG: {
				Logger.log(logger, "onHandleMessage: TIMER_RSP");
				consumed = true;
				if ((countdown > 0)&&counting) {
					timerView.setText(countdown + "s");
				} else {
					timerView.setText("0s");
					// Only the first tick that reaches zero while counting is still true jumps, so
					// a skip followed by a late tick does not open the main activity twice.
					if(counting){
						jumpToMain();
					}
					counting = false;
				}
				break;
			}

			default: {
				consumed = super.onHandleMessage(msg);
				break;
			}
		}

		return consumed;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.poster:
				// A poster tap acts only when jumpUrl is non-empty and not "normal". It starts the
				// main activity first, so the detail page opens on top of it.
				if (!TextUtils.isEmpty(jumpUrl) && !"normal".equals(jumpUrl)) {
					counting = false;
					startActivity(new Intent(this, XXSYMainActivity.class));
					final Intent it = new Intent(this, XXSYBookDetailActivity.class);
					it.putExtra("web_activity_url", jumpUrl);
					it.putExtra("use_txt_close", true);
					startActivity(it);
					ActivityTransition.applyOpenTransition(this);
					finish();
				}
				break;
			case R.id.skip:
				counting = false;
				jumpToMain();
				break;
			default:
				break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the countdown loop so no ticks are posted after the activity is gone.
		counting = false;
	}

	private void jumpToMain() {
		startActivity(new Intent(this, XXSYMainActivity.class));
		finish();
	}
}
