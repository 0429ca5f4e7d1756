package com.nornenex.bookcity.data;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager that sizes its height to its content instead of filling the parent.
 */
public class TabViewPager extends ViewPager {
    public TabViewPager(Context context)
    {
        super(context);
    }
    public TabViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured with no height limit to find its natural height; the pager then
        // takes exactly the tallest of its current children.
        int maxChildHeight = 0;
        for (int i=0;i<getChildCount();i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int heightCnt = child.getMeasuredHeight();
            if(heightCnt > maxChildHeight)
                maxChildHeight = heightCnt;
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY));
    }
}
