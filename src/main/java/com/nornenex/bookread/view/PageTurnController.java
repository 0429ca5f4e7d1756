package com.nornenex.bookread.view;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.nornenex.bookread.page.text.TextLayout;
import com.nornenex.bookread.view.PageTurnMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Page-side operations a reader view calls while turning, scrolling, loading or selecting text.
 */
public interface PageTurnController {
    public void refreshPage() ;

    public void onTurnStart();
    public void onTurnEnd() ;

    public boolean isPageLoaded();
    public void setNeedInvalidate(boolean needInvalidate) ;
    public void onPageChanged();
    public void setLoading(boolean loading) ;
    public void onScrollStart() ;
    public void onScrollStop();

    /**
     * The mode set here is what getPageTurningMode returns.
     */
    public void setPageTurningMode(PageTurnMode pageMode) ;
    public boolean isScrolling() ;
    public void setScrollEnd(boolean scrollEnd) ;
    public PageTurnMode getPageTurningMode();
    public void computeScrollOffset2();
    public int getViewWidth() ;
    public float getOffset() ;
    public void clearSelection();
    public int getLastScrollDirection() ;
    public void setScrollDirection(int lastScrollDirection) ;
    public float getDistance();
    public void setLoadingState(boolean isAuotTurning) ;
    public void setAutoTurn(boolean flag) ;
    /**
     * Selected line areas come from the text layout and mark which lines are highlighted.
     */
    public void setSelectedLineArea(List<TextLayout.LayoutHelperArea> linesArea);
    public Bitmap drawPageArea(RectF area) ;
    public void setPageSize(int w, int h) ;
    public void setPageLines(ArrayList<TextLayout.PageLine> lines) ;

}
