/*
 * Builds a horizontally scrolling row of tabs from a ViewPager's adapter and draws a coloured line
 * under the current tab. setViewPager must come first: it hooks the inner PageListener onto the
 * pager and calls refreshTabs. refreshTabs makes one tab view per page, makes each tab switch to
 * its page on tap, and marks the pager's current item. From then on PageListener writes the scroll
 * position and offset into currentPosition and currentPositionOffset, then passes each event on to
 * the delegate listener. onDraw blends those two values into the line's position, and
 * scrollToChild uses them to keep the tab in view.
 */
package com.nornenex.view.autolayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs over a ViewPager, one tab a page, with a line under the current tab that follows
 * the pager's scrolling. A tap on a tab shows its page. The tab views come from the adapter when
 * it implements TabAdapterCallback; otherwise each tab shows the page title.
 */
public class PagerSlidingTabStripLine extends HorizontalScrollView {

    /**
     * Implemented by a pager adapter that supplies its own tab views.
     */
    public interface TabAdapterCallback {
        View getTabView(int position);

        void onTabSelected(int position);
    }

    /**
     * Applied only to TextView tabs in selectTab; tab views supplied by the adapter keep their own
     * colours.
     */
    private static final int TEXT_COLOR = 0xFF666666;
    private static final int SELECTED_TEXT_COLOR = 0xFF333333;

    /**
     * Single child of the scroll view, holding the tabs in page order, so child index i is the tab
     * for page i.
     */
    protected final LinearLayout tabsContainer;
    protected ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    /**
     * One shared instance, so setViewPager can remove it before adding it.
     */
    private final PageListener pageListener = new PageListener();
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int indicatorHeight;
    private int tabPadding;
    /**
     * Page count read at the last refreshTabs; while it is 0, scrollToChild and onDraw do nothing.
     */
    private int tabCount;
    /**
     * Page the pager is on or scrolling from, and how far (0 to 1) it has moved toward the next
     * page; both are written by onPageScrolled and reset by refreshTabs.
     */
    private int currentPosition;
    private float currentPositionOffset;
    private boolean shouldExpand;

    public PagerSlidingTabStripLine(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStripLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStripLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Stretches the tab container to the strip's width when the tabs are narrower, which the
        // equal-weight tabs of shouldExpand need.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default, and the indicator line is drawn there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
        float density = getResources().getDisplayMetrics().density;
        // Rounds dp to pixels: at density 3, 2 dp gives (int) 6.5 = 6 px and 12 dp gives 36 px.
        indicatorHeight = (int) (2 * density + 0.5f);
        tabPadding = (int) (12 * density + 0.5f);
        indicatorPaint.setColor(Color.parseColor("#4FC2F1"));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // createTabView and refreshTabs read the page count and titles from the adapter, so a
        // pager without one is refused.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // Removing first keeps a single registration when setViewPager is called again with the
        // same pager.
        pager.removeOnPageChangeListener(pageListener);
        pager.addOnPageChangeListener(pageListener);
        refreshTabs();
    }

    /**
     * The listener gets the pager's page events after the strip has handled them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    /**
     * With true, the tabs share the strip's width equally instead of taking their own width.
     */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        // Existing tabs get new params so the change takes effect without a rebuild; tabs built
        // later get them in refreshTabs.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setLayoutParams(createTabLayoutParams());
        }
    }

    public void setIndicatorColorResource(int resId) {
        indicatorPaint.setColor(getResources().getColor(resId));
        invalidate();
    }

    /**
     * Rebuilds the tabs from the pager's adapter, after its pages have changed.
     */
    public void refreshTabs() {
        // Returns without doing anything until setViewPager has supplied a pager that has an
        // adapter.
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        tabsContainer.removeAllViews();
        tabCount = pager.getAdapter().getCount();
        for (int i = 0; i < tabCount; i++) {
            View tab = createTabView(i);
            // getTabView may return a view that still has a parent, and addView throws for such a
            // view, so it is detached first.
            if (tab.getParent() instanceof ViewGroup) {
                ((ViewGroup) tab.getParent()).removeView(tab);
            }
            // Copied into a final local so each click listener keeps its own page index.
            final int position = i;
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClicked(position);
                }
            });
            tabsContainer.addView(tab, createTabLayoutParams());
        }
        currentPosition = pager.getCurrentItem();
        // Clearing the offset puts the line exactly under the current tab until the next scroll
        // event.
        currentPositionOffset = 0f;
        selectTab(currentPosition);
        // Posted because the new tabs have no positions until the next layout pass; scrolling now
        // would read a left and width of 0.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToChild(currentPosition, 0);
            }
        });
    }

    public void notifyDataChanged() {
        refreshTabs();
    }

    private LinearLayout.LayoutParams createTabLayoutParams() {
        if (shouldExpand) {
            // Width 0 with weight 1 splits the container's width equally among the tabs.
            return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        }
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * The view of one tab: the adapter's own, or a text view with the page title.
     */
    protected View createTabView(int position) {
        PagerAdapter adapter = pager.getAdapter();
        if (adapter instanceof TabAdapterCallback) {
            return ((TabAdapterCallback) adapter).getTabView(position);
        }
        return createTextTab(adapter.getPageTitle(position));
    }

    protected TextView createTextTab(CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        return tab;
    }

    /**
     * Only changes the page; the tab is marked when the pager reports the selection to
     * onPageSelected.
     */
    protected void onTabClicked(int position) {
        pager.setCurrentItem(position);
    }

    /**
     * Marks the tab of the page now shown; the adapter's tab views are told through onTabSelected.
     */
    protected void selectTab(int position) {
        // Every tab is visited, so the one selected before is cleared as well.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(i == position ? SELECTED_TEXT_COLOR : TEXT_COLOR);
            }
        }
        if (pager != null && pager.getAdapter() instanceof TabAdapterCallback && position < tabCount) {
            ((TabAdapterCallback) pager.getAdapter()).onTabSelected(position);
        }
    }

    private void scrollToChild(int position, int offset) {
        // Nothing to scroll to before tabs exist or when the position has no tab.
        if (tabCount == 0 || position >= tabsContainer.getChildCount()) {
            return;
        }
        // Keeps the current tab in view, about one tab from the left edge.
        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        // Example: a tab at left 200 with width 100 and offset 30 gives 230 - 100 = 130, leaving a
        // gap as wide as the current tab to its left; at page 0 with no offset the strip scrolls
        // to the first tab's left edge.
        if (position > 0 || offset > 0) {
            newScrollX -= tabsContainer.getChildAt(position).getWidth();
        }
        scrollTo(newScrollX, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skipped in the layout editor and whenever currentPosition has no tab.
        if (isInEditMode() || tabCount == 0 || currentPosition >= tabsContainer.getChildCount()) {
            return;
        }
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // While the pager scrolls, the line slides toward the next tab.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        int height = getHeight();
        // The line fills the bottom indicatorHeight pixels of the strip.
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Stored before invalidate so the redraw uses the same position and offset as the
            // scroll.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            if (position < tabsContainer.getChildCount()) {
                // The pixel offset is that fraction of the current tab's width: 0.5 of a 120 px
                // tab scrolls 60 px further, so the strip moves along with the page.
                scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
            }
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Marks the tab only when the pager settles on a new page, not while it scrolls.
            selectTab(position);
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When the pager comes to rest, the strip snaps to the final page with no offset,
            // dropping any fractional scroll left by the last onPageScrolled.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                scrollToChild(pager.getCurrentItem(), 0);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
