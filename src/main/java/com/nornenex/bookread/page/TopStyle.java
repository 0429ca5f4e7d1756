/*
 * Paint style for the top info line: the same settings size and colour as BottomStyle, no typeface
 * override, tagged PAINT_TOP_TYPE.
 */
package com.nornenex.bookread.page;

public class TopStyle extends BaseStyle {

    @Override
    public int getTextSize() {
        return settings.getPageTextSize();
    }

    @Override
    public int getColor() {
        return settings.getInfoTextColor();
    }

    @Override
    public PageTextPaint.StyleType getStyleType() {
        return PageTextPaint.StyleType.PAINT_TOP_TYPE;
    }
}
