/*
 * Paints a 30-pixel, top-to-bottom linear gradient strip across the view width, starting at the
 * host's current scroll offset. attach must run before draw, because draw uses the drawable and
 * paint that attach sets. The colours and width are read once in attach, while the offset is read
 * on every draw.
 */
package com.nornenex.bookread.voice;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;

/**
 * 绘制阴影
 */
public class ShadowDrawer {

    private ShadowHost host;
    private Paint paint;
    /**
     * This value is captured once in attach, so later width changes on the host are not picked up.
     */
    private int viewWidth;

    private GradientDrawable shadowDrawable;

    public interface ShadowHost {
        int[] getShadowColor();

        Paint getPaint();

        float getScrollOffset();

        int getViewHeight();

        int getViewWidth();
    }

    public void attach(ShadowHost host) {
        this.host = host;
        shadowDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, this.host.getShadowColor());
        shadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        shadowDrawable.setDither(true);
        paint = this.host.getPaint();
        viewWidth = this.host.getViewWidth();
    }

    public void draw(Canvas canvas) {
        // This resets the host's shared Paint, not a private copy.
        paint.reset();
        // The offset is truncated to an int, so an offset of 120.7 gives a strip from 120 to 150.
        shadowDrawable.setBounds(0, (int) host.getScrollOffset(), viewWidth,
                (int) host.getScrollOffset() + 30);
        shadowDrawable.draw(canvas);

    }
}
