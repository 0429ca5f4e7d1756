/*
 * Draws one line of chapter title text in the page header, with text size, colour and font from
 * the ReadSettings singleton. setText stores the title and refreshes its bounds, which onMeasure
 * uses for the wrap-content width. The height is half the up/down spacing, plus the text size and
 * layout padding when info display is on. onDraw draws nothing while info display is off.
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

public class TitleView extends View {

    private Paint paint;
    /**
     * Placeholder title, shown until setText supplies one.
     */
    private String text = "第十章 雄霸天下";
    private Rect textBounds;
    /**
     * Half the configured up/down spacing; recomputed by updateMetrics.
     */
    private int textHeight = (int) (ReadSettings.getInstance().getUpDownSpacingPx() / 2f);
    private float ascentOffset;
    private int horizontalPadding = DensityUtil.dp(1);


    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textBounds = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(ReadSettings.getInstance().getPageTextSize());
        paint.setColor(ReadSettings.getInstance().getInfoTextColor());
        paint.setTypeface(ReadSettings.getInstance().getTypeface());
        paint.getTextBounds(text, 0, text.length(), textBounds);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Gap between the font's top and ascent lines, subtracted from the baseline in onDraw.
        ascentOffset = Math.abs(fontMetrics.top - fontMetrics.ascent);
    }

    public void applyTheme() {
        if (text == null || text.length() <= 0) {
            return;
        }
        // Only colour and font change and a redraw is posted; textBounds and the measured width
        // are left as they were.
        paint.setColor(ReadSettings.getInstance().getInfoTextColor());
        paint.setTypeface(ReadSettings.getInstance().getTypeface());
        postInvalidate();
    }

    public void updateMetrics() {
        textHeight = (int) (ReadSettings.getInstance().getUpDownSpacingPx() / 2f);
        requestLayout();
    }


    public void setText(String text) {
        // Null or empty titles are ignored, so the previous text stays.
        if (text == null || text.length() <= 0) {
            return;
        }
        this.text = text;
        // Bounds are refreshed for the next measure pass, which is requested along with a redraw.
        paint.getTextBounds(this.text, 0, this.text.length(), textBounds);
        requestLayout();
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        // Wrap-content width is the text bounds width plus 1dp; other modes take the spec size.
        int width = widthSpecMode == MeasureSpec.AT_MOST ? textBounds.width() + horizontalPadding : widSpecSize;

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // This mirrors the footer's height rule: text size and padding are added only when info is
        // shown.
        int height = heightSpecMode == MeasureSpec.AT_MOST ? ReadSettings.getInstance().isShowInfo() ? ReadSettings.getInstance().getPageTextSize() +   ReadLayoutConfig.getInstance().padding + textHeight : textHeight : heightSpecSize;
        setMeasuredDimension(
                width,
                height);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (!ReadSettings.getInstance().isShowInfo()) {
            return;
        }

        // Baseline example: text size 40, padding 10 and an ascent offset of 7 put the baseline at
        // 40 + 10 - 7 = 43.
        canvas.drawText(text, 0, ReadSettings.getInstance().getPageTextSize() +   ReadLayoutConfig.getInstance().padding  -  ascentOffset, paint);
    }
}
