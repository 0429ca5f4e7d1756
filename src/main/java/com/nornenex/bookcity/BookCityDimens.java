/*
 * Derives a set of layout sizes in integer pixels from the screen width and keeps them in static
 * fields, which the getters then return. computeSizes must run before any getter is read; until
 * then every getter returns 0. Calling it again recomputes every value from the current width.
 */
package com.nornenex.bookcity;

import com.nornenex.account.NetworkUtil;

public class BookCityDimens {

    // 封面高宽比：coverWidth = marginSize * coverRatio
    public static final float coverRatio = 1.357F;

    private static final float marginRatio = 1f / 5f;
    /**
     * Width in pixels: one fifth of the screen width, truncated. For 1080 this is 216, which makes
     * coverWidth (int) (216 * 1.357) = 293.
     */
    private static int marginSize;

    private static int coverWidth;

    private static int gapWidth;

    private static int titleHeight;
    private static int bannerHeight;
    private static int smallGap;
    private static int iconSize;
    private static int titleSize;
    private static int padding;
    private static int lineHeight;
    private static int contentWidth;
    private static int contentHeight;


    public static void computeSizes() {
        int screenWidth = NetworkUtil.getScreenWidth();
        marginSize = (int) (screenWidth * marginRatio);
        coverWidth = (int) (marginSize * coverRatio);
        gapWidth = screenWidth / 21;
        titleHeight = screenWidth / 29;
        bannerHeight = screenWidth / 23;
        smallGap = screenWidth / 28;
        iconSize = screenWidth / 26;
        titleSize = screenWidth / 29;
        padding = screenWidth / 32;
        lineHeight = screenWidth / 34;
        // With a width of 1080, contentWidth is 864, and contentHeight is ceil(864 / 3.75) =
        // ceil(230.4) = 231.
        contentWidth = screenWidth * 4 / 5;
        contentHeight = (int) Math.ceil((double) contentWidth / 3.75);
    }


    public static int getMarginSize() {
        return marginSize;
    }

    public static int getCoverWidth() {
        return coverWidth;
    }
    public static int getGapWidth() {
        return gapWidth;
    }
    public static int getTitleHeight() {
        return titleHeight;
    }
    public static int getBannerHeight() {
        return bannerHeight;
    }
    public static int getSmallGap() {
        return smallGap;
    }
    public static int getIconSize() {
        return iconSize;
    }
    public static int getTitleSize() {
        return titleSize;
    }
    public static int getPadding() {
        return padding;
    }
    public static int getLineHeight() {
        return lineHeight;
    }
    public static int getContentWidth() {
        return contentWidth;
    }
    public static int getContentHeight() {
        return contentHeight;
    }
}
