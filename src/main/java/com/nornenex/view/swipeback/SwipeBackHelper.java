/*
 * Lets the user close an activity by dragging its page from the left screen edge. attachToActivity
 * moves the decor view's first child into a SwipeBackLayout, which then takes that child's place
 * in the decor. A ViewDragHelper in that layout captures the page only for left-edge touches and
 * keeps it between 0 and its own width. Each move is recorded in contentLeft, which onLayout
 * reuses, and a dimming scrim is drawn over the uncovered strip. On release the page settles at 0
 * or at its full width, and reaching the full width finishes the activity with no transition.
 */
package com.nornenex.view.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Swipe-back for an activity: a drag that starts at the left edge of the screen moves the whole
 * page to the right; released far or fast enough, the page slides out and the activity finishes,
 * else it slides back.
 * <p/>
 * The activity calls {@link #onCreate()} in its onCreate, {@link #onPostCreate()} in its
 * onPostCreate (the page's views then move into the swipe layout), and {@link #onDestroy()}.
 */
public class SwipeBackHelper {

    private final Activity activity;
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackHelper(Activity activity) {
        this.activity = activity;
    }

    public void onCreate() {
        // The window background moves onto the page itself (in onPostCreate), so what lies behind
        // the page shows while it is dragged.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activity.getWindow().getDecorView().setBackgroundDrawable(null);
        // Created here but attached only in onPostCreate, once the activity's content view exists.
        swipeBackLayout = new SwipeBackLayout(activity);
    }

    public void onPostCreate() {
        if (swipeBackLayout != null) {
            swipeBackLayout.attachToActivity(activity);
        }
    }

    /**
     * After attaching, the layout holds the whole page; returns null before onCreate.
     */
    public View findViewById(int id) {
        if (swipeBackLayout != null) {
            return swipeBackLayout.findViewById(id);
        }
        return null;
    }

    public void onDestroy() {
        if (swipeBackLayout != null) {
            // With no activity, onViewPositionChanged can no longer finish it.
            swipeBackLayout.activity = null;
        }
    }

    /**
     * Turns the edge drag on or off (on by default).
     */
    public void setEnableGesture(boolean enable) {
        if (swipeBackLayout != null) {
            // Read by both touch handlers and tryCaptureView, so turning it off also stops an
            // ongoing drag from getting more touch events.
            swipeBackLayout.enabled = enable;
        }
    }

    static class SwipeBackLayout extends FrameLayout {
        /** Part of the width past which a released page finishes the activity. */
        private static final float FINISH_FRACTION = 0.3f;
        private static final int SCRIM_COLOR = 0x99000000;

        private final ViewDragHelper dragHelper;
        Activity activity;
        boolean enabled = true;
        private View content;
        /**
         * Left edge of the page as last set by the drag helper; onLayout reuses it so a relayout
         * during a drag does not snap the page back to 0.
         */
        private int contentLeft;
        /**
         * 1 with the page at rest, falling to 0 as the page reaches the right edge; it scales the
         * scrim's alpha.
         */
        private float scrimOpacity;

        SwipeBackLayout(Context context) {
            super(context);
            // Sensitivity 1 keeps the helper's default touch slop.
            dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
            dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
            float density = getResources().getDisplayMetrics().density;
            // Flings slower than 400 dp/s reach onViewReleased as a velocity of 0, so the distance
            // rule decides.
            dragHelper.setMinVelocity(400 * density);
        }

        void attachToActivity(Activity activity) {
            this.activity = activity;
            // Reads the theme's windowBackground resource so the page can take back the background
            // that onCreate removed from the window.
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            int background = a.getResourceId(0, 0);
            a.recycle();

            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            // Nothing to move while the decor has no child; on a second call the first child is
            // this layout itself, and the method returns.
            if (decor.getChildCount() == 0) {
                return;
            }
            View decorChild = decor.getChildAt(0);
            if (decorChild == this) {
                return;
            }
            if (background != 0) {
                decorChild.setBackgroundResource(background);
            }
            // The child must leave the decor before addView, which throws for a view that still
            // has a parent.
            decor.removeView(decorChild);
            addView(decorChild);
            content = decorChild;
            decor.addView(this);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (!enabled || content == null) {
                return false;
            }
            try {
                return dragHelper.shouldInterceptTouchEvent(ev);
            } catch (ArrayIndexOutOfBoundsException e) {
                // A pointer the helper never saw go down.
                return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!enabled || content == null) {
                return super.onTouchEvent(event);
            }
            dragHelper.processTouchEvent(event);
            // Returning true keeps the rest of the gesture coming here so the helper can track it.
            return true;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (content != null) {
                // Top is always 0 and the size is the measured size; only the horizontal position
                // follows the drag.
                content.layout(contentLeft, 0, contentLeft + content.getMeasuredWidth(), content.getMeasuredHeight());
            } else {
                super.onLayout(changed, left, top, right, bottom);
            }
        }

        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            boolean ret = super.drawChild(canvas, child, drawingTime);
            // Drawn only over the uncovered strip left of the page, and only while dragging or
            // settling. Example: the alpha 0x99 is 153, so at opacity 0.75 the scrim's alpha is
            // (int) (153 * 0.75) = 114.
            if (child == content && scrimOpacity > 0 && dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
                int alpha = (int) (((SCRIM_COLOR & 0xff000000) >>> 24) * scrimOpacity);
                canvas.save();
                canvas.clipRect(0, 0, child.getLeft(), getHeight());
                canvas.drawColor(alpha << 24 | (SCRIM_COLOR & 0xffffff));
                canvas.restore();
            }
            return ret;
        }

        @Override
        public void computeScroll() {
            // Moves the settle animation one frame forward and requests another frame until it
            // ends; the positions it sets reach onViewPositionChanged.
            if (dragHelper.continueSettling(true)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

        private class DragCallback extends ViewDragHelper.Callback {

            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Captures only the page, and only for a pointer that went down at the left edge;
                // other touches reach the page's views.
                return enabled && child == content && dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A non-zero range lets the helper take over horizontal moves that start on
                // clickable children.
                return child == content ? getWidth() : 0;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps the page between its rest position and fully off the right edge.
                return Math.min(child.getWidth(), Math.max(left, 0));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return 0;
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                contentLeft = left;
                int width = changedView.getWidth();
                // Example: width 1080 and left 270 give 1 - 0.25 = 0.75.
                scrimOpacity = width > 0 ? 1 - (float) left / width : 0;
                invalidate();
                // Finishes once the page is fully off screen, whether dragged or settled there;
                // isFinishing keeps later position updates from finishing again, and
                // overridePendingTransition(0, 0) skips the exit animation for a page that is
                // already gone.
                if (width > 0 && left >= width && activity != null && !activity.isFinishing()) {
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                int width = releasedChild.getWidth();
                // Any rightward fling finishes and any leftward fling returns; with no velocity
                // the page must be past 30 percent: of 1080 px that is 324, so 400 finishes and
                // 300 returns.
                boolean out = xvel > 0 || (xvel == 0 && contentLeft > width * FINISH_FRACTION);
                dragHelper.settleCapturedViewAt(out ? width : 0, 0);
                invalidate();
            }
        }
    }
}
