package com.nornenex.bookread.page.text;

import android.graphics.RectF;

/**
 * Rectangles of laid-out text lines that the page model hands to ReadView, in view pixels.
 */
public class TextLayout {

    /**
     * One line of a text selection; ReadView shades it and puts the selection handles on the first
     * and the last line.
     */
    public static class PageLine extends RectF {
        public PageLine(float left, float top, float right, float bottom) {
            super(left, top, right, bottom);
        }
    }

    /**
     * The area of one spoken line, which voice reading highlights.
     */
    public static class LayoutHelperArea extends RectF {
        public LayoutHelperArea(float left, float top, float right, float bottom) {
            super(left, top, right, bottom);
        }
    }
}
