/*
 * A ViewPager that sizes its height to its tallest page and leaves horizontal drags over a
 * HorizontalScrollView to that view.
 */
package com.nornenex.bookread.view.menu;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class SettingViewPager extends ViewPager {

	public SettingViewPager(Context context) {
		super(context);
	}

	public SettingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			// 下面遍历所有child的高度
			int mMode = MeasureSpec.EXACTLY;
			int childCount = getChildCount();
			int height = 0;

			int childHeightMeasureSpec;

			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				// Each child is measured with the pager's width spec and no height limit, and the
				// largest height then becomes an exact height. Example: pages of 300 and 420 px
				// give EXACTLY 420. With no children the height is 0; on an exception the caller's
				// spec is used.
				child.measure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				int h = child.getMeasuredHeight();
				if (h > height)
					height = h;
			}

			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, mMode);
			heightMeasureSpec = childHeightMeasureSpec;
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Returning true tells ViewPager the child can scroll, so the pager does not take the drag to
	 * change pages.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// 如果是横向滚动的控件直接返回true
		if(v instanceof HorizontalScrollView)
			return true;
		return super.canScroll(v, checkV, dx, x, y);
	}
}
