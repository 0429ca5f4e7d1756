/*
 * Draws the reading percentage as one line of text in the info area, with its paint, sizes and
 * color taken from the ReadSettings singleton. setText chooses between a layout pass and a plain
 * redraw, onMeasure wraps to the text bounds when allowed, and onDraw paints nothing while the
 * info bar is hidden. The paint and the height are read only at construction, so updateTheme and
 * updateTextHeight must be called after the matching setting changes.
 */
package com.nornenex.bookread.view.updown;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.DensityUtil;

public class ProgressView extends View {
    /**
     * Sample text that the constructor measures, so a wrap-content width exists before the first
     * real value arrives.
     */
    private String text = "188.88%";
    private int horizontalPadding = DensityUtil.dpToPx(1.0F);
    /**
     * Half of the up/down spacing in pixels, truncated; a spacing of 31 px gives 15.
     */
    private int textHeight = (int) (ReadSettings.getInstance().getUpDownSpacingPx() / 2.0f);

    private Paint paint;
    private Rect textBounds = new Rect();

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(ReadSettings.getInstance().getPageTextSize());
        paint.setColor(ReadSettings.getInstance().getInfoTextColor());
        paint.setTypeface(ReadSettings.getInstance().getTypeface());
        paint.getTextBounds(text, 0, text.length(), textBounds);
    }

    public void updateTheme() {
        if (text != null && text.length() > 0) {
            paint.setColor(ReadSettings.getInstance().getInfoTextColor());
            paint.setTypeface(ReadSettings.getInstance().getTypeface());
            // The bounds are measured again because a new typeface can change the text width, and
            // requestLayout lets onMeasure pick that width up.
            paint.getTextBounds(text, 0, text.length(), textBounds);
            requestLayout();
            postInvalidate();
        }
    }

    public void updateTextHeight() {
        textHeight = (int) (ReadSettings.getInstance().getUpDownSpacingPx() / 2.0f);
        requestLayout();
    }

    public void setText(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        // Only a change in length measures again: 12.34% to 56.78% keeps the old bounds and just
        // redraws, while 9.99% to 10.00% adds a character and triggers a new layout.
        boolean changeSize = this.text.length() != text.length();
        this.text = text;
        if (changeSize) {
            paint.getTextBounds(this.text, 0, this.text.length(), textBounds);
            requestLayout();
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // EXACTLY and UNSPECIFIED specs take the given size; only AT_MOST uses the text width plus
        // one dp of padding.
        if (widthMode != MeasureSpec.AT_MOST) {
            width = widthSize;
        } else {
            width = textBounds.width() + horizontalPadding;
        }

        int height;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode != MeasureSpec.AT_MOST) {
            height = heightSize;
        } else {
            // With the info bar shown, the height is text size plus textHeight plus the layout
            // padding, e.g. 40 + 15 + 10 = 65; with it hidden, only textHeight remains.
            height = ReadSettings.getInstance().isShowInfo() ?
                    ReadSettings.getInstance().getPageTextSize() + textHeight + ReadLayoutConfig.getInstance().padding : textHeight;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (ReadSettings.getInstance().isShowInfo()) {
            // The baseline sits padding pixels above the bottom edge, the same margin that
            // onMeasure adds.
            canvas.drawText(text, 0, getHeight() - ReadLayoutConfig.getInstance().padding, paint);
        }
    }
}
