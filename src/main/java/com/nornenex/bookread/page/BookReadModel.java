package com.nornenex.bookread.page;

import android.app.Activity;

import com.nornenex.bookread.page.BookReadListener;
import com.nornenex.bookread.page.ReaderState;
import com.nornenex.bookread.loader.BookLoader;
import com.nornenex.bookread.page.BookInfo;
import com.nornenex.bookread.page.model.ChapterEntry;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookread.view.PageTurnMode;

import java.util.List;

/**
 * Reader-wide model. It covers settings (font, theme, night mode, brightness, orientation,
 * volume-key turning, auto-read, sound), lifecycle hooks (start, pause, resume, stop, release) and
 * chapter access. The explicit abstract modifiers change nothing in an interface.
 */
public abstract interface BookReadModel {
    public abstract boolean applyFontAction(BookInfo paramBookInfo);

    public abstract void clearAction();

    /**
     * Declared without modifiers but still public and abstract like every other member, so
     * implementations must provide it.
     */
    void setFullScreenAction(boolean paramBoolean);

    public abstract BookLoader getBookLoader();

    public abstract BookInfo getBookInfoAction();

    public abstract int getCurrentModeAction();

    public abstract ReaderState getReaderState();

    public abstract float getFontSizeValue();

    public abstract float getLineSpacingValue(float paramFloat);

    public abstract BookReadListener getListener();

    public abstract int getPageCountAction();

    public abstract long getReadDurationAction();

    public abstract ReadParams getReadParamsAction();

    public abstract String getBookTitleAction();

    public abstract void setBookInfoAction(BookInfo paramBookInfo);

    public abstract void hideProgressAction();

    public abstract boolean isAutoReadAction();

    public abstract boolean isChargingAction();

    public abstract boolean isFullScreenAction();

    public abstract boolean isNightModeAction();

    public abstract boolean isOrientationLockedAction();

    public abstract boolean isPageTurnAllowed();

    public abstract boolean isReadingAction();

    public abstract boolean isStatusBarAction();

    public abstract boolean isVolumeTurnAction();

    public abstract void onCompleteAction();

    public abstract void onDownloadAction();

    public abstract void onErrorAction();

    public abstract void onFinishAction();

    public abstract void onRefreshAction();

    public abstract void onStartAction();

    public abstract void onStopAction();

    public abstract void resetAction();

    public abstract void setAutoTurnAction(int paramInt);

    /**
     * Switches auto-read on or off and passes the delay in the same call.
     */
    public abstract void setAutoReadAction(boolean isChecked, int delay);

    public abstract void setBrightnessAction(int paramInt, float paramFloat);

    public abstract void setFontAction(List<ChapterEntry> paramList);

    public abstract void setLevelAction(int paramInt);

    public abstract void setNightModeAction(boolean paramBoolean);

    public abstract void setOrientationLockAction(boolean paramBoolean);

    public abstract void setPageAction(int pageIndex);

    public abstract void setPageMarginAction(int marginSize);

    public abstract void setReadTimesAction(int paramInt);

    public abstract void setScrollAction(boolean paramBoolean);

    public abstract void setStatusAction(int paramInt);

    public abstract void setTurnPageSoundAction(boolean soundEnabled, boolean enabled);

    public abstract void setThemeAction(int resId);

    public abstract void applyThemeAction(String theme, String autoClass, String nightClass);

    public abstract void setVolumeAction(boolean paramBoolean);

    public abstract void setVolumeTurnAction(boolean paramBoolean);

    public abstract void setFontSizeAction(int paramInt);

    public abstract void setKeepScreenOnAction(boolean paramBoolean);

    public abstract void showProgressAction();

    public abstract void closeSettingsAction();

    public abstract boolean isLoadedAction();

    public abstract void pauseAction();

    public abstract void resumeAction();

    public abstract void releaseAction();

    public abstract void setAnimationEnabledAction(boolean paramBoolean);

    public abstract void setTouchEnabledAction(boolean paramBoolean);

    public abstract void setBackgroundAction(int paramInt);

    public abstract void setProgressAction(int paramInt);

    public abstract int getChapterIndexAction();

    public abstract int getPageIndexAction(boolean paramBoolean);

    public abstract void initAction(Activity activity, boolean paramBoolean, float paramFloat);

    public abstract void setListener(BookReadListener listener);

    public abstract void setPageTurnModeAction(PageTurnMode mode);

    /**
     * Chapters are addressed by int index here and in getChapterAction.
     */
    public abstract boolean isChapterLoadedAction(int paramInt);

    public abstract ChapterEntry getChapterAction(int index);

    /**
     * Chapter entries of the loaded book, the same type that setFontAction accepts.
     */
    public abstract List<ChapterEntry> getChapterListAction();

}
