package com.nornenex.bookread.page.model;

import com.nornenex.bookread.page.LineLayout;

/**
 * One laid-out line of a page, as paint.PageRenderer draws it. LineLayout holds the text, its
 * start and end offsets in the chapter, the underline flag and one x,y pair per char (x of the
 * char, y of the baseline). A titled line (the chapter title) is drawn bold at 1.2 times the text
 * size; gap is the space the layout leaves below the line.
 */
public class PayItem extends LineLayout {

    public boolean titled;

    public float gap;

    public PayItem(int startIndex, int endIndex, String text, float[] bounds) {
        super(startIndex, endIndex, text, bounds);
    }

    public float[] getBounds() {
        return getWidths();
    }
}
