package com.nornenex.bookread.page;

public class EndHyperLinkStyle extends BaseStyle {

    @Override
    public int getTextSize() {
        // 1.2 times the base size, truncated: a base of 18 gives 21.
        return (int) (settings.getPageTextSize() * 1.2);
    }

    @Override
    public PageTextPaint.StyleType getStyleType() {
        return PageTextPaint.StyleType.PAINT_END_HYPER_LINK_TYPE;
    }

    @Override
    public int getColor() {
        return 0xff2894ff;
    }
}
