/*
 * A LinearLayout row that keeps its TextPage in the private line3 field and overrides getLine and
 * setLine, so those two methods never read or write the inherited public line field.
 */
package com.nornenex.bookread.view.updown;

import android.content.Context;
import android.util.AttributeSet;

public class OrderView extends LineBaseView
{
    private TextPage line3;

    public OrderView(Context context)
    {
        super(context);
    }

    public OrderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public OrderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public TextPage getLine()
    {
        return line3;
    }

    @Override
    public void setLine(TextPage line)
    {
        this.line3 = line;
    }

}
