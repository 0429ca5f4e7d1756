/*
 * Supplies the paint style for title text, taking the title text size and title colour from
 * settings and tagging it PAINT_TITLE_TYPE.
 */
package com.nornenex.bookread.page;

import com.nornenex.bookread.page.PageTextPaint.StyleType;

public class TitleStyle extends BaseStyle{
    @Override
    public int getTextSize() {
        return settings.getTitleTextSize();
    }

    @Override
    public int getColor() {
        return settings.getTitleTextColor();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.PAINT_TITLE_TYPE;
    }
}
