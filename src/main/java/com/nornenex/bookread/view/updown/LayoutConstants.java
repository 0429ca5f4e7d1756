/*
 * Integer style codes 0 to 9 for page rows; TextPage.setLayoutType switches on these same numbers
 * to pick each row's height and paint.
 */
package com.nornenex.bookread.view.updown;

public class LayoutConstants {

    public static final int STYLE_NONE = 0;
    public static final int STYLE_COVER = 1;
    public static final int STYLE_CHAPTER_START = 2;
    public static final int STYLE_TITLE = 3;
    public static final int STYLE_AD = 4;
    public static final int STYLE_DIVIDER = 5;
    public static final int STYLE_BODY = 6;
    public static final int STYLE_SUBTITLE = 7;
    public static final int STYLE_FOOTER = 8;
    public static final int STYLE_ENDING = 9;

    /**
     * Maps each style code to itself.
     */
    static final int[] INDEX_TABLE = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

}
