package com.nornenex.bookread.page;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.nornenex.bookread.page.ChapterInfo;
import com.nornenex.bookread.page.model.PageData;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookread.page.ChapterLoadMode;
import com.nornenex.bookread.page.LayoutHelper;
import com.nornenex.bookread.util.DrawState;
import com.nornenex.bookread.view.ReadView;
import com.nornenex.bookread.view.TurnCancelType;
import com.nornenex.bookread.view.PageTurnMode;

import java.util.List;

/**
 * Page-level controller of the reader. It extends BookReadModel with page geometry, the current,
 * next and previous page bitmaps, chapter lists and titles, touch and page-turn callbacks, and
 * menu display. One object therefore serves both the settings side and the view side.
 */
public interface PageController extends BookReadModel {

    int               getTurnCount();

    boolean           isVertical();

    boolean           isHorizontal();

    boolean           isAnimating();

    boolean           isDrawing();

    RectF             getPageArea();

    LayoutHelper      getLayoutHelper();

    LayoutHelper.Config getLayoutConfig();

    Bitmap            getCurrentPage();

    Bitmap            getNextPage();

    Bitmap            getPreviousPage();

    List<List<ChapterInfo>> getChapterLists();

    public List<String> getTitles();

    /**
     * Elements of one page within a chapter. findPageIndex maps such a list back to a page index.
     */
    public List<PageData.PageElement> getPageElements(int chapterId, int pageIndex);

    DrawState.DrawType getDrawType(RectF rect);

    void layoutPage(float f, float f2, float width, float height);

    void setPageMode(PageTurnMode style);

    boolean isTurning(int currentId, float pageCoord);

    void refresh();

    void release();

    int findPageIndex(List<PageData.PageElement> pageElements);

    void onTouchStart();

    void onTouchEnd();

    boolean hasPrevious();

    boolean hasNext();

    void clearSelection();

    void setDrawMode(ChapterLoadMode stage, boolean removeEnabled);

    void setDrawType(ChapterLoadMode stage, DrawState.DrawType type);

    void setUserInfo(String userName, String photoUrl);

    void setBookInfo(String bookType, String bookId, String accountId, String bookTitle);

    /**
     * Returns read parameters for the page in the given area, like PageRenderer.getPageAt.
     */
    ReadParams getPageInfo(RectF rectF);

    Bitmap getPageBitmap(ChapterLoadMode chapterLoadMode);

    void setPageSize(int width, int height);

    void setViewListener(TurnCancelType listener);

    void onPageFlipAction();

    void onReadingStartedAction();

    void onReadingPausedAction();

    void setFlagAction(int flag);

    void setLoadingAction(boolean isLoading);

    void setPageVisible(int type, boolean isVisible);

    boolean isScrollingAction();

    void onMenuHideAction();

    void onScrollStopAction();

    void onTurnStartAction();

    void onTurnEndAction();

    void showMenu(Activity activity, boolean needVip, boolean needAuth, boolean hasChapters, PageTurnMode mode, boolean flag);

    void setPageSpacingAction(int value);

    void setAutoScrollAction(boolean value);

    boolean isPageLoadedAction();

    /**
     * Paired with removeEventListener; a listener added here stays registered until it is removed.
     */
    void addEventListener(ReadView.EventListener listener);

    void removeEventListener(ReadView.EventListener listener);

    float getScrollOffset();
}
