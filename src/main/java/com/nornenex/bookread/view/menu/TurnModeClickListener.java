/*
 * Handles a click on the slide page-turn option. It acts only when the reader model reports page
 * turning enabled and the slide icon is not already selected. It then selects the slide icon,
 * deselects the other three options, writes the dense spacing presets into ReadSettings and
 * reloads the book through the presenter.
 */
package com.nornenex.bookread.view.menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.bookread.page.ReadSettings;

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
		// Clicking an already-selected icon, or any click while page turning is disabled, changes
		// nothing. The four presets are stored before reloadBook runs.
		if(ReadSettingView.getPresenter(menuView).getSettings().isPageTurnEnabled()){
			if(!slideModeIcon.isSelected()) {
				slideModeIcon.setSelected(true);
				coverModeIcon.setSelected(false);
				curlModeIcon.setSelected(false);
				noneModeLabel.setSelected(false);
				ReadSettings.getInstance().setPresetLeftRightSpace(ReadSettings.DENSE_LEFT_RIGHT_SPACE);
				ReadSettings.getInstance().setPresetUpDownSpace(ReadSettings.DENSE_UP_DOWN_SPACE);
				ReadSettings.getInstance().setPresetParagraphSpace(ReadSettings.DENSE_PARAGRAPH_SPACE);
				ReadSettings.getInstance().setPresetLineSpace(ReadSettings.DENSE_LINE_SPACE);
				ReadSettingView.getPresenter(menuView).reloadBook();
			}
		}
	}
}
