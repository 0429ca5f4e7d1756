/*
 * Supplies the paint style for a page's bottom info line: the page text size, the info text colour
 * and the typeface from settings, tagged PAINT_BOTTOM_TYPE.
 */
package com.nornenex.bookread.page;

import android.graphics.Typeface;

public class BottomStyle extends BaseStyle {

    @Override
    public int getTextSize() {
        return settings.getPageTextSize();
    }

    @Override
    public int getColor() {
        return settings.getInfoTextColor();
    }

    @Override
    public Typeface getTypeface() {
        return settings.getTypeface();
    }

    @Override
    public PageTextPaint.StyleType getStyleType() {
        return PageTextPaint.StyleType.PAINT_BOTTOM_TYPE;
    }
}
