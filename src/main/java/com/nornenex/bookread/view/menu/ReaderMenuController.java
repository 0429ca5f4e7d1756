package com.nornenex.bookread.view.menu;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.nornenex.app.ui.WindowContainer;
import com.nornenex.bookread.page.BookReadModel;
import com.nornenex.bookread.view.AutoMode;
import com.nornenex.bookread.view.PageTurnMode;
import com.nornenex.bookread.voice.bean.VoiceParamsBean;

/**
 * Contract between the reader menus and the screen that implements it. It fixes only the
 * signatures, so the units and ranges for brightness, speed, volume, spacing and font size come
 * from the implementation.
 */
public interface ReaderMenuController {

    BookReadModel getSettings();

    boolean isNightMode();

    void refreshMenu();

    void refreshPage();

    void jumpToChapter();

    void showChapterList();

    void showBookmarks();

    void showSearch();

    VoiceParamsBean getVoiceParams();

    /**
     * The menu's bookmark button: adds a bookmark at the page shown.
     */
    void showSettings();

    void showFontSettings();

    void showBrightness();

    WindowContainer getPageView();

    /**
     * Opens the speaker settings of the speech plugin (the voice menu's other-speaker item).
     */
    void startVoice();

    /** Starts listening on the page now shown (the menu's voice button). */
    void openVoiceService();

    void pauseVoice();

    void stopVoice();

    void saveProgress();

    /**
     * Returns a float while setBrightness takes an int; nothing here ties the two to one scale.
     */
    float adjustBrightness(float value);

    int getFontSize();

    void setBackgroundColor(int color);

    /**
     * The index is a position in the given adapter's list.
     */
    void onListItemSelected(AdapterView<?> adapter, int index);

    void bindAdapter(BaseAdapter adapter, int index);

    void setPageTurnMode(PageTurnMode mode);

    /**
     * Cover or 3D auto-read mode; true when auto reading starts.
     */
    void setAutoMode(AutoMode mode, boolean flag);

    void setVoiceParams(VoiceParamsBean params);

    void setFontName(String name);

    void setBookInfo(String title, String author, String path);

    void setLoading(boolean flag);

    void setPageMode(boolean flag, int mode);

    void setOptions(boolean flag1, boolean flag2);

    void setTextColor(int color);

    void setBold(boolean bold);

    boolean isAutoPage();

    void clearCache();

    void setFontSize(int size);

    void setAutoPage(boolean flag);

    void refreshContent();

    void setLineSpacing(int spacing);

    void setFullScreen(boolean flag);

    /**
     * Opens the one-time guide of the settings menu.
     */
    void showSettingGuide();

    void setTtsEnabled(boolean flag);

    void switchNightMode();

    void onMenuHide();

    void onBackPressed();

    void startTts();

    void stopTts();

    /**
     * Auto-read speed down by one step; returns the new speed (getFontSize is speed up).
     */
    int getTextColor();

    void setSpeed(int speed);

    void setShowTitle(boolean flag);

    void setBrightness(int value);

    void setShowStatusBar(boolean flag);

    boolean isShowTitle();

    void markRead();

    void setTtsSpeed(int speed);

    void setAutoBrightness(boolean flag);

    void resetReader();

    void setTtsVolume(int volume);

    void setTtsLoop(boolean flag);

    float getBrightness();

    void setPageIndex(int index);

    void setSettingsVisible(boolean flag);

    void hideMenu();

    void setVoiceEnabled(boolean flag);

    void reloadBook();

    void showLoading();

    String getBookName();

    void hideLoading();

    void closeBook();

    void openBook();

    /**
     * Opens the manual line-spacing window.
     */
    void showCatalog();

}
