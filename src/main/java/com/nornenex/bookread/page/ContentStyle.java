package com.nornenex.bookread.page;

import android.graphics.Typeface;

/**
 * Uses content-specific size and colour, plus the typeface from settings.
 */
public class ContentStyle extends BaseStyle {

    @Override
    public Typeface getTypeface() {
        return settings.typeface();
    }

    @Override
    public int getTextSize() {
        return settings.contentTextSize();
    }

    @Override
    public int getColor() {
        return settings.contentColor();
    }

    @Override
    public PageTextPaint.StyleType getStyleType() {
        return PageTextPaint.StyleType.PAINT_CONTENT_TYPE;
    }
}
