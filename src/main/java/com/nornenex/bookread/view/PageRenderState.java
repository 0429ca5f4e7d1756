package com.nornenex.bookread.view;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.VelocityTracker;
import android.widget.Scroller;

/**
 * Read-side view of a page-turn animation's host: touch coordinates and deltas, the cached
 * previous, current and next page bitmaps, shadow and edge styling, and the scroller, velocity
 * tracker and fling runnable the animation drives.
 */
public interface PageRenderState {

    public void setViewLayerType(int i) ;
    public void invalidateIfNeeded() ;
    public Runnable getAutoScrollRunnable() ;
    public PointF getTouchPoint() ;
    public float getDistance();
    public float getDownX() ;
    public float getDownY() ;
    public float getMoveX() ;
    public float getLastX();
    public float getMoveY() ;
    public float getLastY();
    public int getDirection();
    public float getDx();
    public float getDy();
    public float getLastLength();
    public int[] getShadowColor();
    public int getBookEdgeWidth();
    public Bitmap getPageBackBitmap();
    public int getNotifactionBarHeight();
    public int getCurrentSimulationTheme();
    public VelocityTracker getVelocityTracker() ;
    public ReadView.FlingRunnable getFlingRunnable();

    /**
     * These three bitmaps are the pages drawn while a turn is in progress.
     */
    public Bitmap getPreBitmap();
    public Bitmap getCurrentBitmap();
    public Bitmap getNextBitmap() ;
    public void setOffset(float f);
    public float getScrollOffset();
    public Paint getPaint() ;
    public int getViewWidth() ;
    public int getViewHeight() ;
    public void setRate(int i);
    public void setComputeScroll(boolean f);
    public ReadViewEventListener getOnReadViewEventListener() ;
    public Scroller getScroller();

    /**
     * Starts the turn toward a page that has just loaded (ReadView.DIRECTION_NEXT or _PREV).
     */
    public void turnPageAfterLoaded(int dir) ;
    public boolean isCopyMode();
    public boolean isNightMode();

    /**
     * True when the swipe reversed its direction, so the turn is given up.
     */
    public boolean isPageTurnRequested();
    public void resetTouchPoint();

    /**
     * Leaves text selection: the selection menu is closed and the page redrawn.
     */
    public void exitCopyMode();
    public void notifyScrollFinished();
    public boolean isScrollFinished();

    /**
     * True once the finger has moved past the touch slop in this gesture.
     */
    public boolean isMoved();
}
