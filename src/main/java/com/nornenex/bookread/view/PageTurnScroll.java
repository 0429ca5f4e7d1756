/*
 * Renders continuous vertical scrolling of a book. Each draw reads the scroll distance from the
 * shared PageRenderState and turns it into a rate (whole pages scrolled, modulo 3) and an in-page
 * offset. It writes both values back to that state, then stacks two of the previous, current and
 * next page bitmaps, one page-area height apart, inside the band between the top and bottom
 * margins. getBitmap repeats the same arithmetic to choose which bitmap to return for a rectangle,
 * testing the rectangle's vertical midpoint against the offset. setRenderState must be called
 * before any other method, because sizing, drawing and flinging all read from the state it stores.
 */
package com.nornenex.bookread.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.VelocityTracker;

import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.view.PageRenderState;
import com.nornenex.bookread.view.ReadView;
import com.nornenex.account.Logger;

public class PageTurnScroll extends PageAnimation{

    /**
     * Logging configuration used by every Logger.debug call in this class; the tag is the simple
     * class name and the level passed is 0.
     */
    protected static final Logger.LogConfig decimalFormat = new Logger.LogConfig() {
        @Override
        public String tag() {
            return PageTurnScroll.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    //slide distance during scroll
    private float distance = 0;
    //height of the page area between the top and bottom margins
    private int pageIndex;
    //scroll rate: number of scrolled pages modulo 3
    private int lineBreakPattern;
    //offset
    private float endOfSentencePattern;
    /**
     * Shared render state that supplies view size, scroll distance, direction, last length and the
     * three page bitmaps, and that receives offset and rate back.
     */
    private PageRenderState activity;
    /**
     * Both are taken from the render state in setRenderState and used only by flingByVelocity.
     */
    private ReadView.FlingRunnable flingRunnable;
    private VelocityTracker velocityTracker;
    public PageTurnScroll(Context context) {
        super(context);
    }

    /**
     * Must run before any draw: pageIndex is used as a divisor in drawScrollPages and
     * getBitmap, so it must be positive. With a 1200 px view and a 50 px margin, pageIndex is
     * 1100.
     */
    @Override
    public void setRenderState(PageRenderState state) {
        this.activity=state;
        // Size is refreshed first so that the page-area height below is computed from the current
        // view height.
        updateSize();
        pageIndex=this.pageHeight-ReadSettings.defaultScrollTitleMargin-ReadSettings.defaultScrollTitleMargin;

        this.flingRunnable= state.getFlingRunnable();
        this.velocityTracker= state.getVelocityTracker();
    }

    @Override
    public void updateSize() {
        this.pageWidth= activity.getViewWidth();
        this.pageHeight= activity.getViewHeight();
    }
    @Override
    public void setAutoTurn(boolean isMoved) {
        Logger.debug(decimalFormat,"scroll--controllTouchPointWhenUp---111111-->isMoved: "+ isMoved);
        // Only a release after movement starts a fling; a release without movement does nothing
        // here.
        if (isMoved) {
            flingByVelocity();
        }
    }

    @Override
    public void drawNextPage(Canvas canvas) {
        drawScrollPages(canvas);
    }

    @Override
    public void drawCurrentPage(Canvas canvas) {
        // Draws the current page unshifted, still clipped to the margin band, and only when the
        // bitmap exists and is not recycled.
        if (activity != null && activity.getCurrentBitmap() != null && !activity.getCurrentBitmap().isRecycled()) {
            distance = 0;
            drawBitmapClipped(activity.getCurrentBitmap(), canvas, 0, 0);
        }
    }

    @Override
    public void drawPrePage(Canvas canvas) {

    }

    @Override
    public void abortAnimation() {

    }

    @Override
    public void release() {

    }
    private void flingByVelocity() {
        // A units value of 1000 makes getYVelocity report pixels per second; that value, truncated
        // to int, is what the fling runnable receives.
        this.velocityTracker.computeCurrentVelocity(1000);
        flingRunnable.fling((int) velocityTracker.getYVelocity());
    }
    /**
     * Clips to the band from the top margin to pageHeight minus the bottom margin, so a bitmap
     * placed partly above or below it never paints into the margins; save/restore keeps the clip
     * from affecting later draws. Null or recycled bitmaps are skipped silently.
     */
    private void drawBitmapClipped(Bitmap bitmap, Canvas canvas, float x, float y) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.save();
        canvas.clipRect(0, ReadSettings.defaultScrollTitleMargin, pageWidth, pageHeight - ReadSettings.defaultScrollTitleMargin);
        canvas.drawBitmap(bitmap, x, y, null);
        canvas.restore();
    }

    private void drawScrollPages(Canvas canvas) {
            // Rate and offset are recomputed and pushed to the shared state on every draw.
            // getBitmap pushes the same values, so whichever runs last leaves them in place.
            distance = activity.getDistance();

            // The int cast truncates toward zero before the modulo, and Java's % keeps the
            // dividend's sign, so rate lies in -2..2 and the offset follows the sign of distance.
            // With pageIndex 1100 and a 50 px margin, distance 2500 gives rate 2 and offset 350;
            // distance -1500 gives rate -1 and offset -350.
            lineBreakPattern = ((int) (distance / pageIndex) % 3);
            endOfSentencePattern = (distance % pageIndex) + ReadSettings.defaultScrollTitleMargin;
            activity.setOffset(endOfSentencePattern);
            activity.setRate(lineBreakPattern);


        int direction =  activity.getDirection();
            float lastLength = activity.getLastLength();

            // An unchanged distance falls back to the stored direction, where any value other than
            // 5 sets isUpScroll; otherwise a shrinking distance sets it, e.g. lastLength 300 and
            // distance 280 give true.
            boolean isUpScroll = distance == lastLength ? direction != 5 : (distance - lastLength < 0);
            Logger.debug(decimalFormat,"PageTurnScroll---drawPage-->-1-1-1-1-->lastLength,length,isUpScroll,mScrollRate: " + lastLength + ", " + distance + ", " + isUpScroll + ", " + lineBreakPattern);
            // Every branch draws two bitmaps exactly pageIndex apart, so together they fill the
            // margin band; the branch decides which pair is drawn and whether the offset marks the
            // top of the upper or the lower bitmap.
            switch (lineBreakPattern) {
                case 0:
                    // Rate 0 with positive distance puts the offset from the margin up to just
                    // under pageIndex plus the margin, so the lower bitmap starts at the offset
                    // and the upper one pageIndex above it.
                    if (distance > 0) {
                        if (!isUpScroll) {
                            Logger.debug(decimalFormat,"PageTurnScroll---drawPage-->0000000");
                            drawBitmapClipped(activity.getPreBitmap(), canvas, 0, endOfSentencePattern - pageIndex);
                            drawBitmapClipped(activity.getCurrentBitmap(), canvas, 0, endOfSentencePattern);
                        } else {
                            Logger.debug(decimalFormat,"PageTurnScroll---drawPage-->1111111");
                            drawBitmapClipped(activity.getCurrentBitmap(), canvas, 0, endOfSentencePattern - pageIndex);
                            drawBitmapClipped(activity.getNextBitmap(), canvas, 0, endOfSentencePattern);
                        }
                    } else {
                        // Here distance lies between just above -pageIndex and 0, so the offset is
                        // at most the margin; apart from the zero case, the upper bitmap starts at
                        // the offset and the lower one pageIndex below it.
                        if (isUpScroll) {
                            Logger.debug(decimalFormat,"PageTurnScroll---drawPage-->222222-->offset,pageheight: " + endOfSentencePattern + ", " + pageIndex);
                            drawBitmapClipped(activity.getCurrentBitmap(), canvas, 0, endOfSentencePattern);
                            drawBitmapClipped(activity.getNextBitmap(), canvas, 0, endOfSentencePattern + pageIndex);
                        } else {
                            Logger.debug(decimalFormat,"PageTurnScroll---drawPage-->333333-->mDistance: " + distance);
                            // At distance 0 the offset equals the margin, so the current page sits
                            // exactly at the top of the band with the previous page just above it,
                            // out of view.
                            if (distance == 0) {

                                drawBitmapClipped(activity.getPreBitmap(), canvas, 0, endOfSentencePattern - pageIndex);
                                drawBitmapClipped(activity.getCurrentBitmap(), canvas, 0, endOfSentencePattern);
                            } else {
                                drawBitmapClipped(activity.getPreBitmap(), canvas, 0, endOfSentencePattern);
                                drawBitmapClipped(activity.getCurrentBitmap(), canvas, 0, endOfSentencePattern + pageIndex);
                            }

                        }
                    }
                    break;
                // Negative rates come only from negative distance, so the offset is at most the
                // margin: the upper bitmap starts at the offset and the lower one pageIndex
                // further down.
                case -1:
                case -2:
                    if (!isUpScroll) {
                        Logger.debug(decimalFormat,"PageTurnScroll---drawPage-->4444444");
                        drawBitmapClipped(activity.getPreBitmap(), canvas, 0, endOfSentencePattern);
                        drawBitmapClipped(activity.getCurrentBitmap(), canvas, 0, endOfSentencePattern + pageIndex);
                    } else {
                        Logger.debug(decimalFormat,"PageTurnScroll---drawPage-->5555555-->offset,pageheight: " + endOfSentencePattern + ", " + pageIndex);
                        drawBitmapClipped(activity.getCurrentBitmap(), canvas, 0, endOfSentencePattern);
                        drawBitmapClipped(activity.getNextBitmap(), canvas, 0, endOfSentencePattern + pageIndex);

                    }
                    break;
                // Positive rates come only from positive distance, so the offset is at least the
                // margin: the lower bitmap starts at the offset and the upper one pageIndex above
                // it.
                case 1:
                case 2:
                    if (!isUpScroll) {
                        Logger.debug(decimalFormat,"PageTurnScroll---drawPage-->88888");
                        drawBitmapClipped(activity.getPreBitmap(), canvas, 0, endOfSentencePattern - pageIndex);
                        drawBitmapClipped(activity.getCurrentBitmap(), canvas, 0, endOfSentencePattern);
                    } else {
                        Logger.debug(decimalFormat,"PageTurnScroll---drawPage-->999999");
                        drawBitmapClipped(activity.getCurrentBitmap(), canvas, 0, endOfSentencePattern - pageIndex);
                        drawBitmapClipped(activity.getNextBitmap(), canvas, 0, endOfSentencePattern);
                    }
                    break;

        }
    }
    @Override
    public Bitmap getBitmap(RectF rect) {
        Logger.debug(decimalFormat,"PageTurnScroll---getCurrentPageBitmap-->0000000");
        distance = activity.getDistance();
        lineBreakPattern = (int) (distance / pageIndex) % 3;
        endOfSentencePattern = (distance % pageIndex) + ReadSettings.defaultScrollTitleMargin;
        activity.setOffset(this.endOfSentencePattern);
        activity.setRate(this.lineBreakPattern);



            int direction = activity.getDirection();
            float lastLength = activity.getLastLength();

            boolean isUpScroll = distance == lastLength ? direction != 5 : (distance - lastLength < 0);
            Bitmap bitmap = null;
            // Vertical midpoint of the rectangle, shifted down by the top margin; a rect from 100
            // to 300 with a 50 px margin gives 250.
            float y = (rect.bottom - rect.top) / 2 + rect.top + ReadSettings.defaultScrollTitleMargin;
            // Removing the margin again leaves distance modulo pageIndex, signed like distance,
            // which each case compares with y or with pageHeight minus y to pick a bitmap.
            float fixedY = endOfSentencePattern - ReadSettings.defaultScrollTitleMargin;
            // Example: pageHeight 1200, y 150 and a growing distance of 300 give fixedY 300, which
            // lies between 0 and 1050, so case 0 returns the current bitmap. The default branch,
            // which rates in -2..2 never reach, would return null; a null bitmap from the state is
            // returned as is.
            switch (lineBreakPattern) {
                case 0:
                    if (distance > 0) {
                        if (!isUpScroll) {
                            if (fixedY < this.pageHeight - y && fixedY > 0)
                                bitmap = activity.getCurrentBitmap();
                            else
                                bitmap = activity.getPreBitmap();
                        } else {
                            if (fixedY < this.pageHeight - y && fixedY > 0)
                                bitmap = activity.getNextBitmap();
                            else
                                bitmap = activity.getCurrentBitmap();
                        }
                    } else {
                        if (isUpScroll) {
                            if (fixedY > -y && fixedY <= 0)
                                bitmap = activity.getCurrentBitmap();
                            else
                                bitmap = activity.getNextBitmap();
                        } else {
                            if (fixedY <= -y || fixedY >= 0)
                                bitmap = activity.getCurrentBitmap();
                            else
                                bitmap = activity.getPreBitmap();
                        }
                    }
                    break;
                case -1:
                case -2:
                    if (!isUpScroll) {
                        if (fixedY > -y && fixedY < 0)
                            bitmap = activity.getPreBitmap();
                        else
                            bitmap = activity.getCurrentBitmap();
                    } else {
                        if (fixedY > -y && fixedY < 0)
                            bitmap = activity.getCurrentBitmap();
                        else
                            bitmap = activity.getNextBitmap();
                    }
                    break;
                case 1:
                case 2:
                    if (!isUpScroll) {
                        if (fixedY < this.pageHeight - y && fixedY > 0)
                            bitmap = activity.getCurrentBitmap();
                        else
                            bitmap = activity.getPreBitmap();
                    } else {
                        if (fixedY < this.pageHeight - y && fixedY > 0)
                            bitmap = activity.getNextBitmap();
                        else
                            bitmap = activity.getCurrentBitmap();
                    }
                    break;
                default:
                    break;
            }
            return bitmap;
    }


}
