/*
 * Renders a horizontal slide page turn. While the finger moves, the current page and the previous
 * or next page are drawn side by side, shifted by the horizontal drag distance that is read from
 * the shared PageRenderState and bounded by clamp. On release, setAutoTurn calls settle, which
 * hands a horizontal pixel distance to the state's fling runnable. setRenderState must run first,
 * since it stores the state and scroller that every other method reads.
 */
package com.nornenex.bookread.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.Scroller;

import com.nornenex.bookread.view.PageRenderState;
import com.nornenex.bookread.view.ReadView;
import com.nornenex.account.Logger;

public class SlideScroll extends  PageAnimation {
    protected static final Logger.LogConfig decimalFormat = new Logger.LogConfig() {
        @Override
        public String tag() {
            return SlideScroll.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    /**
     * Scroller taken from the render state; only abortAnimation uses it.
     */
    private Scroller scroller;
    private PageRenderState activity;

    public SlideScroll(Context context) {
        super(context);
    }

    @Override
    public void setRenderState(PageRenderState state) {
        activity = state;
        this.scroller = activity.getScroller();
        updateSize();
    }

    @Override
    public void setAutoTurn(boolean moved) {
        // A release without movement settles with a full-page scroll; a moved release scrolls by
        // the distance settle computes from the drag.
        if (!moved) {
            settle(true);
        }else
        {
            settle(false);
        }
    }

    @Override
    public void drawPrePage(Canvas canvas) {
        updateSize();
        // The previous page sits one page width left of the drag: with width 1080, a 300 px drag
        // right draws it at -780 and the current page at 300. A drag left falls below -pageWidth,
        // clamp returns pageWidth, and the current page is reset to 0.
        float fixedX = activity.getMoveX() - activity.getDownX() - pageWidth;
        fixedX = clamp(fixedX, pageWidth);
        if (activity.getCurrentBitmap() != null && !activity.getCurrentBitmap().isRecycled()) {
            float currentX = fixedX + pageWidth;
            if (currentX > pageWidth) {
                currentX = 0;
            }

            canvas.drawBitmap(activity.getCurrentBitmap(), currentX, 0, null);

        }
        if (activity.getPreBitmap() != null && !activity.getPreBitmap().isRecycled()) {
            canvas.drawBitmap(activity.getPreBitmap(), fixedX, 0, null);
        }
    }

    @Override
    public void drawNextPage(Canvas canvas) {
        updateSize();

        if (activity.getCurrentBitmap() != null && !activity.getCurrentBitmap().isRecycled()) {
            // A 300 px drag left on width 1080 puts the current page at -300 and the next page at
            // 780; a drag right clamps to 0, leaving the next page at 1080, just off-screen.
            float fixedX = activity.getMoveX() - activity.getDownX();
            fixedX = clamp(fixedX, pageWidth);

            if (activity.getNextBitmap() != null && !activity.getNextBitmap().isRecycled()) {
                float nextX = fixedX + pageWidth;
                if (nextX > pageWidth) {
                    nextX = 0;
                }
                canvas.drawBitmap(activity.getNextBitmap(), nextX, 0, null);
            } else {
                // Without a next page, the current page stays pinned at 0.
                fixedX = 0;
            }
            canvas.drawBitmap(activity.getCurrentBitmap(), fixedX, 0, null);
        }
    }

    @Override
    public void drawCurrentPage(Canvas canvas) {
        if (activity != null && activity.getCurrentBitmap() != null && !activity.getCurrentBitmap().isRecycled()) {
            canvas.drawBitmap(activity.getCurrentBitmap(), 0, 0, null);
        }
    }

    @Override
    public void abortAnimation() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void updateSize() {
        this.pageWidth = activity.getViewWidth();
        this.pageHeight = activity.getViewHeight();
    }

    @Override
    public Bitmap getBitmap(RectF rect) {

        // The rect is ignored, so the current page is always returned.
        return activity.getCurrentBitmap();
    }

    /**
     * The value passed to scrollBy is a horizontal distance in pixels.
     */
    private void settle(boolean isCurrent) {
        updateSize();
        int duration = 0;
        float downX = activity.getDownX();
        float moveX = activity.getLastX();

        int direction = activity.getDirection();
        float distanceX = activity.getDx();
        ReadView.FlingRunnable flingRunnable = activity.getFlingRunnable();
        // Directions other than 6 and 5 leave duration at 0. Both branches here compute downX
        // minus moveX minus pageWidth, truncated: downX 800, last X 300 and width 1080 give -580.
        if (direction == 6) {
            if (distanceX <= 0) {
                float dx;
                float deltaX = (downX - moveX);
                if (deltaX > 0) {
                    dx = (int) (deltaX - pageWidth);
                } else {
                    dx = (int) (-pageWidth + downX - moveX);
                }
                duration = (int) dx;
            } else {
                float deltaX = (downX - moveX);
                // Keeps a positive deltaX, truncated, and maps zero or negative values to 0.
                deltaX = (int) ((deltaX > 0.0f ? 1 : (deltaX == 0.0f ? 0 : -1)) > 0 ? deltaX : 0.0f);
                duration = (int) deltaX;
            }
        } else if (direction == 5) {

            if (distanceX < 0) {
                float deltaX = (downX - moveX);
                // Keeps a negative deltaX and maps zero or positive values to 0.
                deltaX = (int) ((deltaX > 0.0f ? 1 : (deltaX == 0.0f ? 0 : -1)) < 0 ? deltaX : 0.0f);
                duration = (int) deltaX;
            } else {
                float dx = downX + pageWidth - moveX;
                duration = (int) dx;
            }
        }
        // This path scrolls by pageWidth + 20 for direction 5 and by its negative for direction 6,
        // and scrolls nothing for other directions.
        if (isCurrent) {
            if (direction == 5) {
                flingRunnable.scrollBy(pageWidth + 20);
            } else if (direction == 6) {
                flingRunnable.scrollBy(-pageWidth - 20);
            }
        } else {
            // A zero distance is sent as 1, so scrollBy never receives 0 on this path.
            flingRunnable.scrollBy(duration == 0 ? 1 : duration);
        }
    }

    /**
     * Values from -max to 0 pass through, positive values become 0, and values below -max become
     * +max, which the callers' greater-than-pageWidth checks turn into a page drawn at 0.
     */
    private float clamp(float value, float max) {
        if (value < (-max)) {
            return max;
        }

        if (value > 0) {
            return 0;
        }
        return value;
    }

}
