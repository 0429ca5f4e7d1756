/*
 * A LinearLayout base for rows that each carry one TextPage, kept in the public line field through
 * getLine and setLine; subclasses may override both to store the page in a field of their own.
 */
package com.nornenex.bookread.view.updown;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LineBaseView extends LinearLayout {
    public TextPage line;

    public LineBaseView(Context context) {
        super(context);
    }

    public LineBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextPage getLine() {
        return line;
    }

    public void setLine(TextPage line) {
        this.line = line;
    }

}
