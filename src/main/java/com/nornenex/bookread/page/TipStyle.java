/*
 * Supplies the paint style for tip text, taking the tip text size and tip colour from settings and
 * tagging it PAINT_TIP_TYPE.
 */
package com.nornenex.bookread.page;

public class TipStyle extends BaseStyle {

    @Override
    public int getTextSize() {
        return settings.getTipTextSize();
    }

    @Override
    public int getColor() {
        return settings.getTipTextColor();
    }

    @Override
    public PageTextPaint.StyleType getStyleType() {
        return PageTextPaint.StyleType.PAINT_TIP_TYPE;
    }
}
