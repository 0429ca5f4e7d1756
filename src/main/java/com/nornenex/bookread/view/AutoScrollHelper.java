/*
 * Draws an auto-scrolling page split at the render state's scroll offset, and drives that scroll
 * with a timer. The next page fills the band above the offset and the current page the band below
 * it, so the next page is uncovered downward as the offset grows. drawAutoMode then adds a shadow
 * edge or a progress bar. startAutoScroll posts the render state's runnable to the UI thread every
 * 16 ms, and stopAutoScroll discards the timer so that a later start builds a new one.
 */
package com.nornenex.bookread.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;

import com.nornenex.bookread.view.PageRenderState;
import com.nornenex.account.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class AutoScrollHelper {
    protected static final Logger.LogConfig log=new Logger.LogConfig() {
        @Override
        public String tag() {
            return AutoScrollHelper.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    private PageRenderState renderState;

    private GradientDrawable shadowDrawable;
    private Paint paint;
    private int viewWidth, viewHeight;
    private float aspectRatio;

    private boolean stopped;
    private Context context;

    private Timer timer;
    private TimerTask timerTask;

    private Runnable autoScrollRunnable;

    /**
     * The context is cast to Activity when the timer fires, so it must be one. Sizes, paint and
     * shadow colours are read only here, so later size changes in renderState are not seen.
     */
    public AutoScrollHelper(final Context context, PageRenderState renderState) {
        this.context = context;
        this.renderState = renderState;
        timer = new Timer();

        shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, renderState.getShadowColor());
        shadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        shadowDrawable.setDither(true);

        paint = renderState.getPaint();

        viewWidth = renderState.getViewWidth();
        viewHeight = renderState.getViewHeight();

        // Width per unit of height, used to map the vertical offset onto a horizontal bar: at
        // 1080x1920, an offset of 960 gives a bar 540 wide.
        aspectRatio = (float) viewWidth / viewHeight;
    }

    public void drawNextPage(Canvas canvas) {

        canvas.save();

        // Only rows above the offset show the next page, so at offset 0 none of it is drawn.
        canvas.clipRect(0, 0, viewWidth, renderState.getScrollOffset());

        drawBitmap(canvas, renderState.getNextBitmap());

        canvas.restore();
    }

    public void drawCurrentPage(Canvas canvas) {

        canvas.save();

        canvas.clipRect(0, renderState.getScrollOffset(), viewWidth, viewHeight);

        drawBitmap(canvas, renderState.getCurrentBitmap());

        canvas.restore();
    }

    private void drawBitmap(Canvas canvas, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    private void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void startAutoScroll(final long delay) {
        setStopped(false);

        if (autoScrollRunnable == null) {
            autoScrollRunnable = renderState.getAutoScrollRunnable();
        }

        // Cancelling the old task keeps a restart from leaving two tasks running on the same
        // timer.
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(autoScrollRunnable);
            }
        };

        // A cancelled Timer cannot schedule again, and stopAutoScroll nulls it, so a fresh one is
        // made here.
        if (timer == null) {
            timer = new Timer();
        }

        // Fixed-delay repeat every 16 ms after the initial delay.
        timer.schedule(timerTask, delay, 16);
    }

    public void drawAutoMode(Canvas canvas, AutoMode autoMode) {

        // 绘制阴影
        if (AutoMode.AUTO_MODE_COVER == autoMode) {
            // Clears the colour and style that the 3D branch leaves on the shared paint.
            paint.reset();
            // A 30-pixel gradient strip starts at the offset line, just below where the next page
            // ends.
            shadowDrawable.setBounds(0, (int) renderState.getScrollOffset(), viewWidth, (int)(renderState.getScrollOffset() + 30));
            shadowDrawable.draw(canvas);
        } else if (AutoMode.AUTO_MODE_3D == autoMode) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            if (renderState.isNightMode()) {
                paint.setColor(Color.parseColor("#144f38"));
            } else {
                paint.setColor(Color.parseColor("#3bc07a"));
            }

            // A 10-pixel bar across the top grows in proportion to the offset.
            canvas.drawRect(0, 0, renderState.getScrollOffset() * aspectRatio, 10, paint);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stopAutoScroll() {
        setStopped(true);

        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }

        timerTask = null;
        timer = null;
    }

}
