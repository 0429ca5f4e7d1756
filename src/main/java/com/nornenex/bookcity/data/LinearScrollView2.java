package com.nornenex.bookcity.data;

import android.content.Context;
import android.util.AttributeSet;

import com.tmall.wireless.tangram.view.LinearScrollView;

/**
 * The horizontal scroll row of the app's "container-scroll2" card. LinearScrollCard gives its
 * scroll cell that type, so Tangram renders it with this view.
 */
public class LinearScrollView2 extends LinearScrollView {

    public LinearScrollView2(Context context) {
        super(context);
    }

    public LinearScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearScrollView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
