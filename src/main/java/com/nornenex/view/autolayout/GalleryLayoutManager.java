package com.nornenex.view.autolayout;

import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Carousel layout: items of one size in a single row (or column), the item at the scroll position
 * centred in the RecyclerView, and a scroll that always settles with one item in the centre. Only
 * the items on screen are laid out, so the adapter may report a very large count for an endless
 * carousel.
 */
public class GalleryLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    public static final int HORIZONTAL = OrientationHelper.HORIZONTAL;
    public static final int VERTICAL = OrientationHelper.VERTICAL;

    private final int orientation;
    private OrientationHelper helper;
    /**
     * Scroll distance from the state where item 0 is centred, in pixels.
     */
    private long scrollOffset;
    /**
     * Size of one item along the scroll axis, margins and decorations included; 0 until measured.
     */
    private int itemSize;
    private int pendingPosition = RecyclerView.NO_POSITION;
    private int selectedPosition = RecyclerView.NO_POSITION;
    private RecyclerView recyclerView;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private ItemTransformer itemTransformer;
    private OnItemSelectedListener onItemSelectedListener;

    /**
     * @param orientation 0 (HORIZONTAL) or 1 (VERTICAL)
     */
    public GalleryLayoutManager(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Makes this the RecyclerView's layout manager and centres the item a scroll settles on.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setLayoutManager(this);
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    notifySelection();
                }
            }
        });
    }

    public void setItemTransformer(ItemTransformer itemTransformer) {
        this.itemTransformer = itemTransformer;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    private OrientationHelper getHelper() {
        if (helper == null) {
            helper = OrientationHelper.createOrientationHelper(this, orientation);
        }
        return helper;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Lets a wrap_content RecyclerView take the size of its items.
     */
    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            scrollOffset = 0;
            selectedPosition = RecyclerView.NO_POSITION;
            return;
        }
        detachAndScrapAttachedViews(recycler);
        if (itemSize == 0 || state.didStructureChange()) {
            View first = recycler.getViewForPosition(0);
            measureChildWithMargins(first, 0, 0);
            itemSize = getHelper().getDecoratedMeasurement(first);
            recycler.recycleView(first);
        }
        if (pendingPosition != RecyclerView.NO_POSITION) {
            scrollOffset = (long) pendingPosition * itemSize;
            pendingPosition = RecyclerView.NO_POSITION;
        }
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset(state.getItemCount())));
        fill(recycler, state);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (recyclerView != null && state.getItemCount() > 0
                && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            // Posted, since the listener may change other views while this layout pass runs.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifySelection();
                }
            });
        }
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        removeAllViews();
        scrollOffset = 0;
        itemSize = 0;
        selectedPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        // New data: the item under the centre is reported again once it settles.
        selectedPosition = RecyclerView.NO_POSITION;
    }

    private long maxScrollOffset(int itemCount) {
        return (long) (itemCount - 1) * itemSize;
    }

    /**
     * Lays out the items that fall on screen for the current scroll offset, then applies the item
     * transformer to each.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int itemCount = state.getItemCount();
        if (itemCount == 0 || itemSize <= 0) {
            return;
        }
        OrientationHelper h = getHelper();
        int start = h.getStartAfterPadding();
        int space = h.getTotalSpace();
        // Start of item 0 when nothing is scrolled: the item is centred.
        long origin = start + (space - itemSize) / 2;
        long firstStart = origin - scrollOffset;
        int first = (int) Math.max(0, (start - firstStart) / itemSize - 1);
        int last = (int) Math.min(itemCount - 1L, (start + space - firstStart) / itemSize + 1);
        for (int position = first; position <= last; position++) {
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int mainStart = (int) (firstStart + (long) position * itemSize);
            int otherSize = h.getDecoratedMeasurementInOther(child);
            int otherStart = orientation == HORIZONTAL
                    ? getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - otherSize) / 2
                    : getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - otherSize) / 2;
            if (orientation == HORIZONTAL) {
                layoutDecoratedWithMargins(child, mainStart, otherStart, mainStart + itemSize,
                        otherStart + otherSize);
            } else {
                layoutDecoratedWithMargins(child, otherStart, mainStart, otherStart + otherSize,
                        mainStart + itemSize);
            }
        }
        // Items that left the screen go back to the pool.
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : scrap) {
            recycler.recycleView(holder.itemView);
        }
        transformItems();
    }

    private void transformItems() {
        if (itemTransformer == null || itemSize <= 0) {
            return;
        }
        OrientationHelper h = getHelper();
        float centre = h.getStartAfterPadding() + h.getTotalSpace() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childCentre = h.getDecoratedStart(child) + h.getDecoratedMeasurement(child) / 2f;
            itemTransformer.transformItem(this, child, (childCentre - centre) / itemSize);
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || delta == 0 || itemSize <= 0) {
            return 0;
        }
        long target = Math.max(0, Math.min(scrollOffset + delta, maxScrollOffset(state.getItemCount())));
        int consumed = (int) (target - scrollOffset);
        scrollOffset = target;
        fill(recycler, state);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Brings the item's centre to the centre of the RecyclerView.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (itemSize <= 0) {
            return null;
        }
        float direction = Long.signum((long) targetPosition * itemSize - scrollOffset);
        return orientation == HORIZONTAL ? new PointF(direction, 0) : new PointF(0, direction);
    }

    /**
     * Reports the item in the centre to the listener when it differs from the last one reported.
     */
    private void notifySelection() {
        if (recyclerView == null || onItemSelectedListener == null) {
            return;
        }
        View centred = snapHelper.findSnapView(this);
        if (centred == null) {
            return;
        }
        int position = getPosition(centred);
        if (position != RecyclerView.NO_POSITION && position != selectedPosition) {
            selectedPosition = position;
            onItemSelectedListener.onItemSelected(recyclerView, centred, position);
        }
    }

    public interface ItemTransformer {
        /**
         * @param fraction the item's distance from the centre in item sizes: 0 for the centred item,
         *                 -1 and 1 for its neighbours
         */
        void transformItem(GalleryLayoutManager layoutManager, View item, float fraction);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(RecyclerView recyclerView, View item, int position);
    }
}
