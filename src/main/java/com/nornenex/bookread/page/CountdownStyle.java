/*
 * Paint style for countdown digits, taking size, colour and the reader's chosen typeface from
 * ReadSettings.
 */
package com.nornenex.bookread.page;

import android.graphics.Typeface;

import com.nornenex.bookread.page.PageTextPaint.StyleType;

public class CountdownStyle extends BaseStyle{

    @Override
    public int getTextSize() {
        return settings.getCountdownTextSize();
    }

    @Override
    public int getColor() {
        return settings.getCountdownTextColor();
    }

    /**
     * Overrides the base default so the digits follow the reader's font choice.
     */
    @Override
    public Typeface getTypeface() {
        return settings.getTypeface();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.PAINT_COUNTDOWN_TYPE;
    }
}
