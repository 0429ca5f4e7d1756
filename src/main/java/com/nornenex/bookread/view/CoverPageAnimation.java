/*
 * Page animation that draws each render-state bitmap at the origin without movement, so a cover
 * turn shows the previous, next or current page whole. Each draw method returns without drawing
 * when the state is unset or its bitmap is null or recycled. Sizes are copied from the render
 * state only when updateSize runs, and abort, auto-turn and release do nothing.
 */
package com.nornenex.bookread.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.nornenex.bookread.view.PageRenderState;
import com.nornenex.account.Logger;

public class CoverPageAnimation extends PageAnimation{
    protected static final Logger.LogConfig log=new Logger.LogConfig() {
        @Override
        public String tag() {
            return CoverPageAnimation.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    private PageRenderState renderState;

    public CoverPageAnimation(Context context) {
        super(context);
    }

    @Override
    public void abortAnimation() {

    }

    @Override
    public void setRenderState(PageRenderState renderState) {
        this.renderState = renderState;
    }

    @Override
    public void updateSize() {
        // renderState must be set first, or this throws a NullPointerException.
        this.pageWidth = renderState.getViewWidth();
        this.pageHeight = renderState.getViewHeight();
    }

    @Override
    public void setAutoTurn(boolean autoTurn) {

    }

    @Override
    public Bitmap getBitmap(RectF rect) {
        // The rectangle is ignored, and the current bitmap is returned even when it is null or
        // recycled.
        return renderState.getCurrentBitmap();
    }

    @Override
    public void drawPrePage(Canvas canvas) {
        if (renderState ==null||renderState.getPreBitmap()==null||renderState.getPreBitmap().isRecycled()){
            return;
        }
        Logger.d(log,"drawPrePage------------->>>>");
        canvas.drawBitmap(renderState.getPreBitmap(),0,0,null);
    }

    @Override
    public void drawNextPage(Canvas canvas) {
        if (renderState ==null||renderState.getNextBitmap()==null||renderState.getNextBitmap().isRecycled()){
            return;
        }
        Logger.d(log,"drawNextPage------------->>>>");
        canvas.drawBitmap(renderState.getNextBitmap(),0,0,null);
    }

    @Override
    public void drawCurrentPage(Canvas canvas) {
        if (renderState ==null||renderState.getCurrentBitmap()==null||renderState.getCurrentBitmap().isRecycled()){
            return;
        }
        Logger.d(log,"drawCurrentPage------------->>>>");
        canvas.drawBitmap(renderState.getCurrentBitmap(),0,0,null);
    }

    @Override
    public void release() {

    }
}
