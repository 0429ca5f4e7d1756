package com.nornenex.bookshelf.local.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView of a SectionedAdapter that keeps the header of the topmost section pinned over its
 * first row. When the last row of a section scrolls up, the next header pushes the pinned one out
 * and it fades (SectionedAdapter.bindView gets the alpha, 0 to 255).
 */
public class AmazingListView extends ListView {

	private SectionedAdapter adapter;
	private View headerView;
	private boolean headerViewVisible;
	private boolean drawHeader;
	private int headerWidth;
	private int headerHeight;

	public AmazingListView(Context context) {
		super(context);
	}

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The view drawn as the pinned header; null shows none.
	 */
	public void setPinnedHeaderView(View view) {
		headerView = view;
		// A fading edge would draw over the pinned header.
		if (headerView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	public void setmHeaderViewVisible(boolean visible) {
		headerViewVisible = visible;
		invalidate();
	}

	/**
	 * The adapter also receives the scroll events, and its onScroll calls back into loadMore.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof SectionedAdapter) {
			this.adapter = (SectionedAdapter) adapter;
			setOnScrollListener(this.adapter);
		} else {
			this.adapter = null;
		}
	}

	/**
	 * Places and binds the pinned header for the row now at the top of the list.
	 */
	public void loadMore(int firstVisibleItem) {
		if (headerView == null || adapter == null) {
			drawHeader = false;
			return;
		}
		switch (adapter.getItemPositionType(firstVisibleItem)) {
			case SectionedAdapter.TYPE_EMPTY:
				drawHeader = false;
				break;
			case SectionedAdapter.TYPE_ITEM:
				adapter.bindView(headerView, firstVisibleItem, 255);
				if (headerView.getTop() != 0) {
					headerView.layout(0, 0, headerWidth, headerHeight);
				}
				drawHeader = true;
				break;
			case SectionedAdapter.TYPE_SECTION_FOOTER:
				View firstView = getChildAt(0);
				if (firstView == null) {
					drawHeader = false;
					break;
				}
				// The last row of a section is leaving: the header moves up with its bottom edge.
				int bottom = firstView.getBottom();
				int height = headerView.getHeight();
				int y;
				int alpha;
				if (height > 0 && bottom < height) {
					y = bottom - height;
					alpha = 255 * (height + y) / height;
				} else {
					y = 0;
					alpha = 255;
				}
				adapter.bindView(headerView, firstVisibleItem, alpha);
				if (headerView.getTop() != y) {
					headerView.layout(0, y, headerWidth, headerHeight + y);
				}
				drawHeader = true;
				break;
			default:
				break;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			loadMore(getFirstVisiblePosition());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerView != null && headerViewVisible && drawHeader) {
			drawChild(canvas, headerView, getDrawingTime());
		}
	}
}
