/*
 * Shows a framed box that repaints the part of a source view around the current touch point,
 * placed above the finger, or below it when there is no room above. Callers give the source view
 * and the touch point. Setting the source view also records its screen position and resizes the
 * box from the font size in the read settings. onDraw draws nothing until both values are set. The
 * nine-patch frame bitmap is decoded on first draw and recycled on detach.
 */
package com.nornenex.bookread.view.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.nornenex.account.R;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.account.Logger;

public class MagnifierView extends View {
    protected static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public String tag() {
            return MagnifierView.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    private int sourceX;
    private int sourceY;
    private Bitmap magnifierBitmap;
    private int magnifierWidth;
    private int magnifierHeight;

    /**
     * Fixed dp gaps: the content sits this far inside the frame on each side, and touchOffset
     * keeps the box clear of the finger.
     */
    private final int verticalPadding = DensityUtil.dpToPx(11.0F);
    private final int horizontalPadding = DensityUtil.dpToPx(8.0F);
    private final int touchOffset = DensityUtil.dpToPx(30.0F);

    private Point touchPoint;
    private View sourceView;
    private NinePatch ninePatch;

    public MagnifierView(Context context) {
        super(context);
        updateMagnifierSize();
    }

    /**
     * 设置当前触摸点位置
     */
    public void setPoint(Point point) {
        this.touchPoint = point;
    }

    /**
     * 设置数据源view
     */
    public void setSourceView(View view) {
        if (view != null) {
            sourceView = view;
        }
        updateMagnifierSize();
        if (view != null) {
            int[] locat = new int[2];
            view.getLocationOnScreen(locat);
            sourceX = locat[0];
            sourceY = locat[1];
        }
    }

    /**
     * The height is twice the font size but at least 60dp, and the width is twice the height. For
     * example, a font size of 40px with 60dp = 180px gives a 180x360 box.
     */
    private void updateMagnifierSize() {
        int pageLineHeight = ReadSettings.getInstance().getFontSize();
        if (ReadSettings.getInstance().isScreenOrientationPortrait()) {
            magnifierHeight = Math.max(pageLineHeight * 2, DensityUtil.dpToPx(60.0F));
            magnifierWidth = 2 * magnifierHeight;
        } else {
            magnifierHeight = Math.max(pageLineHeight * 2, DensityUtil.dpToPx(60.0F));
            magnifierWidth = 2 * magnifierHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sourceView == null || touchPoint == null) return;
        //计算放大镜位置
        final int magnifierSourceX = Math.max(0, touchPoint.x - magnifierWidth / 2);
        int bitmapX = 0;
        if (magnifierWidth + magnifierSourceX > sourceView.getWidth() - 2 * horizontalPadding) {
            bitmapX = Math.max(0, sourceView.getWidth() - 2 * horizontalPadding - magnifierWidth);
        } else {
            bitmapX = magnifierSourceX;
        }
        // Try above the finger, leaving room for the box, its padding, the touch offset, a fixed
        // 50 and the special top padding. If that lands at or above 0, move the box two touch
        // offsets below the finger, pulled up if it would pass the source bottom.
        int bitmapY = touchPoint.y - (magnifierHeight + verticalPadding + touchOffset) - 50 - ReadSettings.getInstance().getSpecialPaddingTop();
        //如果放大镜超出上面则，出现在下方
        if (bitmapY <= 0) {
            bitmapY = touchPoint.y + 2 * touchOffset;
            if (magnifierHeight + bitmapY > sourceView.getHeight()) {
                bitmapY = sourceView.getHeight() - magnifierHeight - verticalPadding;
            }
        }
        // Shift from source-view coordinates to screen coordinates using the location stored by
        // setSourceView.
        bitmapX += sourceX;
        bitmapY += sourceY;
        canvas.save();
        {
            // Limit drawing to the content window inside the frame, so only that slice of the
            // source view shows.
            Rect clipRect = canvas.getClipBounds();
            clipRect.set(clipRect.left + bitmapX + horizontalPadding, clipRect.top + bitmapY + verticalPadding,
                    clipRect.left + bitmapX + horizontalPadding + magnifierWidth, clipRect.top + bitmapY + verticalPadding + magnifierHeight);
            canvas.clipRect(clipRect);

            /*
            绘制放大镜上的内容
             */
            {
                // Pick the source region around the touch point with the same clamping as the box,
                // but vertically against two paddings. The translate then maps the source point at
                // (contentX, contentY) onto the box origin.
                int magnifierContentX = Math.max(0, touchPoint.x - magnifierWidth / 2);
                if (magnifierWidth + magnifierContentX > sourceView.getWidth() - 2 * horizontalPadding) {
                    magnifierContentX = Math.max(0, sourceView.getWidth() - 2 * horizontalPadding - magnifierWidth);
                }
                int magnifierContentY = Math.max(0, touchPoint.y - magnifierHeight / 2);
                if (magnifierHeight + magnifierContentY > sourceView.getHeight() - 2 * verticalPadding) {
                    magnifierContentY = Math.max(0, sourceView.getHeight() - 2 * verticalPadding - magnifierHeight);
                }
                canvas.translate(-(magnifierContentX - bitmapX), -(magnifierContentY - bitmapY));
            }
            sourceView.draw(canvas);
        }
        canvas.restore();

        // The frame is built once from the drawable's nine-patch chunk, and built again after a
        // detach has cleared it.
        if (magnifierBitmap == null) {
            magnifierBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.magnifier);
            ninePatch = new NinePatch(magnifierBitmap, magnifierBitmap.getNinePatchChunk(), null);
        }
        // The frame covers the content window plus the padding on every side.
        Rect rect = new Rect(bitmapX, bitmapY, bitmapX + magnifierWidth + 2 * horizontalPadding, bitmapY + magnifierHeight + 2 * verticalPadding);
        ninePatch.draw(canvas, rect);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycle frees the pixels. Clearing the reference makes the next draw decode again
        // instead of using a recycled bitmap.
        if (magnifierBitmap != null) {
            magnifierBitmap.recycle();
            magnifierBitmap = null;
        }
    }
}
