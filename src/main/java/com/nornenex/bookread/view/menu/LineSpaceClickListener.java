/*
 * Handles taps on the middle line-spacing icon in the reading settings panel. It moves the
 * highlight to the middle icon and writes the preset side and top/bottom spacings, plus the middle
 * paragraph and line spacings, into the shared ReadSettings instance. It then has the presenter
 * reload the book so the pages are laid out again.
 */
package com.nornenex.bookread.view.menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.bookread.page.ReadSettings;

class LineSpaceClickListener implements View.OnClickListener {
   final ReadSettingView settingView;
   final ImageView middleView;
   final ImageView denseView;
   final ImageView sparseView;
   final TextView manualView;

   LineSpaceClickListener(ReadSettingView settings, ImageView middle, ImageView dense, ImageView sparse, TextView manual) {
      this.settingView = settings;
      this.middleView = middle;
      this.denseView = dense;
      this.sparseView = sparse;
      this.manualView = manual;
   }

   @Override
   public void onClick(View view) {
      // Nothing happens unless settings may change (isPageTurnEnabled). A click on the icon that is already
      // selected does not reload the book.
      if(ReadSettingView.getPresenter(this.settingView).getSettings().isPageTurnEnabled() && !this.middleView.isSelected()) {
         this.denseView.setSelected(false);
         this.middleView.setSelected(true);
         this.sparseView.setSelected(false);
         this.manualView.setSelected(false);
         // All four spacing values are written before reloadBook, so the reload lays out the text
         // with the complete new set rather than a mix of old and new values.
         ReadSettings.getInstance().setLeftRightSpacing(ReadSettings.presetLeftRightSpace);
         ReadSettings.getInstance().setUpDownSpacing(ReadSettings.presetUpDownSpace);
         ReadSettings.getInstance().setParagraphSpacing(ReadSettings.middleParagraphSpace);
         ReadSettings.getInstance().setLineSpacing(ReadSettings.middleLineSpace);
         ReadSettingView.getPresenter(this.settingView).reloadBook();
      }

   }
}
