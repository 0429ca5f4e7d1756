/*
 * Shows the app version and handles two taps: the agreement text opens the agreement URL in
 * WebEmptyContainerActivity, and the back control goes through onBackPressed.
 */
package com.nornenex.personalcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nornenex.account.UrlConstants;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.R;
import com.nornenex.app.base.XXSYActvityBase;
import com.nornenex.javascript.WebEmptyContainerActivity;

public class AboutActivity extends XXSYActvityBase{

	private TextView versionText;
	private TextView agreementText;
	@Override
	protected View getContentView() {
		return View.inflate(this, R.layout.pc_about, null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		versionText = (TextView)findViewById(R.id.version_info);
		agreementText = (TextView) findViewById(R.id.xieyi);
		versionText.setText("版本：" + NetworkUtil.getVersionName());
		agreementText.setOnClickListener(this);
		// Both clickable views use this activity as their listener, so onClick below must handle
		// both ids after passing the click to the base class.
		findViewById(R.id.about_back).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.xieyi: {
			Intent intent = new Intent();
			intent.setClass(this, WebEmptyContainerActivity.class);
			// The receiving activity can only find these values under these exact keys, and the
			// three flags are all set to true.
			intent.putExtra("web_activity_url",UrlConstants.agreementUrl);
			intent.putExtra("use_txt_close", true);
			intent.putExtra("web_is_set_title", true);
			intent.putExtra("refreshEnable", true);
			this.startActivity(intent);
			ActivityTransition.enterTransition(this);
		}
		break;
		
		case R.id.about_back:
			this.onBackPressed();
			break;
		}
	}
	

}
