/*
 * Horizontal slide turn: the turning page follows the finger's horizontal drag over the page
 * beneath, with a gradient shadow at its right edge. The drag distance is move x minus down x from
 * the render state. After release, setAutoTurn works out a remaining distance from the direction
 * code and hands it to the view's fling runnable. setRenderState must run before the other
 * methods, since it supplies the scroller, sizes, shadow colours and edge width.
 */
package com.nornenex.bookread.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.widget.Scroller;

import com.nornenex.account.R;
import com.nornenex.bookread.view.PageRenderState;
import com.nornenex.bookread.view.ReadView;
import com.nornenex.account.Logger;

public class SlidePageAnimation extends PageAnimation{
    protected static final Logger.LogConfig log=new Logger.LogConfig() {
        @Override
        public String tag() {
            return SlidePageAnimation.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    private PageRenderState renderState;
    private Scroller scroller;
    private int shadowWidth;
    private GradientDrawable shadowDrawable;
    public SlidePageAnimation(Context context) {
        super(context);
    }
    @Override
    public void setRenderState(PageRenderState renderState) {
        // Rebuilds the shadow drawable and rereads the scroller and sizes, so calling it again
        // picks up new colours or a new view size.
        this.renderState = renderState;
        setShadowColors(renderState.getShadowColor());
        scroller = renderState.getScroller();
        //获取长宽并赋值
        updateSize();
        //最上面的一条漏出的宽度
        firstDraw = renderState.getBookEdgeWidth();
        //阴影效果所占的宽度
        this.shadowWidth = context.getResources().getDimensionPixelSize(R.dimen.page_animation_slide_shandow_width);
    }

    private void setShadowColors(int[] shadowColors) {
        this.shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, shadowColors);
        this.shadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        this.shadowDrawable.setDither(true);
    }
    
    @Override
    public void drawPrePage(Canvas canvas) {
        updateSize();
        if (renderState.getCurrentBitmap() != null&&!renderState.getCurrentBitmap().isRecycled()) {
            canvas.drawBitmap(renderState.getCurrentBitmap(), 0, 0, null);
        }
        // The previous page enters from the left: at width 1080 with a drag of 300 to the right,
        // the offset is 300 - 1080 = -780, so its right 300 pixels show.
        if (renderState.getPreBitmap() != null&&!renderState.getPreBitmap().isRecycled()) {
            float x = renderState.getMoveX() - renderState.getDownX();
            float offsetX = x - this.pageWidth;
            offsetX=clampOffset(offsetX,this.pageWidth);
            drawShadow(canvas,offsetX);
            canvas.drawBitmap(renderState.getPreBitmap(), offsetX, 0, null);
        }
    }

    @Override
    public void drawNextPage(Canvas canvas) {
        updateSize();
        if (renderState.getCurrentBitmap() !=null&&!renderState.getCurrentBitmap().isRecycled()){
            float offsetX=0;
            // If the next bitmap is missing, offsetX stays 0 and the current page is drawn in
            // place.
            if (renderState.getNextBitmap()!=null&&!renderState.getNextBitmap().isRecycled()) {
                canvas.drawBitmap(renderState.getNextBitmap(), 0, 0, null);
                float x = renderState.getMoveX() - renderState.getDownX();
                float dx=x;//小于0即为，移动方向向左
                offsetX =dx ;
                // A rightward drag gives a positive offset, which clamps to 0, so the current page
                // never moves right.
                offsetX=clampOffset(offsetX,this.pageWidth);
                drawShadow(canvas, offsetX);
            }
            canvas.drawBitmap(renderState.getCurrentBitmap(), offsetX, 0, null);
        }
    }

    @Override
    public void drawCurrentPage(Canvas canvas) {
        Logger.d(log,"drawCurrentPage----->>>>>>>>");
        if (renderState==null||renderState.getCurrentBitmap()==null||renderState.getCurrentBitmap().isRecycled()){
            return;
        }
        canvas.drawBitmap(renderState.getCurrentBitmap(),0,0,null);

    }
    @Override
    public void abortAnimation() {
        // Stops the scroller shared through the render state.
        if (!scroller.isFinished()){
            scroller.abortAnimation();
        }
    }

    @Override
    public void updateSize() {
        this.pageWidth = renderState.getViewWidth();
        this.pageHeight = renderState.getViewHeight();
    }

    @Override
    public void setAutoTurn(boolean autoTurn) {
        // false (no drag) slides a whole page (startFling(true)); true completes the dragged turn.
        if (!autoTurn) {
            startFling(true);
        } else {
            startFling(false);
        }
    }

    @Override
    public Bitmap getBitmap(RectF rect) {
        return renderState.getCurrentBitmap();
    }

    private void drawShadow(Canvas canvas,float dx) {
        // No shadow once the fling has finished and the finger has not moved.
        if (renderState!=null&&renderState.isScrollFinished()&&!renderState.isMoved()){
            return;
        }
        // Draws only for offsets of -0.5 or less whose floor is above -pageWidth. The strip starts
        // at the moving page's right edge, pageWidth - 1 + dx: width 1080 and dx -300 give 779.
        int intDx = Math.round(dx);
        double floorDx = Math.floor(dx);
        if (intDx < 0 && floorDx > -this.pageWidth) {
            int shadowLeft = this.pageWidth - 1 + (int) dx;
            shadowDrawable.setBounds(shadowLeft, 0, shadowLeft + this.shadowWidth, this.pageHeight);
            shadowDrawable.draw(canvas);
        }
    }
    //开始Fling动画
    private void startFling(boolean back){
        float downX=renderState.getDownX();
        float lastX =renderState.getLastX();
        // Only direction codes 6 and 5 get a distance; any other code leaves destX 0.
        int dir = renderState.getDirection();
        float dx,destX;//dx为总偏移量，dx正值移动方向向右，负值向左
        dx=renderState.getDx();
        ReadView.FlingRunnable runnable = renderState.getFlingRunnable();
        if (dir==6){
            if (dx<=0){
                // Both branches give downX - lastX - pageWidth: down 800, last 500 and width 1080
                // give -780.
                destX=downX-lastX;
                if (destX>0){
                    destX=(int)(destX-pageWidth);
                }else {
                    destX=(int)(downX+(-pageWidth)-lastX);
                }
            }else {
                // A net leftward finger movement keeps its positive distance; otherwise the target
                // is 0.
                destX=downX-lastX;
                if (destX>0){
                    destX=(int)destX;
                }else {
                    destX = 0;
                }
            }
        }else if (dir==5){
            if (dx<0){
                destX=downX-lastX;
                destX=(int) (destX<0?destX:0);
            }else {
                // The page is carried the rest of the way right: down 200, last 500 and width 1080
                // give 780.
                destX=(int)(downX+pageWidth-lastX);
            }
        }else {
            destX=0;
        }
        if (back){

            // A turn without a drag slides a fixed page width plus 20. Only direction 5 subtracts
            // firstDraw, and other directions start no slide.
            if (dir==5){
                runnable.scrollBy(pageWidth+20-firstDraw);
            }else if (dir==6){
                runnable.scrollBy(-pageWidth-20);
            }
        }else {
            // A zero target becomes 1, so scrollBy never receives destX 0 before firstDraw is
            // subtracted.
            destX=destX!=0?destX:1;
            runnable.scrollBy((int)destX-firstDraw);
        }
    }
    /**
     * Offsets above 0 become 0, offsets below -pageLen become pageLen, and the rest pass through:
     * with pageLen 1080, 50 gives 0 and -400 stays -400.
     */
    private float clampOffset(float offset,float pageLen){
        if (offset < -pageLen){
            return pageLen;
        }else if (offset>0){
            return 0;
        }else {
            return offset;
        }
    }

    @Override
    public void release() {

    }
}
