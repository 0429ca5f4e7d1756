/*
 * A LinearLayout row that keeps its TextPage in its own private field, so getLine and setLine
 * never touch the public line field inherited from LineBaseView.
 */
package com.nornenex.bookread.view.updown;

import android.content.Context;
import android.util.AttributeSet;

public class EndLinkView extends LineBaseView {
    private TextPage line2;

    public EndLinkView(Context context) {
        super(context);
    }

    public EndLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndLinkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public TextPage getLine() {
        return line2;
    }

    @Override
    public void setLine(TextPage line) {
        this.line2 = line;
    }

}
