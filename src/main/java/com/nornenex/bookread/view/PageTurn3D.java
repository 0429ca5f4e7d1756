/*
 * Draws a simulated page-curl turn on a Canvas and drives its animation from touch input.
 * setRenderState must run first: it reads sizes, paint, scroller and shadow colors from a
 * PageRenderState, and it builds the paths and gradients that drawing uses. onTouchMove and
 * setAutoTurn choose the lifted corner and clamp the touch point. calcBezierPoints turns the touch
 * and corner into fold-line points, and drawNextPage or drawPrePage then paint four layers in
 * order from those points. A touch y exactly equal to pageHeight - edgeOffset switches the drawing
 * methods from a corner curl to a full-height vertical fold.
 */
package com.nornenex.bookread.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Scroller;

import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.view.PageRenderState;
import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;

/**
 * 仿真法实现翻页动画
 **/
public class PageTurn3D extends PageAnimation {
    /**
     * Logging settings for the Logger.log calls in the draw methods: the tag is the simple class
     * name and the level is 0.
     */
    protected static final LogConfig LOG_CONFIG = new LogConfig() {
        @Override
        public String tag() {
            return PageTurn3D.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    /**
     * 翻页动画基础时长
     **/
    private final int animationDuration = 400;
    /**
     * 与页面边缘保持的微小偏移
     **/
    private final float edgeOffset = 0.01f;
    /**
     * 按下点的纵向位置处于此比例区间内时, 按水平翻页处理
     **/
    private final float minTouchRatio = 0.375f;
    /**
     * Both ratios apply to downY. With pageHeight 1600, a press strictly between 600 and 1000
     * counts as the middle band for direction 6.
     */
    private final float maxTouchRatio = 0.625f;

    /**
     * 触摸点-手指位置
     **/
    private PointF touchPoint = new PointF();
    /**
     * 定点A
     **/
    private final PointF anchorPoint = new PointF();
    /**
     * 贝塞尔交点
     **/
    private final PointF crossPointH = new PointF();

    /**
     * 曲线A上的中间点, 用于围出背面阴影区域
     */
    private final PointF midPoint = new PointF();

    /**
     * 定点B
     **/
    private PointF bezierPointA = new PointF();
    /**
     * 顶点
     **/
    private final PointF cornerPoint = new PointF();

    /**
     * 竖直边上的贝塞尔交点及曲线B上的中间点
     */
    private final PointF crossPointV = new PointF();
    private final PointF midPointB = new PointF();

    /**
     * 定点C
     **/
    private PointF bezierPointB = new PointF();
    /**
     * cornerX and cornerY are the page corner being lifted. setRenderState starts cornerX at
     * pageWidth; updateCorner later moves it in by firstDraw and sets cornerY to 0 or pageHeight.
     */
    private int cornerX;
    private int cornerY;
    /**
     * Midpoint of the segment from touchPoint to the corner; the fold line is that segment's
     * perpendicular bisector.
     */
    private float middleX;
    private float middleY;
    /**
     * 曲线阴影
     **/
    private Path shadowPath;
    /**
     * 翻起区域的路径
     **/
    private Path pagePath;

    //阴影长度, 取页面对角线长度
    private float shadowLength = 0;

    private GradientDrawable edgeShadowRight;
    private GradientDrawable edgeShadowLeft;
    private GradientDrawable edgeShadowTop;
    private GradientDrawable edgeShadowBottom;

    /**
     * Curl drawables shade the back-curl strip. Fold drawables shade the folded page and the
     * horizontal-mode crease. isTopHalf chooses the Left or Right one.
     */
    private GradientDrawable curlShadowLeft;
    private GradientDrawable curlShadowRight;
    private GradientDrawable foldShadowLeft;
    private GradientDrawable foldShadowRight;
    private Matrix matrix;
    private Paint paint;

    private int[] shadowColors;
    private GradientDrawable shadowDrawable;

    /**
     * Taken from renderState; scrollToTarget starts it and abortAnimation stops it.
     */
    private Scroller scroller;

    //用来模拟背面时加背景色
    private ColorMatrixColorFilter colorFilter;
    /**
     * Rotation in degrees. drawBackCurl sets it and drawFoldShadow and drawPageFlip reuse it, so
     * drawBackCurl must run first in each frame.
     */
    private float curlAngle;
    /**
     * 左右的卷曲宽度
     **/
    private float curveWidth;
    /**
     * 是否点击上半部, true： 上半部点击，下半部点击false
     */
    private boolean isTopHalf;
    /**
     * Copy of the render state's direction. scrollToTarget re-reads it, and when auto-completing
     * it flips 6 to 5 and any other value to 6.
     */
    private int direction;
    private PageRenderState renderState;
    private ColorMatrix colorMatrix = null;

    /**
     * 3x3 values for the fold reflection. Indices 2 and 5 to 7 stay zero and index 8 stays 1, so
     * the matrix holds no translation until drawPageFlip adds one with pre- and post-translate.
     */
    private final float[] matrixValues = {0, 0, 0, 0, 0, 0, 0, 0, 1.0f};

    public PageTurn3D(Context context) {
        super(context);
    }

    @Override
    public void setRenderState(PageRenderState pageRenderState) {
        this.renderState = pageRenderState;
        // firstDraw holds the book-edge width, which updateCorner subtracts from pageWidth.
        firstDraw = renderState.getBookEdgeWidth();
        paint = renderState.getPaint();
        touchPoint = renderState.getTouchPoint();
        direction = renderState.getDirection();
        // updateSize must come before the next two lines, which read pageWidth and pageHeight. For
        // a 1000 by 1600 view, shadowLength is about 1887, the diagonal, so the rotated gradients
        // can span the page.
        updateSize();

        cornerX = pageWidth;
        this.shadowLength = (float) Math.hypot(this.pageWidth, this.pageHeight);
        this.scroller = renderState.getScroller();
        setShadowColors(renderState.getShadowColor());
        // initPaths creates the paths and filter that the draw methods use, so drawNextPage and
        // drawPrePage need this method to have run first.
        initPaths();

        initShadowDrawables(
                renderState.getCurrentSimulationTheme(), renderState.isNightMode()
        );
    }

    @Override
    public void drawNextPage(Canvas canvas) {
        Logger.log(LOG_CONFIG, "---PageTurn3D----drawNextPage");

        // Layer order: fold points first, then the uncovered current page, then the next page
        // under the curl, then the crease shadow (horizontal mode only), and finally the back of
        // the lifted page on top. Each later layer paints over the earlier ones.
        calcBezierPoints(); //计算BezierPoint
        drawPageClipped(canvas, this.renderState.getCurrentBitmap());
        drawBackCurl(canvas, renderState.getNextBitmap());
        drawFoldShadow(canvas);
        drawPageFlip(canvas, true, renderState.getCurrentBitmap());
    }

    @Override
    public void drawPrePage(Canvas canvas) {
        Logger.log(LOG_CONFIG, "---PageTurn3D----drawPrePage");
        this.calcBezierPoints();
        // Same layering as drawNextPage. Here the previous page is both the uncovered area and the
        // curled sheet, and the current page lies beneath the curl.
        drawPageClipped(canvas, renderState.getPreBitmap());
        drawBackCurl(canvas, renderState.getCurrentBitmap());
        drawFoldShadow(canvas);
        drawPageFlip(canvas, false, renderState.getPreBitmap());
    }

    @Override
    public void drawCurrentPage(Canvas canvas) {
        Logger.log(LOG_CONFIG, "---PageTurn3D----drawCurrentPage");
        // Unlike drawNextPage and drawPrePage, this method checks renderState and the bitmap, so
        // it also works before setRenderState. Drawing a recycled bitmap would throw.
        if (renderState == null
            || renderState.getCurrentBitmap() == null
            || renderState.getCurrentBitmap().isRecycled()
        ) {
            return;
        }

        canvas.drawBitmap(renderState.getCurrentBitmap(), 0.0F, 0.0F, null);
    }

    @Override
    public Bitmap getBitmap(RectF visibleRect) {
        // Ignores visibleRect and returns the whole current page bitmap.
        return renderState.getCurrentBitmap();
    }

    private void setShadowColors(int[] shadowColors) {
        this.shadowColors = shadowColors;
        this.shadowDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, this.shadowColors);
        this.shadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        this.shadowDrawable.setDither(true);
    }

    private void initShadowDrawables(int theme, boolean isAnimating) {
        int[] mFolderShadowColors;
        int[] mBackShadowColors;
        int[] mFrontShadowColors;

        // The theme value or the flag selects one of two sets of gradient color pairs. Within each
        // group, the Left and Right (or Top and Bottom) drawables share colors and differ only in
        // gradient orientation, so they mirror each other.
        if (theme == 2
            || theme == 9
            || theme == 10
            || theme == 11
            || isAnimating) {
            mFolderShadowColors = new int[]{0x1E1E1E, 0xB01E1E1E};
            mBackShadowColors = new int[]{0xFF242424, 0x242424};
            mFrontShadowColors = new int[]{0x7A1E1E1E, 0x1E1E1E};
        } else {
            mFolderShadowColors = new int[]{0x6E6E6E, 0xB06E6E6E};
            mBackShadowColors = new int[]{0xFF6E6E6E, 0x6E6E6E};
            mFrontShadowColors = new int[]{0x7A6E6E6E, 0x6E6E6E};
        }

        this.foldShadowLeft = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT, mFolderShadowColors);
        this.foldShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        this.foldShadowRight = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, mFolderShadowColors);
        this.foldShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        this.curlShadowLeft = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT, mBackShadowColors);
        this.curlShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        this.curlShadowRight = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, mBackShadowColors);
        this.curlShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        this.edgeShadowRight = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, mFrontShadowColors);
        this.edgeShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        this.edgeShadowLeft = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT, mFrontShadowColors);
        this.edgeShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        this.edgeShadowTop = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, mFrontShadowColors);
        this.edgeShadowTop.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        this.edgeShadowBottom = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP, mFrontShadowColors);
        this.edgeShadowBottom.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    }

    private void initPaths() {
        pagePath = new Path();
        shadowPath = new Path();
        colorMatrix = new ColorMatrix();
        // Scales R, G and B by 0.55 and adds 80, and scales alpha by 0.15. For example, a red
        // value of 200 becomes 200 * 0.55 + 80 = 190.
        colorMatrix.set(new float[]{
                0.55f, 0, 0, 0, 80.0f,
                0, 0.55f, 0, 0, 80.0f,
                0, 0, 0.55f, 0, 80.0f,
                0, 0, 0, 0.15f, 0
        });
        // The filter is built from the values set just above; drawPageFlip applies it when drawing
        // the mirrored back of the page.
        colorFilter = new ColorMatrixColorFilter(colorMatrix);

        colorMatrix.set(new float[]{
                0.65f, 0, 0, 0, 90.0f,
                0, 0.65f, 0, 0, 90.0f,
                0, 0, 0.65f, 0, 90.0f,
                0, 0, 0, 0.25f, 0
        });

        matrix = new Matrix();
    }

    private void calcBezierPoints() {
        // Re-reads the view size on every call, so a resized view is picked up.
        updateSize();

        // Example with cornerX 1000, cornerY 1600 and touch (600, 1200): middle is (800, 1400).
        this.middleX = (this.touchPoint.x + this.cornerX) / 2.0F;
        this.middleY = (this.touchPoint.y + this.cornerY) / 2.0F;

        // crossPointH is where the perpendicular bisector of touch-to-corner meets the corner's
        // horizontal edge: 800 - 200*200/200 = 600 in the example. crossPointV is where it meets
        // the vertical edge x = cornerX: 1400 - 200*200/200 = 1200.
        this.crossPointH.x = this.middleX - (this.cornerY - this.middleY)
            * (this.cornerY - this.middleY) / (this.cornerX - this.middleX);
        this.crossPointH.y = this.cornerY;

        this.crossPointV.x = this.cornerX;
        this.crossPointV.y = this.middleY - (this.cornerX - this.middleX)
            * (this.cornerX - this.middleX) / (this.cornerY - this.middleY);

        // anchorPoint lies on the same edge, half the corner-to-crossPointH distance further out:
        // 600 - 400/2 = 400. cornerPoint below is built the same way on the vertical edge: 1200 -
        // 400/2 = 1000.
        this.anchorPoint.x = this.crossPointH.x - (this.cornerX - this.crossPointH.x) / 2.0F;
        this.anchorPoint.y = this.cornerY;

        // 定点A超出页面时, 按比例收回触摸点后重新计算
        if (touchPoint.x > 0
            && touchPoint.x < pageWidth) {
            if (anchorPoint.x < 0
                || anchorPoint.x > pageWidth) {
                if (anchorPoint.x < 0) {
                    anchorPoint.x = pageWidth - anchorPoint.x;
                }

                float touchTvalue = Math.abs(cornerX - touchPoint.x);
                float bTvalue = pageWidth * touchTvalue / anchorPoint.x;

                touchPoint.x = Math.abs(cornerX - bTvalue);
                float bw = Math.abs(cornerX - touchPoint.x) * Math.abs(cornerY - touchPoint.y) / touchTvalue;
                touchPoint.y = Math.abs(cornerY - bw);

                // Same formulas as above, run on the adjusted touch point; anchorPoint.y keeps
                // cornerY.
                this.middleX = (this.touchPoint.x + this.cornerX) / 2.0F;
                this.middleY = (this.touchPoint.y + this.cornerY) / 2.0F;

                this.crossPointH.x = this.middleX - (this.cornerY - this.middleY)
                    * (this.cornerY - this.middleY) / (this.cornerX - this.middleX);
                this.crossPointH.y = this.cornerY;

                this.crossPointV.x = this.cornerX;
                this.crossPointV.y = this.middleY - (this.cornerX - this.middleX)
                    * (this.cornerX - this.middleX) / (this.cornerY - this.middleY);

                this.anchorPoint.x = this.crossPointH.x - (this.cornerX - this.crossPointH.x) / 2.0F;
            }
        }

        this.cornerPoint.x = this.cornerX;
        this.cornerPoint.y = this.crossPointV.y - (this.cornerY - this.crossPointV.y) / 2.0F;


        // Touch-to-corner distance; drawBackCurl uses a quarter of it as its shadow strip width.
        curveWidth = (float) Math.hypot(touchPoint.x - cornerX, touchPoint.y - cornerY);
        // DensityUtil.getIntersection computes these from the four points given; they end the two
        // quadratic curves of the lifted outline.
        bezierPointA = DensityUtil.getIntersection(touchPoint, crossPointH, anchorPoint, cornerPoint);
        bezierPointB = DensityUtil.getIntersection(touchPoint, crossPointV, anchorPoint, cornerPoint);


        // Degenerate geometry, such as a touch exactly on the corner, can yield NaN from 0/0. Each
        // NaN coordinate is replaced by Float.MAX_VALUE so later path and matrix work gets a
        // finite value. Float.compare treats NaN as equal to NaN, which an == test would not.
        if (Float.compare(Float.NaN, bezierPointA.x) == 0) {
            bezierPointA.x = Float.MAX_VALUE;
        }
        if (Float.compare(Float.NaN, bezierPointA.y) == 0) {
            bezierPointA.y = Float.MAX_VALUE;
        }
        if (Float.compare(Float.NaN, bezierPointB.x) == 0) {
            bezierPointB.x = Float.MAX_VALUE;
        }
        if (Float.compare(Float.NaN, bezierPointB.y) == 0) {
            bezierPointB.y = Float.MAX_VALUE;
        }

        // Quadratic Bezier at t = 0.5 with crossPointH as the control point (0.25 start + 0.5
        // control + 0.25 end), giving the middle of curve A. midPointB does the same on curve B.
        // Both points bound the back-curl and flipped-page regions.
        midPoint.x = (anchorPoint.x + 2 * crossPointH.x + bezierPointA.x) / 4.f;
        midPoint.y = (2 * crossPointH.y + anchorPoint.y + bezierPointA.y) / 4.f;


        midPointB.x = (cornerPoint.x + 2 * crossPointV.x + bezierPointB.x) / 4.f;
        midPointB.y = (2 * crossPointV.y + cornerPoint.y + bezierPointB.y) / 4.f;

        if (Float.compare(Float.NaN, midPoint.x) == 0) {
            midPoint.x = Float.MAX_VALUE;
        }

        if (Float.compare(Float.NaN, midPoint.y) == 0) {
            midPoint.y = Float.MAX_VALUE;
        }

        if (Float.compare(Float.NaN, midPointB.x) == 0) {
            midPointB.x = Float.MAX_VALUE;
        }

        if (Float.compare(Float.NaN, midPointB.y) == 0) {
            midPointB.y = Float.MAX_VALUE;
        }

        if (Float.compare(Float.NaN, middleX) == 0) {
            middleX = Float.MAX_VALUE;
        }

        if (Float.compare(Float.NaN, middleY) == 0) {
            middleY = Float.MAX_VALUE;
        }

        if (Float.compare(Float.NaN, crossPointH.x) == 0) {
            crossPointH.x = Float.MAX_VALUE;
        }

        if (Float.compare(Float.NaN, crossPointH.y) == 0) {
            crossPointH.y = Float.MAX_VALUE;
        }

        if (Float.compare(Float.NaN, crossPointV.x) == 0) {
            crossPointV.x = Float.MAX_VALUE;
        }

        if (Float.compare(Float.NaN, crossPointV.y) == 0) {
            crossPointV.y = Float.MAX_VALUE;
        }

        if (Float.compare(Float.NaN, anchorPoint.x) == 0) {
            anchorPoint.x = Float.MAX_VALUE;
        }

        if (Float.compare(Float.NaN, anchorPoint.y) == 0) {
            anchorPoint.y = Float.MAX_VALUE;
        }

        if (Float.compare(Float.NaN, cornerPoint.x) == 0) {
            cornerPoint.x = Float.MAX_VALUE;
        }

        if (Float.compare(Float.NaN, cornerPoint.y) == 0) {
            cornerPoint.y = Float.MAX_VALUE;
        }

    }

    @Override
    public void updateSize() {
        this.pageWidth = renderState.getViewWidth();
        this.pageHeight = renderState.getViewHeight();
    }

    private void drawPageClipped(Canvas canvas, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // save and restore confine the XOR clip to this bitmap, so later layers start with the
        // full canvas.
        canvas.save();

        pagePath.reset();

        // Exact float equality with pageHeight - edgeOffset is the marker for horizontal flipping
        // set in onTouchMove and setAutoTurn. Any change to that clamp expression must keep all these
        // comparisons identical. In this mode the lifted area is a full-height strip from touch.x
        // to the right edge.
        if (touchPoint.y == this.pageHeight - edgeOffset) {
            pagePath.moveTo(touchPoint.x, 0);
            pagePath.lineTo(pageWidth, 0);
            pagePath.lineTo(pageWidth, pageHeight);
            pagePath.lineTo(touchPoint.x, pageHeight);
        } else {
            // Corner-curl outline: a curve from anchorPoint through crossPointH to bezierPointA,
            // straight lines to the touch and to bezierPointB, a curve through crossPointV to
            // cornerPoint, then a line to the corner.
            pagePath.moveTo(anchorPoint.x, anchorPoint.y);
            pagePath.quadTo(crossPointH.x, crossPointH.y, bezierPointA.x, bezierPointA.y);
            pagePath.lineTo(touchPoint.x, touchPoint.y);
            pagePath.lineTo(bezierPointB.x, bezierPointB.y);
            pagePath.quadTo(crossPointV.x, crossPointV.y, cornerPoint.x, cornerPoint.y);
            pagePath.lineTo(cornerX, cornerY);
        }

        pagePath.close();
        //裁掉翻起区域, 只绘制页面未翻起的部分
        canvas.clipPath(pagePath, Region.Op.XOR);
        canvas.drawBitmap(bitmap, 0, 0, null);

        canvas.restore();
    }

    private void drawBackCurl(Canvas canvas, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        // Angle of the vector from the corner to (crossPointH.x, crossPointV.y), in degrees. In
        // the example, atan2(600 - 1000, 1200 - 1600) = -135. The gradient strip is drawn upright
        // and rotated by this angle about anchorPoint.
        curlAngle = (float) Math.toDegrees(Math.atan2(
            this.crossPointH.x - this.cornerX, this.crossPointV.y - this.cornerY));

        int leftBorder;
        int rightBorder;
        GradientDrawable shadowDrawable;

        // For top-half touches the strip lies to the right of anchorPoint; for bottom-half touches
        // it lies to the left. Each is curveWidth / 4 wide.
        if (isTopHalf) {
            leftBorder = (int) this.anchorPoint.x;
            rightBorder = (int) (this.anchorPoint.x + this.curveWidth / 4.0f);
            shadowDrawable = curlShadowRight;
        } else {
            leftBorder = (int) (this.anchorPoint.x - this.curveWidth / 4.0f);
            rightBorder = (int) this.anchorPoint.x;
            shadowDrawable = curlShadowLeft;
        }

        //绘制阴影
        shadowPath.reset();
        // Horizontal mode shades from one third of the anchor-to-touch gap beyond anchorPoint out
        // to the right edge. With anchor 401 and touch 100, the border is 402 + 302/3, truncated
        // to 502.
        if (touchPoint.y == this.pageHeight - edgeOffset) {
            rightBorder = (int) (this.anchorPoint.x + 1 + (anchorPoint.x + 1 - touchPoint.x) / 3);

            shadowPath.moveTo(rightBorder, 0);
            shadowPath.lineTo(rightBorder, pageHeight);
            shadowPath.lineTo(pageWidth, pageHeight);
            shadowPath.lineTo(pageWidth, 0);
        } else {
            // Corner mode uses the polygon from anchorPoint through the two curve midpoints to
            // cornerPoint and the corner: the part of the lifted region where the page beneath
            // shows.
            shadowPath.moveTo(anchorPoint.x, anchorPoint.y);
            shadowPath.lineTo(midPoint.x, midPoint.y);
            shadowPath.lineTo(midPointB.x, midPointB.y);
            shadowPath.lineTo(cornerPoint.x, cornerPoint.y);
            shadowPath.lineTo(cornerX, cornerY);
        }

        shadowPath.close();
        //裁剪失败时切换为软件图层后重试
        canvas.save();
        // The bitmap shows only where the lifted outline and this polygon overlap. If clipping
        // throws, the view layer is switched to software through renderState and the same clips
        // are retried; an exception on the retry propagates.
        try {
            canvas.clipPath(pagePath);
            canvas.clipPath(shadowPath, Region.Op.INTERSECT);
        } catch (Exception e) {
            e.printStackTrace();
            renderState.setViewLayerType(View.LAYER_TYPE_SOFTWARE);
            canvas.clipPath(pagePath);
            canvas.clipPath(shadowPath, Region.Op.INTERSECT);
        }

        canvas.drawBitmap(bitmap, 0, 0, null);
        // The rotation comes after drawBitmap, so it turns only the gradient. The bounds run
        // shadowLength down from anchorPoint, so the rotated strip reaches across the page.
        canvas.rotate(curlAngle, this.anchorPoint.x, this.anchorPoint.y);
        shadowDrawable.setBounds(leftBorder, (int) this.anchorPoint.y, rightBorder,
            (int) (shadowLength + this.anchorPoint.y));
        shadowDrawable.draw(canvas);
        canvas.restore();
    }

    /*
     仅在触摸点贴近底边(水平翻页)时绘制折痕阴影
     */
    private void drawFoldShadow(Canvas canvas) {
        if (touchPoint.y != this.pageHeight - edgeOffset) {
            return;
        }

        canvas.save();
        canvas.rotate(curlAngle, this.anchorPoint.x, this.anchorPoint.y);
        int curlRightBorder;
        int leftBorder;
        GradientDrawable gradientColor;
        // A fixed 20-pixel strip beside anchorPoint: on the right for top-half touches, on the
        // left otherwise. The bottom-half strip extends one pixel past anchorPoint.
        if (isTopHalf) {
            leftBorder = (int) this.anchorPoint.x;
            curlRightBorder = (int) (this.anchorPoint.x + 20);
            gradientColor = this.foldShadowRight;
        } else {
            leftBorder = (int) (this.anchorPoint.x - 20);
            curlRightBorder = (int) (this.anchorPoint.x + 1);
            gradientColor = this.foldShadowLeft;
        }

        // Shifts the strip along the rotated x axis by curlRightBorder - touch x, plus the strip
        // width, minus 2. For a bottom-half touch with anchor 400 and touch 100: 401 - 100 + 21 -
        // 2 = 320.
        canvas.translate(curlRightBorder - touchPoint.x + (curlRightBorder - leftBorder) - 2, 0);
        gradientColor.setBounds(leftBorder, (int) this.anchorPoint.y, curlRightBorder,
            (int) (this.anchorPoint.y + shadowLength));
        gradientColor.draw(canvas);

        canvas.restore();
    }

    private void drawPageFlip(Canvas canvas, boolean isNext, final Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        // Each distance is a quarter of the corner-to-crossing span on its edge. With anchor 400,
        // crossPointH 600, cornerPoint 1000 and crossPointV 1200, both are 100; the smaller one
        // sets the fold shadow width.
        float distanceX = Math.abs((anchorPoint.x + crossPointH.x) / 2.0f - crossPointH.x);
        float distanceY = Math.abs((cornerPoint.y + crossPointV.y) / 2.0f - crossPointV.y);
        float shadowWidth = Math.min(distanceX, distanceY);

        int leftBorder;
        int rightBorder;
        GradientDrawable shadowDrawable;

        if (isTopHalf) {
            leftBorder = (int) (this.anchorPoint.x - 1);
            rightBorder = (int) (this.anchorPoint.x + shadowWidth + 1);
            shadowDrawable = this.foldShadowRight;
        } else {
            leftBorder = (int) (this.anchorPoint.x - shadowWidth - 1);
            rightBorder = (int) (this.anchorPoint.x + 1);
            shadowDrawable = this.foldShadowLeft;
        }

        //绘制阴影
        shadowPath.reset();
        // Horizontal mode: a strip from the touch to the same border drawBackCurl uses, showing
        // the back of the turned page.
        if (touchPoint.y == this.pageHeight - edgeOffset) {
            shadowPath.moveTo(touchPoint.x, 0);
            shadowPath.lineTo(touchPoint.x, pageHeight);

            rightBorder = (int) (this.anchorPoint.x + 1 + (anchorPoint.x + 1 - touchPoint.x) / 3);
            shadowPath.lineTo(rightBorder, pageHeight);
            shadowPath.lineTo(rightBorder, 0);
        } else {
            // Corner mode: the region between the two curve midpoints and the folded tip at
            // touchPoint, showing the back of the lifted corner.
            shadowPath.moveTo(midPointB.x, midPointB.y);
            shadowPath.lineTo(midPoint.x, midPoint.y);
            shadowPath.lineTo(bezierPointA.x, bezierPointA.y);
            shadowPath.lineTo(touchPoint.x, touchPoint.y);
            shadowPath.lineTo(bezierPointB.x, bezierPointB.y);
        }

        shadowPath.close();

        // Same clip and software-layer retry as in drawBackCurl.
        canvas.save();
        try {
            canvas.clipPath(this.pagePath);
            canvas.clipPath(this.shadowPath, Region.Op.INTERSECT);
        } catch (Exception e) {
            e.printStackTrace();
            renderState.setViewLayerType(View.LAYER_TYPE_SOFTWARE);
            canvas.clipPath(pagePath);
            canvas.clipPath(shadowPath, Region.Op.INTERSECT);
        }

        // 以折线为轴做镜像, 绘制翻起页的背面
        float degrees = (float) Math.hypot(cornerX - crossPointH.x, crossPointV.y - cornerY);
        // The fold line runs from crossPointH to crossPointV. Dividing by its length gives the
        // unit direction (df1, df2); values 0, 1, 3 and 4 form the reflection across that
        // direction, and the pre- and post-translate make crossPointH the fixed point. For
        // example, (400, -400) gives df1 0.707 and df2 -0.707, so (x, y) maps to (-y, -x) around
        // crossPointH, and the corner (1000, 1600) lands on the touch (600, 1200).
        float df1 = (cornerX - crossPointH.x) / degrees;
        float df2 = (crossPointV.y - cornerY) / degrees;

        matrixValues[0] = 1 - 2 * df2 * df2;
        matrixValues[1] = 2 * df2 * df1;
        matrixValues[3] = matrixValues[1];
        matrixValues[4] = 1 - 2 * df1 * df1;
        matrix.setValues(matrixValues);
        matrix.preTranslate(-crossPointH.x, -crossPointH.y);
        matrix.postTranslate(crossPointH.x, crossPointH.y);

        // The filter is set on the shared paint only for this draw and cleared right after, so
        // later draws with the same paint are unaffected.
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(bitmap, matrix, paint);
        paint.setColorFilter(null);

        // Rotates after the mirrored bitmap is drawn, so only the gradient strip, sized from
        // shadowWidth, follows the fold angle.
        canvas.rotate(curlAngle, this.anchorPoint.x, this.anchorPoint.y);
        shadowDrawable.setBounds(leftBorder, (int) this.anchorPoint.y, rightBorder,
            (int) (this.anchorPoint.y + shadowLength));
        shadowDrawable.draw(canvas);

        canvas.restore();
    }

    @Override
    public void abortAnimation() {
        // Acts only while the scroller is running: it jumps the scroller to its end and zeroes the
        // fold points, which calcBezierPoints rewrites on the next draw.
        if (scroller != null && !scroller.isFinished()) {
            this.scroller.abortAnimation();
            this.crossPointH.set(0, 0);
            this.bezierPointA.set(0, 0);
            this.crossPointV.set(0, 0);
            this.bezierPointB.set(0, 0);
        }
    }

    /**
     * The corner moves left by the book-edge width (firstDraw). A touch at or above half height picks the top corner,
     * otherwise the bottom corner.
     */
    private void updateCorner(float touchPosY) {
        // With pageWidth 1000 and firstDraw 20, cornerX is 980. With pageHeight 1600, a y of 800
        // picks the top corner and 801 picks the bottom one.
        cornerX = pageWidth - firstDraw;
        if (touchPosY <= this.pageHeight / 2.0F) {
            this.cornerY = 0;
            this.isTopHalf = true;
        } else {
            this.cornerY = pageHeight;
            this.isTopHalf = false;
        }
    }

    @Override
    public void onTouchMove() {
        float moveX = renderState.getMoveX();
        float downY = renderState.getDownY();
        int currentDirection = renderState.getDirection();

        // A press at or beyond the bottom edge is pulled just inside, so updateCorner picks the
        // bottom corner.
        float cornerTouchY = (downY >= pageHeight) ? pageHeight - edgeOffset : downY;
        //new corner
        if (currentDirection == 5 ||
            (currentDirection == 6
                && downY > (pageHeight * minTouchRatio) && downY < (pageHeight * maxTouchRatio))) {
            /**
             * 方向为5, 或方向为6且按下点落在中间区域时, 取右下角
             */
            cornerTouchY = pageHeight - edgeOffset;
        }
        updateCorner(cornerTouchY);

        // Clamping writes into the touch point obtained from renderState. x ends between
        // edgeOffset and pageWidth - 1.
        touchPoint = renderState.getTouchPoint(); // 获取当前触摸点信息
        //检测X/Y轴合法性
        if (touchPoint.x >= pageWidth) {
            touchPoint.x = pageWidth - 1;
        } else if (touchPoint.x <= 0) {
            touchPoint.x = edgeOffset;
        }

        // A y at or past the bottom, or exactly one pixel above it, becomes the horizontal-mode
        // marker pageHeight - edgeOffset. A y at or above the top becomes edgeOffset.
        if ((touchPoint.y >= pageHeight) || (touchPoint.y == pageHeight - 1)) {
            touchPoint.y = pageHeight - edgeOffset;
        } else if (touchPoint.y <= 0) {
            touchPoint.y = edgeOffset;
        }


        // These cases force horizontal mode. For direction 5, x also lags by a third of the
        // distance from moveX to the right edge: width 1000, moveX 400 and touch x 700 give 700 -
        // 200 = 500, capped at pageWidth.
        if ((currentDirection == 5 ||
            (currentDirection == 6
                && downY > (pageHeight * minTouchRatio) && downY < (pageHeight * maxTouchRatio)))) {
            if (currentDirection == 5) {
                touchPoint.x = touchPoint.x - (pageWidth - moveX) / 3;
                if (touchPoint.x >= pageWidth) {
                    touchPoint.x = pageWidth;
                }
            }
            touchPoint.y = pageHeight - edgeOffset;
        }
    }

    @Override
    public void setAutoTurn(boolean isOutBound) {
        touchPoint = renderState.getTouchPoint(); // 获取当前触摸点信息
        float downY = renderState.getDownY();
        int currentDirection = renderState.getDirection();

        if (touchPoint.y >= pageHeight) {
            touchPoint.y = pageHeight - edgeOffset;
        }

        // Without isOutBound, the corner is chosen again as in onTouchMove. Horizontal-mode turns
        // jump x to 0 for direction 5, or to pageWidth for direction 6 in the middle band.
        if (!isOutBound) {
            float cornerTouchY = (downY >= pageHeight) ? pageHeight - edgeOffset : downY;
            //new corner
            if (currentDirection == 5 ||
                (currentDirection == 6
                    && downY > (pageHeight * minTouchRatio) && downY < (pageHeight * maxTouchRatio))) {
                /**
                 * 方向为5, 或方向为6且按下点落在中间区域时, 取右下角
                 */
                cornerTouchY = pageHeight - edgeOffset;
            }
            updateCorner(cornerTouchY);

            if (currentDirection == 5 ||
                (currentDirection == 6
                    && downY > (pageHeight * minTouchRatio) && downY < (pageHeight * maxTouchRatio))) {

                if (currentDirection == 5) {
                    touchPoint.x = 0;
                } else if (currentDirection == 6
                    && downY > (pageHeight * minTouchRatio) && downY < (pageHeight * maxTouchRatio)) {
                    touchPoint.x = pageWidth;
                }
                touchPoint.y = pageHeight - edgeOffset;
            }
        } else {
            // With isOutBound, the corner is kept; only the direction 5 lag and the horizontal
            // marker are applied.
            if (currentDirection == 5 ||
                (currentDirection == 6
                    && downY > (pageHeight * minTouchRatio) && downY < (pageHeight * maxTouchRatio))) {
                if (currentDirection == 5) {
                    touchPoint.x = touchPoint.x - (pageWidth - renderState.getMoveX()) / 3;
                }
                touchPoint.y = pageHeight - edgeOffset;
            }
        }

        // The runnable is stopped, the scroller is started with the new animation, and only then
        // is the runnable started again.
        renderState.getFlingRunnable().stop();          //停止滚动
        scrollToTarget(renderState.isPageTurnRequested());   //执行翻页动画
        // 动画结束时由 FlingRunnable.finish 渲染翻到的页
        renderState.getFlingRunnable().start();

        // This reset to the corner happens after startScroll has already taken its integer start
        // values, so it does not move the animation. A top corner's y becomes edgeOffset; a bottom
        // corner's becomes pageHeight - edgeOffset.
        touchPoint.x = this.cornerX;
        touchPoint.y = this.cornerY;
        if (touchPoint.y >= pageHeight) {
            touchPoint.y = pageHeight - edgeOffset;
        } else if (touchPoint.y <= 0) {
            touchPoint.y += edgeOffset;
        }
    }

    /**
     * 执行翻页动画
     */
    private void scrollToTarget(boolean autoComplete) {
        this.direction = renderState.getDirection();
        // For direction 6 in corner mode, the start may move to DensityUtil.getIntersection of
        // crossPointH, bezierPointA, crossPointV and bezierPointB. This happens only if that point
        // lies inside the page above the marker, every fold point is non-negative, and neither
        // that point nor the touch has equal rounded x and y.
        if (direction == 6) {
            if ((pageHeight - touchPoint.y) > 0.01f) {
                PointF targetPoint = DensityUtil.getIntersection(crossPointH, bezierPointA, crossPointV, bezierPointB);
                if ((targetPoint.x >= 0 && targetPoint.x <= pageWidth && targetPoint.y >= 0 && targetPoint.y <= pageHeight - edgeOffset)) {
                    if (crossPointH.x >= 0 && crossPointH.y >= 0 && crossPointV.x >= 0 && crossPointV.y >= 0 &&
                        bezierPointA.x >= 0 && bezierPointA.y >= 0 && bezierPointB.x >= 0 && bezierPointB.y >= 0) {
                        if (Math.round(targetPoint.x) != Math.round(targetPoint.y)) {
                            if (Math.round(touchPoint.x) != Math.round(touchPoint.y)) {
                                touchPoint.set(targetPoint);
                            }
                        }
                    }
                }
            }
        }

        int toX;
        int toY = 0;
        // startScroll takes deltas, so each value is target minus touch. On auto-complete,
        // direction 6 ends at x = 1.2 * pageWidth and flips to 5; other directions end at x =
        // -pageWidth and flip to 6; y ends at cornerY. Example: width 1000, touch x 300, direction
        // 6 gives toX = -300 + 1200 = 900.
        if (autoComplete) {
            if (this.direction == 6) {
                toX = (int) (-touchPoint.x + pageWidth * 1.2);
                toY = (int) (cornerY - touchPoint.y);
                this.direction = 5;
            } else {
                toX = -((int) (pageWidth + touchPoint.x));
                toY = (int) (cornerY - touchPoint.y);
                this.direction = 6;
            }
        } else {
            // Otherwise, direction 6 goes to -pageWidth and other directions to 1.2 * pageWidth,
            // with y ending edgeOffset inside the corner's edge; the int casts drop fractions.
            if (this.direction == 6) {
                toX = -((int) (pageWidth + touchPoint.x));
            } else {
                toX = (int) (pageWidth * 1.2f - touchPoint.x);
            }
            if (cornerY > 0) {
                toY = (int) (pageHeight - touchPoint.y - edgeOffset);
            } else {
                toY = (int) (edgeOffset - touchPoint.y);
            }
        }

        // Leftward runs (negative toX) take 500 ms and others 600 ms; the start coordinates are
        // truncated to int.
        int duration = (toX < 0) ? animationDuration + 100 : animationDuration + 200;
        this.scroller.startScroll((int) this.touchPoint.x, (int) this.touchPoint.y, toX, toY, duration);
    }

    /**
     * Does no work; the bitmaps, paint and scroller are all obtained from renderState.
     */
    @Override
    public void release() {

    }
}
