/*
 * Base for page-turn effects: a view supplies a render state, then calls the draw methods for the
 * previous, next and current page and the control methods around a turn. Subclasses fill the
 * public pageWidth and pageHeight in updateSize.
 */
package com.nornenex.bookread.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.nornenex.bookread.view.PageRenderState;

public abstract  class PageAnimation {
    protected Context context;
    // 页面大小
    public int pageWidth;
    public int pageHeight;
    /**
     * Edge width a subclass may set from the render state; it stays 0 otherwise.
     */
    public int firstDraw = 0;
    public PageAnimation(Context context) {
        this.context = context;
    }

    public abstract  void abortAnimation();


    /**
     * 是否自动进入自动翻页
     */
    public abstract void setAutoTurn(boolean autoTurn);
    public abstract void setRenderState(PageRenderState renderState);

    public abstract void  updateSize();

    public abstract Bitmap getBitmap(final RectF rPage);


    public abstract void drawPrePage(final Canvas canvas);

    public abstract void drawNextPage(final Canvas canvas);
    public abstract void drawCurrentPage(final Canvas canvas);
    public abstract void release();

    /**
     * 手指移动时调用；只有仿真翻页需要据此调整翻起的角。
     */
    public void onTouchMove() {
    }
}
