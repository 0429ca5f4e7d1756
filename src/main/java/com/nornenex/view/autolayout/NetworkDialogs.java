/*
 * When NetworkUtil reports no network, shows a confirm dialog that offers to open system settings
 * or to cancel. Both overloads check the network first and return true only when they put a dialog
 * on screen. The second overload adds no back-key listener and can finish the activity from the
 * cancel button.
 */
package com.nornenex.view.autolayout;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.nornenex.account.R;
import com.nornenex.account.NetworkUtil;

public class NetworkDialogs {

	private static NetworkDialogs instance;

	/**
	 * Creates the shared instance on the first call. The class keeps no other state.
	 */
	public static NetworkDialogs getInstance() {
		if (instance == null) {
			instance = new NetworkDialogs();
		}
		return instance;
	}

	/**
	 * 如果网络不可用(网络未连接)，显示提示对话框(设置网络)
	 * @param activity
	 * @return 是否显示了提示对话框
	 */
	public boolean showNoNetworkDialog(final Activity activity) {
		if (!NetworkUtil.isNetworkAvailable()) {
			final ConfirmDialog dialog = new ConfirmDialog(activity);
			dialog.setTitleText(R.string.title_dialog);
			dialog.setMessage(R.string.no_network);
			dialog.setCanceledOnTouchOutside(false);

			// Back cancels on both the down and the up event. Returning false lets the dialog's
			// own key handling run as well.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.cancel();

					}
					return false;
				}
			});
			dialog.setPositiveButton(R.string.set_network,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.cancel();

							// SDK_INT 11 and above opens the general settings screen. Level 10 and
							// below opens wireless settings directly.
							if (Build.VERSION.SDK_INT > 10) {  //3.0以上
								activity.startActivity(new Intent(
										Settings.ACTION_SETTINGS));
							} else {
								activity.startActivity(new Intent(
										Settings.ACTION_WIRELESS_SETTINGS));
							}

						}
					});
			dialog.setNegativeButton(R.string.cancel,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
			dialog.show();
			
			return true;
		}
		return false;
	}
	
	/**
	 * Same prompt as the one-argument form, but with no key listener, so back is left to
	 * ConfirmDialog's own handling. isFinish matters only on the cancel button; the settings
	 * button never finishes the activity.
	 */
	public boolean showNoNetworkDialog(final Activity activity,final boolean isFinish) {
		if (!NetworkUtil.isNetworkAvailable()) {
			final ConfirmDialog dialog = new ConfirmDialog(activity);
			dialog.setTitleText(R.string.title_dialog);
			dialog.setMessage(R.string.no_network);
			dialog.setCanceledOnTouchOutside(false);

			dialog.setPositiveButton(R.string.set_network,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.cancel();

							if (Build.VERSION.SDK_INT > 10) {  //3.0以上
								activity.startActivity(new Intent(
										Settings.ACTION_SETTINGS));
							} else {
								activity.startActivity(new Intent(
										Settings.ACTION_WIRELESS_SETTINGS));
							}

						}
					});
			dialog.setNegativeButton(R.string.cancel,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.cancel();
							if(isFinish){
								activity.finish();
							}
						}
					});
			dialog.show();
			
			return true;
		}
		return false;
	}
}
