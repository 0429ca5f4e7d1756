/*
 * Declares what a page-turn controller offers the reading view. It resets and redraws pages,
 * recycles page bitmaps and returns a bitmap for an area, and switches the turning mode. It also
 * leaves copy mode, turns voice reading on and off, tracks the scroll direction, offset and
 * distance, and is told when a neighbouring page has finished loading. Page size, page lines and
 * selected line areas are handed in through setters.
 */
package com.nornenex.bookread.view;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.nornenex.bookread.page.text.TextLayout;
import com.nornenex.bookread.view.PageTurnMode;

import java.util.ArrayList;
import java.util.List;

public interface PageTurnController {
    public void resetPage() ;

    public void onTurnStart();
    public void postInvalidateView() ;

    public boolean isVoiceOpen();
    public void setNeedInvalidate(boolean needInvalidate) ;
    public void recycleBitmaps();

    /**
     * The previous page has loaded; isEnd means there is none.
     */
    public void onPreviousPageLoaded(boolean isEnd) ;
    public void openVoiceRead() ;
    public void closeVoiceRead();

    public void setPageTurningMode(PageTurnMode pageMode) ;
    public boolean isCopyMode() ;
    public void setScrollEnd(boolean scrollEnd) ;
    public PageTurnMode getPageTurningMode();
    public void exitCopyMode();
    public int getViewWidth() ;
    public float getOffset() ;
    public void release();
    public int getLastScrollDirection() ;
    public void setScrollDirection(int lastScrollDirection) ;
    public float getDistance();
    public void setLoadingState(boolean isAuotTurning) ;
    /**
     * The next page has loaded; isEnd means there is none.
     */
    public void setAutoTurn(boolean isEnd) ;
    public void setSelectedLineArea(List<TextLayout.LayoutHelperArea> linesArea);
    public Bitmap getPageBitmap(RectF area) ;
    public void setPageSize(int w, int h) ;
    public void setPageLines(ArrayList<TextLayout.PageLine> lines) ;

}
