package com.nornenex.bookread.view.menu;

import com.nornenex.app.ui.WindowContainer;
import com.nornenex.bookread.view.AutoMode;

/**
 * Operations a reading menu can ask of the reader view: state queries, setting changes, scroll and
 * chapter navigation, menu visibility, and callbacks for page, chapter, battery, time and reading
 * start or pause.
 */
public interface ReadMenuView2 {

    void dismissMenu();

    String getBookTitle();

    int getProgress();

    boolean isFullScreen();

    boolean isNightMode();

    void refreshPage();

    void showLoading();

    void hideLoading();

    int getCurrentMode();

    boolean isVolumeTurnPage();

    boolean isOrientationLocked();

    void showToast();

    boolean isStatusBarShown();

    void openSettings();

    void closeSettings();

    void setBackgroundColor2(int color, int alpha);

    void setPageStyle(AutoMode mode, boolean leftHanded);

    void setFontFamily(String fontFamily);

    void setKeepScreenOn(boolean keepScreenOn);

    void setVolumeTurnPage(boolean volumeTurnPage);

    void setFontSize(int fontSize);

    void resetSettings();

    void applyTheme();

    void saveSettings();

    void updateProgress();

    void scrollToTop();

    void scrollToBottom();

    void selectChapter();

    void showBookmarks();

    void setAutoRead(boolean autoRead);

    void setLineSpacing(int lineSpacing);

    /**
     * Host window that menu dialogs are shown in.
     */
    WindowContainer getDialogHost();

    void setTurnPageSound(boolean enabled);

    void setPageMargin(int margin);

    int getBrightness();

    void hideMenu();

    void showMenu();

    void onPageChanged();

    void onChapterChanged();

    void onReadingStarted();

    void onReadingPaused();

    void onBatteryChanged();

    void onTimeTick();

    float getFontScale();
}
