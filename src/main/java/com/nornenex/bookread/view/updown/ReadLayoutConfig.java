/*
 * Lazily created singleton holding text measurements derived from ReadSettings: content area size,
 * body and bold title paints, and line and paragraph spacing. The constructor sets padding and the
 * antialiased body paint, then computeLayout fills the rest. computeLayout can be called again
 * when settings change, and release drops the instance so the next getInstance builds a fresh one.
 * TextPage reads these fields when sizing and measuring rows.
 */
package com.nornenex.bookread.view.updown;

import android.graphics.Paint;

import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.DensityUtil;

public class ReadLayoutConfig {

    public int contentHeight;
    public int contentWidth;
    public Paint textPaint;
    public int textSize;
    public Paint titlePaint;
    public int padding;
    public int paragraphGap;
    public int spacingAbove;
    public int spacingBelow;
    public float titleLineHeight;

    private static ReadLayoutConfig INSTANCE;

    private void init() {
        padding = DensityUtil.dp2px(8.0f);
        textPaint = new Paint(1);
        computeLayout();
    }

    public static ReadLayoutConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ReadLayoutConfig();
        }
        return INSTANCE;
    }

    public static void release(){
        INSTANCE = null;
    }

    public void computeLayout() {
        contentWidth = (int) (ReadSettings.getInstance().getDisplayWidth() - ReadSettings.getInstance()
                .getRightSpacingPx() * 2);
        // Height takes the vertical spacing, twice the page text size and twice the padding off
        // the display height.
        contentHeight = ReadSettings.getInstance().getDisplayHeight() -
                ReadSettings.getInstance().getUpDownSpacingPx() - (ReadSettings.getInstance()
                .getPageTextSize() << 1) - (padding << 1);
        textSize = ReadSettings.getInstance().getFontSize();
        textPaint.setTextSize(textSize);
        textPaint.setColor(ReadSettings.getInstance().getContentTextColor());
        textPaint.setTypeface(ReadSettings.getInstance().getTypeface());
        titleLineHeight = (float) textSize * 1.2f;
        // titlePaint copies textPaint, so it inherits colour and typeface, and it is rebuilt on
        // every call.
        titlePaint = new Paint(textPaint);
        titlePaint.setTextSize(titleLineHeight);
        titlePaint.setFakeBoldText(true);
        // With n = contentWidth / textSize, the width left after n-1 glyphs is spread over n-2
        // gaps; e.g. width 1000 and size 48 give n 20 and (1000 - 912) / 18 = 4.
        paragraphGap = (contentWidth - textSize * (contentWidth / textSize - 1))
                / (-2 + contentWidth / textSize);
        spacingBelow = (int) ((float) textSize * 1.3f + ReadSettings.getInstance()
                .getLineSpacingPx());
        spacingAbove = (int) ((float) textSize * 1.5f + ReadSettings.getInstance()
                .getParagraphSpacingPx());
    }

    public ReadLayoutConfig() {
        init();
    }

}
