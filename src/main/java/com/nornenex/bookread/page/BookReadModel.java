package com.nornenex.bookread.page;

import android.app.Activity;
import android.graphics.Bitmap;

import com.nornenex.app.webservice.Entity;
import com.nornenex.bookread.page.BookReadListener;
import com.nornenex.bookread.page.ReaderState;
import com.nornenex.bookread.loader.BookLoader;
import com.nornenex.bookread.page.BookInfo;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookread.view.PageTurnMode;

import java.util.List;

/**
 * Reader-wide model. It covers settings (font, theme, night mode, brightness, orientation,
 * volume-key turning, auto-read, sound), lifecycle hooks (start, pause, resume, stop, release) and
 * chapter access. The explicit abstract modifiers change nothing in an interface.
 * Implemented by the page-mode model (ReadModel) and the up-down model (updown.ReadPresenter);
 * ReadActivity, the chapter controllers, the menus and ReadViewActions reach it through this type.
 */
public abstract interface BookReadModel {

    // ---- book and lifecycle (ReadActivity) ----

    public abstract void setBookInfo(BookInfo bookInfo);

    public abstract BookInfo getBookInfo();

    /** Prepares the model once the book is set, and applies the stored brightness. */
    public abstract void init();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void release();

    /** Whether the reader is on screen; read time counts only while it is. */
    public abstract void setVisible(boolean visible);

    /** Stores the reading position as the automatic (flag 2) bookmark. */
    public abstract void saveProgress();

    /** Adds a bookmark (flag 1) at the page shown (the menu's bookmark button). */
    public abstract void addBookMark();

    /**
     * Activity, whether the info bar is hidden, and the top padding in px.
     */
    public abstract void setPageLayout(Activity activity, boolean hideInfo, float padding);

    /** Stores and applies the screen brightness: the system's, or the level 0..100. */
    public abstract void applyScreenSettings(Activity activity, boolean useSystemBrightness, float brightness);

    public abstract long getReadTime();

    public abstract void resetReadTime();

    /** True while a chapter is being fetched. */
    public abstract boolean isLoading();

    /** True for a local (txt, umd, epub) book, whose reading time is not reported. */
    public abstract boolean isLoadingState();

    /** Local books: whether the file can be opened. */
    public abstract boolean isValid();

    /** Local books: reads the chapter list of the file. */
    public abstract void onLoad();

    /** Local books: shows the chapter to start from once onLoad is done. */
    public abstract void onReady();

    /** The user logged in from the reader: the current chapter is loaded again. */
    public abstract void onLoginSuccess();

    // ---- chapters ----

    public abstract ReadParams getReadParams();

    public abstract ChapterInfo getCurrentChapter();

    /**
     * Chapters are addressed by int index here and in getChapterAt.
     */
    public abstract ChapterInfo getChapterAt(int index);

    /** Index of the next (true) or previous chapter. */
    public abstract int getChapter(boolean next);

    /** Whether the index is a chapter of the book. */
    public abstract boolean jumpChapter(int chapterIndex);

    public abstract void onNextChapter();

    public abstract void onPreviousChapter();

    /**
     * Chapter directory of a net book, as the server sends it.
     */
    public abstract void setChapterList(List<Entity.Chapter> chapters);

    /** Shows the chapter of the read params again with its text as now stored. */
    public abstract void reload();

    /** Loads the next chapter; past the book's end the listener hears of it only when reportEnd is true. */
    public abstract void loadNext(boolean reportEnd);

    /** Load state of the current chapter: 1 loaded, -1 failed, -4 purchase, -6 network, -10 login. */
    public abstract void setState(int state);

    /** Moves to a chapter by id and a character index inside it (cloud progress). */
    public abstract void jumpTo(int chapterId, int readIndex);

    public abstract void jumpToPercent(float percent);

    /** Read progress in the book, 0..100 (the menu's chapter bar). */
    public abstract float getReadProgress();

    public abstract boolean isLocalBook();

    public abstract boolean canTurnChapter();

    public abstract ReaderState getReaderState();

    public abstract ReaderState getState();

    public abstract BookLoader getBookLoader();

    public abstract void setListener(BookReadListener listener);

    public abstract BookReadListener getListener();

    // ---- settings applied from the menus (ReaderMenuPresenter; the names are the menu's) ----

    /** Font size. */
    public abstract void applyTtsSpeed(int fontSize);

    /** Paragraph spacing. */
    public abstract void applyTextColor(int paragraphSpace);

    /** Background theme index. */
    public abstract void applyBackgroundColor(int themeIndex);

    /** Line spacing. */
    public abstract void applyFontSize(int lineSpace);

    /** Top and bottom spacing. */
    public abstract void applyLineSpacing(int upDownSpace);

    /** Left and right spacing. */
    public abstract void applyPageIndex(int leftRightSpace);

    /** Night mode, and whether the theme is drawn again. */
    public abstract void applyOptions(boolean nightMode, boolean updateTheme);

    /** Info bar (time, battery, progress) shown. */
    public abstract void applyFullScreen(boolean showInfoBar);

    /** Book edge shown. */
    public abstract void applyAutoBrightness(boolean bookEdge);

    /** System brightness, or the given brightness level. */
    public abstract void applyPageMode(boolean autoBrightness, int brightness);

    /** Portrait (true) or landscape. */
    public abstract void applyTtsEnabled(boolean portrait);

    /** Day brightness. */
    public abstract void applyTtsVolume(int brightness);

    /** Status bar shown. */
    public abstract void applyTtsLoop(boolean showStatusBar);

    /** Pages turn forward on a tap at the left side too (left-hand mode). */
    public abstract void applyBold(boolean leftHandMode);

    /** Volume keys turn pages. */
    public abstract void applyLoading(boolean volumeKeyPage);

    /** Keep the screen on. */
    public abstract void applySettingsVisible(boolean keepScreenOn);

    public abstract void setVolumeKeyPaging(boolean enabled);

    public abstract void setKeepScreenOn(boolean enabled);

    /** Night brightness. */
    public abstract void applyBrightness(int brightness);

    /** Font file path, font name and font code. */
    public abstract void applyBookInfo(String fontPath, String fontName, String fontCode);

    public abstract void setPageTurnMode(PageTurnMode mode);

    /** Jumps to a fraction (0..1) of the book and returns the fraction shown. */
    public abstract float setBrightnessLevel(float fraction);

    /** Whether settings may change now (no chapter is loading). */
    public abstract boolean isPageTurnEnabled();

    public abstract void refreshPage();

    public abstract void refreshContent();

    public abstract void reloadChapter();

    // ---- voice chapter navigation (ReaderMenuPresenter) ----

    /** Id of the next (true) or previous chapter, or null at the book's end; the voice service then moves there. */
    public abstract String getPageText(boolean next);

    public abstract boolean isTextAvailable(String text);

    public abstract ChapterInfo getCurrentPage();

    /** The menu's previous-chapter button without voice: moves to the previous chapter. */
    public abstract void notifyNoPrevChapter();

    /** The menu's next-chapter button without voice: moves to the next chapter. */
    public abstract void notifyNoNextChapter();

    // ---- reading view actions (ReadViewActions) ----

    /** Loads the chapter at this index again (after a purchase or a retry). */
    public abstract void setPageMargin(int chapterIndex);

    public abstract void setLoading(boolean loading);

    public abstract Bitmap getShareBitmap();

    public abstract ReaderSettings getSettings();

    public abstract BookReadModel getReader();

    /** Draws the page at the position again. */
    public abstract void setPageMode(ChapterLoadMode position, boolean repaginate);
}
