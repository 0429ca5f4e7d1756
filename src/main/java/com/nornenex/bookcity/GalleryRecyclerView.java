/*
 * A RecyclerView for use inside a ViewPager. On each intercept pass it finds and caches the
 * nearest ViewPager ancestor, then asks the pager not to intercept. It gives the gesture back only
 * when the selected item is the first or last and the finger moves outward. The caller keeps the
 * selected position up to date through setCurrentSelectedItem.
 */
package com.nornenex.bookcity;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

public class GalleryRecyclerView extends RecyclerView {
    private float downX;
    private float downY;
    private int touchSlop;

    /**
     * Defaults to 0, so the first-item rule applies until setCurrentSelectedItem is called.
     */
    private int selectedItem;
    private ViewParent parentPager;

    public GalleryRecyclerView(Context context) {
        super(context);
        initTouchSlop(context);
    }

    public GalleryRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop(context);
    }

    private void initTouchSlop(Context context){
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCurrentSelectedItem(int position) {
        this.selectedItem = position;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // The ancestor walk runs only while no ViewPager has been found. With no ViewPager
            // ancestor, parentPager stays null and the search repeats on every event.
            if (parentPager == null){
                //Find viewpage in front of this
                parentPager = getParent();
                while (parentPager != null && !(parentPager instanceof ViewPager)) {
                    parentPager = parentPager.getParent();
                }
            }
            if (parentPager != null) {
                //Disable the viewpage to intercept touch events
                parentPager.requestDisallowInterceptTouchEvent(true);
                //We only interest on the first page and the end page If is neither, then returns directly.
                if (selectedItem == 0 || selectedItem == getAdapter().getItemCount() - 1) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            //On the first we save the value for the subsequent judgments
                            downX = ev.getX();
                            downY = ev.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Example: on item 0, a finger moving from x = 100 to x = 140 gives a
                            // positive difference, so the pager may take over and show its
                            // previous page. With a single item, index 0 is both first and last,
                            // so either direction hands over.
                            if ((ev.getX() - downX) > 0 && selectedItem == 0 ||
                                    (ev.getX() - downX) < 0 && selectedItem == getAdapter().getItemCount() - 1) {
                                //Swiping past the first or last item: let the ViewPager take over.
                                parentPager.requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Throwable e) {
            // Failures here, such as a missing adapter, are printed and swallowed, so touch
            // handling still reaches the RecyclerView's own interception.
            e.printStackTrace();
        }
        return super.onInterceptTouchEvent(ev);
    }
}
