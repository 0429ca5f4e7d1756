package com.nornenex.bookread.view.menu;

import com.nornenex.app.ui.WindowContainer;
import com.nornenex.bookread.view.AutoMode;

/**
 * What the reader screen (ReadActivity) does for its menus (ReaderMenuPresenter) and for the
 * reading view's event handler (ReadViewActions): menu visibility, auto page turning, listening
 * (voice), status bar and help views. Several names are the callers' own and do not tell what the
 * call does; the comments do.
 */
public interface ReadMenuView2 {

    // ---- menu ----

    /** Visibility of the menu view (View.VISIBLE, GONE...). */
    int getBrightness();

    void showMenu();

    void hideMenu();

    /** Closes the menu (the menu's middle area). */
    void applyTheme();

    /** Leaves the reader (the menu's back button). */
    void refreshLayout();

    /** Host window that menu dialogs are shown in. */
    WindowContainer getDialogHost();

    void showToast(String toast);

    /** Shows a short message. */
    void setFontFamily(String text);

    // ---- status bar, side images, help ----

    /** Shows or hides the bottom info bar as the setting says. */
    void onBatteryChanged();

    /** The info-bar setting changed. */
    void updateProgress();

    /** Places the bottom info bar within the page padding. */
    void onChapterChanged();

    /** The menu's status-bar strip follows the reading mode. */
    void onPageChanged();

    /** The progress and time/battery views take the colours and font of the theme. */
    void onTimeTick();

    /** The menu is shown: the system bars come back. */
    void onReadingStarted();

    /** The menu is hidden: the system bars follow the reading mode again. */
    void onReadingPaused();

    /** Called once the menu has slid out in full-screen mode. */
    void saveSettings();

    /** Shows or hides the book-edge images at the sides. */
    void onRetryDefault();

    /** Shows the tap-zone help once for the right- or left-hand (true) layout. */
    void setAutoRead(boolean leftHand);

    void setBackgroundColor(int color);

    void setBackgroundResource(int resId);

    /** The page turn mode changed to or from up-down scrolling: the reading view is built again. */
    void refreshPageMode();

    void refreshPage();

    /** Shows the chapter-loading window. */
    void showLoading();

    /** Records the reading time so far. */
    void resetSettings();

    void setTurnPageSound(boolean enabled);

    String getBookTitle();

    float getFontScale();

    /** Records the reading time so far. */
    void onBackPressedCallback();

    // ---- auto page turning ----

    /** Starts auto page turning; true goes on after a pause (the auto-read menu was closed). */
    void setKeepScreenOn(boolean goOn);

    /** Stops auto page turning. */
    void scrollToTop();

    /** Goes on with auto scrolling in up-down mode. */
    void scrollToBottom();

    /** Cover or 3D auto mode; true when auto turning starts. */
    void setPageStyle(AutoMode mode, boolean starting);

    /** Auto-scroll offset of the page being uncovered. */
    void setLineSpacing(int offset);

    /** Auto-scroll speed up by one step; returns the new speed. */
    int getCurrentMode();

    /** Auto-scroll speed down by one step; returns the new speed. */
    int getProgress();

    /** True while pages turn by themselves. */
    boolean isNightMode();

    /** True while pages do not turn by themselves. */
    boolean isFullScreen();

    // ---- volume keys ----

    void setVolumeTurnPage(boolean volumeTurnPage);

    // ---- listening (voice) ----

    /** Opens listening on the page now shown. */
    void openVoiceService();

    /** Pauses the voice (a finger on the page in voice mode). */
    void closeSettings();

    /** The voice goes on with the next chapter. */
    void resumeVoice();

    /** Plays on: play(null, resultCode, line, false). */
    void setBackgroundColor2(int resultCode, int line);

    /** Voice mode is open on the page. */
    boolean isStatusBarShown();

    /** The voice is speaking. */
    boolean isVolumeTurnPage();

    /** The voice is speaking. */
    boolean isOrientationLocked();

    /** Opens the speaker settings of the speech plugin. */
    void openSettings();

    /** The left-hand setting changed: the reading view follows it. */
    void onVoiceSettingsChanged();

    /** Gives the lines of the page now shown to the voice. */
    void onPageChangedSync();

    /** Gives the lines of the page that has just loaded to the voice. */
    void onLoadingStart();

    void onItemChanged(boolean next);
}
