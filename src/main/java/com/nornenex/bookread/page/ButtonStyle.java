/*
 * Paint style for button text: the size comes from the button text size, but the colour reuses the
 * title text colour.
 */
package com.nornenex.bookread.page;

import com.nornenex.bookread.page.PageTextPaint.StyleType;

public class ButtonStyle extends BaseStyle{
    @Override
    public int getTextSize() {
        return settings.getButtonTextSize();
    }

    @Override
    public int getColor() {
        return settings.getTitleTextColor();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.PAINT_BUTTON_TYPE;
    }
}
