package com.nornenex.view.autolayout;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * The book city's channel strip. A channel's tab shows its title, or, for a channel whose title
 * type is not 0, the picture at its image URL; an icon from IconProvider takes the title's place
 * when it is set.
 */
public class XXSYPagerSlidingTabStrip extends PagerSlidingTabStripLine {

    /**
     * Supplies an icon resource for a tab; 0 means none.
     */
    public interface IconProvider {
        int getTabIcon(int position);
    }

    /**
     * Supplies a tab's picture and says whether the tab shows it (title type other than 0).
     */
    public interface TabProvider {
        String getImageUrl(int position);

        int getTitleType(int position);
    }

    /**
     * The tab last tapped or selected; a channel page whose position equals it loads at once.
     */
    public static int clickedTab = 0;

    public XXSYPagerSlidingTabStrip(Context context) {
        super(context);
    }

    public XXSYPagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XXSYPagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Rebuilds the tabs after the adapter's channels changed.
     */
    public void notifyDataSetChanged() {
        refreshTabs();
    }

    @Override
    protected View createTabView(int position) {
        PagerAdapter adapter = pager.getAdapter();
        if (adapter instanceof TabProvider) {
            TabProvider provider = (TabProvider) adapter;
            String imageUrl = provider.getImageUrl(position);
            if (provider.getTitleType(position) != 0 && !TextUtils.isEmpty(imageUrl)) {
                ImageView tab = new ImageView(getContext());
                tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                Picasso.with(getContext()).load(imageUrl).into(tab);
                return tab;
            }
        }
        if (adapter instanceof IconProvider) {
            int icon = ((IconProvider) adapter).getTabIcon(position);
            if (icon != 0) {
                ImageView tab = new ImageView(getContext());
                tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                tab.setImageResource(icon);
                return tab;
            }
        }
        return super.createTabView(position);
    }

    @Override
    protected void onTabClicked(int position) {
        clickedTab = position;
        super.onTabClicked(position);
    }

    /**
     * Runs for the pager's current page when the tabs are built and for each page selected.
     */
    @Override
    protected void selectTab(int position) {
        clickedTab = position;
        super.selectTab(position);
    }
}
