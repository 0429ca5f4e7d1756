package com.nornenex.bookread.view.menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.bookread.page.ReadSettings;

/**
 * Click handler for the slide turn icon. It acts only when the settings report page turning
 * enabled and slide is not already selected, so a repeat click does not reload the book.
 */
class TurnModeClickListener implements View.OnClickListener {
	final ReadSettingView menuView;
	final ImageView slideModeIcon;
	final ImageView coverModeIcon;
	final ImageView curlModeIcon;
	final TextView noneModeLabel;

	TurnModeClickListener(final ReadSettingView menuView,
						  final ImageView slideModeIcon,
						  final ImageView coverModeIcon,
						  final ImageView curlModeIcon,
						  final TextView noneModeLabel) {
		this.menuView = menuView;
		this.slideModeIcon = slideModeIcon;
		this.coverModeIcon = coverModeIcon;
		this.curlModeIcon = curlModeIcon;
		this.noneModeLabel = noneModeLabel;
	}

	@Override
	public void onClick(View v) {
		if(ReadSettingView.getPresenter(menuView).getSettings().isPageTurnEnabled()){
			if(!slideModeIcon.isSelected()) {
				slideModeIcon.setSelected(true);
				coverModeIcon.setSelected(false);
				curlModeIcon.setSelected(false);
				noneModeLabel.setSelected(false);
				// All four turn flags are written, each with its own constant, before reloadBook
				// runs.
				ReadSettings.getInstance().setPresetLeftRightSpace(ReadSettings.SLIDE_TURN);
				ReadSettings.getInstance().setPresetUpDownSpace(ReadSettings.COVER_TURN);
				ReadSettings.getInstance().setPresetParagraphSpace(ReadSettings.CURL_TURN);
				ReadSettings.getInstance().setPresetLineSpace(ReadSettings.NONE_TURN);
				ReadSettingView.getPresenter(menuView).reloadBook();
			}
		}
	}
}
