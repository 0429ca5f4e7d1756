/*
 * Supplies the paint style for body text, reading the typeface, body text size and body text
 * colour from settings and tagging it PAINT_CONTENT_TYPE.
 */
package com.nornenex.bookread.page;

import android.graphics.Typeface;

public class ContentStyle extends BaseStyle {

    @Override
    public Typeface getTypeface() {
        return settings.getTypeface();
    }

    @Override
    public int getTextSize() {
        return settings.getTextSize();
    }

    @Override
    public int getColor() {
        return settings.getBodyTextColor();
    }

    @Override
    public PageTextPaint.StyleType getStyleType() {
        return PageTextPaint.StyleType.PAINT_CONTENT_TYPE;
    }
}
