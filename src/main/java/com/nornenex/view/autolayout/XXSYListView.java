/*
 * A ListView that ignores the parent's height limit and measures with a very large AT_MOST height,
 * so it takes the full height of all its rows rather than scrolling within a bounded height.
 */
package com.nornenex.view.autolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class XXSYListView extends ListView {

    public XXSYListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XXSYListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XXSYListView(Context context) {
        super(context);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 计算出所有的childView 的宽和高
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

}
