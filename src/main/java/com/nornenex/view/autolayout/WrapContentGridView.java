/*
 * A GridView that, while wrap-content is enabled, measures with a very large AT_MOST height, so it
 * sizes itself to all its rows instead of a bounded height. measuring is true from onMeasure until
 * the next onLayout, which lets callers tell whether a layout is pending.
 */
package com.nornenex.view.autolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class WrapContentGridView extends GridView {
    
    private boolean wrapContentEnabled = true;
    
    public WrapContentGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WrapContentGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapContentGridView(Context context) {
        super(context);
    }
    
    public void setWrapContentEnabled(boolean enabled) {
        wrapContentEnabled = enabled;
    }

    private boolean measuring = false;
    
    public boolean getMeasuring() {
        return measuring;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        measuring = false;
        super.onLayout(changed, l, t, r, b);
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuring = true;
        if (wrapContentEnabled) {
            // Integer.MAX_VALUE >> 2 fits within the size bits of a MeasureSpec without reaching
            // the two mode bits.
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
}
