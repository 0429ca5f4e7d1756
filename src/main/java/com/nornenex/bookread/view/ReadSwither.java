/*
 * A FrameLayout that gets the same drawing-cache and input settings whichever constructor builds
 * it.
 */
package com.nornenex.bookread.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ReadSwither extends FrameLayout {
    private Context context;

    public ReadSwither(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public ReadSwither(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ReadSwither(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    /**
     * Called by every constructor. It sets low cache quality with caching turned off, and makes
     * the layout focusable and clickable, so it takes focus and consumes taps that reach it.
     */
    private void initView() {
        this.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
        this.setFocusable(true);
        this.setClickable(true);
        this.setDrawingCacheEnabled(false);
    }
}
