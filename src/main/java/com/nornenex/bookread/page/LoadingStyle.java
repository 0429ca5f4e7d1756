/*
 * One paint style class serves the three loading-page text roles, choosing size and colour from
 * ReadSettings by the StyleType fixed at construction.
 */
package com.nornenex.bookread.page;

import android.graphics.Typeface;

import com.nornenex.bookread.page.PageTextPaint.StyleType;

public class LoadingStyle extends BaseStyle{
    private StyleType styleType;
    /**
     * The type is never changed later, so one instance always answers for one role.
     */
    public LoadingStyle(StyleType type){
        styleType = type;
    }
    @Override
    public Typeface getTypeface() {
        return settings.getTypeface();
    }

    @Override
    public int getTextSize() {
        // Top text uses the page text size, tip text the button size and title the title size; any
        // other type falls back to the page size.
        if(StyleType.PAINT_LOADING_TOP_TYPE == getStyleType())
            return settings.getPageTextSize();
        else if(StyleType.PAINT_LOADING_TIP_TYPE == getStyleType())
            return settings.getButtonTextSize();
        else if(StyleType.PAINT_LOADING_TITLE_TYPE == getStyleType())
            return  settings.getTitleTextSize();
        return settings.getPageTextSize();
    }

    @Override
    public int getColor() {
        if(StyleType.PAINT_LOADING_TOP_TYPE == getStyleType())
            return settings.getLoadingTopTextColor();
        else if(StyleType.PAINT_LOADING_TIP_TYPE == getStyleType())
            return settings.getLoadingTipTextColor();
        else if(StyleType.PAINT_LOADING_TITLE_TYPE == getStyleType())
            return settings.getTitleTextColor();
        return settings.getLoadingTopTextColor();
    }

    @Override
    public StyleType getStyleType() {
        return styleType;
    }
}
