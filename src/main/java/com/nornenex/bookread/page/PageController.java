package com.nornenex.bookread.page;

import android.app.Activity;
import android.graphics.Bitmap;

import com.nornenex.bookread.page.ChapterInfo;
import com.nornenex.bookread.page.text.TextLayout;
import com.nornenex.bookread.paint.PageRenderer;
import com.nornenex.bookread.view.ReadView;
import com.nornenex.bookread.view.ReadViewEventListener.TurnCancelType;
import com.nornenex.bookread.view.PageTurnMode;

import java.util.List;

/**
 * Page-level controller of the reader. It extends BookReadModel with page geometry, the current,
 * next and previous page bitmaps, chapter lists and titles, touch and page-turn callbacks, and
 * menu display. One object therefore serves both the settings side and the view side.
 * ReadModel implements it; ReadView, ReadActivity, ReadViewActions, ScreenResizeHandler and the
 * page renderer (paint.PageRenderer) call it.
 */
public interface PageController extends BookReadController {

    PageRenderer      getLayoutHelper();

    /** Draw data of the page now shown. */
    PageRenderer.PageElement getPageElement();

    /** Draw data of the page being rendered. */
    PageRenderer.PageElement getCurrentElement();

    Bitmap            getCurrentBitmap();

    Bitmap            getNextBitmap();

    Bitmap            getPreBitmap();

    BookInfo          getBook();

    String            getBookId();

    int               getChapterIndex();

    /**
     * Re-lays out the chapter (for a new page size, font or turn mode) and draws the page again.
     */
    void reload(Activity activity, boolean relayout, boolean keepPosition, boolean notify, PageTurnMode mode, boolean redraw);

    /** Draws the current page into the current bitmap. */
    void renderPage();

    void redraw();

    void resetPageState();

    /** The view's size in px changed. */
    void resize(int width, int height);

    /**
     * Moves to the next (ReadView.DIRECTION_NEXT, 6) or previous (DIRECTION_PREV, 5) page; the view
     * asks hasNextPage or hasPrevPage first.
     */
    void turnPage(int direction);

    boolean canScroll(int direction, float distance);

    boolean hasPrevPage();

    boolean hasNextPage();

    void onScrollFinished();

    boolean isScrollLocked();

    boolean isPayPage();

    boolean isLoginPage();

    boolean isLockedPage();

    boolean isRechargePage();

    boolean hasHyperLink();

    /** True once the first page of the book is drawn. */
    boolean isReady();

    /** Chapter with the price and discount shown on a pay page. */
    ChapterInfo getPayInfo();

    boolean isCountdownRunning();

    boolean isDiscountRunning();

    void setPageView(ReadView view);

    void setVolumeKeyPaging(boolean enabled);

    boolean isAutoReading();

    void savePageState();

    // ---- page turns and text selection (ReadViewActions) ----

    void onNextPage();

    void onPrevPage();

    void scrollToNextPage(int distance, boolean isAuto);

    void onTurnCancel(TurnCancelType type);

    void onSelectionMove(float x, float y, float rx, float ry);

    String getSelectedText();

    /** Lines under the point, from the top of the line at y to the end of the page. */
    List<TextLayout.LayoutHelperArea> getLineAreas(int x, int y);

    int getSelectedLineIndex(List<TextLayout.LayoutHelperArea> areas);

    // ---- voice reading (ReadActivity) ----

    void prepareVoice();

    void closeVoiceMode();

    void clearVoiceState();

    /** Lines of the current page for the speech engine. */
    List<String> getCurrentPageContent();

    void generatePageLines();

    void generatePageLineRect();

    /** Highlights the line being spoken. */
    void drawSelectLines(int index);

    void loadNextPage();

    void invalidateView();

    int getSpeechErrorCount();
}
