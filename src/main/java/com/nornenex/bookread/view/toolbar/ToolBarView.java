/*
 * Shows a floating toolbar: the outer frame centres one inner container horizontally at a
 * configured top offset. The container stacks a content holder with an arrow either below it or
 * above it. configure stores the offset, arrow direction and animation duration, and onLayout
 * hands the direction and centre x to the container before laying it out. The container measures
 * its height to fit either arrow, caps its size at setMaxSize, and plays a scale-and-fade entry on
 * the next pre-draw whenever it is attached or becomes visible.
 */
package com.nornenex.bookread.view.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nornenex.account.Logger;

public class ToolBarView extends FrameLayout {
    protected static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public String tag() {
            return ToolBarView.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    private final ToolBarContainer container;
    private int topOffset;
    private int animationDuration = 500;
    private boolean arrowDown = true;

    public ToolBarView(Context context) {
        this(context, null);
    }

    public ToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new ToolBarContainer(context);
        // -2 is WRAP_CONTENT, so the container is measured to its own content.
        LayoutParams containerLp = new LayoutParams(-2, -2);
        addView(container, containerLp);
    }

    /**
     * The scale grows from 0 to 1 around the horizontal middle, pivoting on the bottom edge when
     * the arrow points down and on the top edge otherwise, so the bar grows out of its arrow side.
     * Overshoot 1.2 adds a slight bounce. The set is built with false so each child animation
     * keeps its own interpolator.
     */
    protected AnimationSet createAnimationSet(int centerX, boolean showDown) {
        AnimationSet animationSet = new AnimationSet(false);
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        ScaleAnimation animation2 = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, showDown ? 1f : 0f);
        animation2.setDuration(animationDuration);
        animation2.setInterpolator(new OvershootInterpolator(1.2f));
        animation.setDuration(animationDuration);
        animationSet.addAnimation(animation2);
        animationSet.addAnimation(animation);
        animationSet.setDuration(animationDuration);
        return animationSet;
    }

    public void setCenterViewResource(int layoutRes) {
        container.setCenterLayoutResource(layoutRes);
    }

    public void setDownArrow(int drawable) {
        container.setDownArrowResource(drawable);
    }

    public void setUpArrow(int drawable) {
        container.setUpArrowResource(drawable);
    }

    protected View getBarView() {
        return container;
    }

    public View getCenterView() {
        return container.getCenterView2();
    }

    public void setBarPadding(int leftMargin, int upArrowPadding, int rightMargin, int downArrowPadding) {
        container.setBarPadding(leftMargin, upArrowPadding, rightMargin, downArrowPadding);
    }

    public void setMaxSize(int maxWidth, int maxHeight) {
        container.setMaxSize(maxWidth, maxHeight);
    }

    public void setCenterView(View centerView, LayoutParams centerLp) {
        container.setCenterView(centerView, centerLp);
    }

    /**
     * requestLayout makes onLayout apply the new direction and offset. The duration only affects
     * animations started later.
     */
    public void configure(int topOffset, boolean arrowDown, int animationDuration) {
        this.topOffset = topOffset;
        this.arrowDown = arrowDown;
        this.animationDuration = animationDuration;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        container.setShowDownArrow(arrowDown);
        // Centre the container in this view. For example, width 1080 and container 600 give left
        // 240 and centre x 540. With the left subtraction in the container's onLayout, this centre
        // places the arrow in the container's middle unless the margins clamp it.
        int containerLeft = right - left;
        containerLeft = containerLeft / 2 - container.getMeasuredWidth() / 2;
        int containerTop = topOffset;
        container.setCenterX(containerLeft + container.getMeasuredWidth() / 2);
        container.layout(containerLeft, containerTop, containerLeft + container.getMeasuredWidth(), containerTop + container.getMeasuredHeight());
    }

    /**
     * 用于容纳工具栏内容的容器
     */
    class ToolBarContainer extends FrameLayout {
        private final ViewGroup centerHolder;
        private final ImageView upArrow;
        private final ImageView downArrow;

        /**
         * 工具栏允许的最大宽度和高度
         */
        private int maxWidth = Integer.MAX_VALUE;
        private int maxHeight = Integer.MAX_VALUE;
        /**
         * 工具栏水平中心位置
         */
        private int centerX;
        /**
         * 工具栏上箭头重叠偏移量
         */
        private int upArrowOverlap;
        /**
         * 工具栏右边距
         */
        private int rightMargin;
        /**
         * 工具栏下箭头重叠偏移量
         */
        private int downArrowOverlap;
        /**
         * 是否展示下箭头
         */
        private boolean showDownArrow = true;
        /**
         * 箭头允许的最小左边位置
         */
        private int minCenterX;

        public ToolBarContainer(Context context) {
            super(context, null);
            setClickable(true);
            centerHolder = new FrameLayout(context);
            addView(centerHolder, new LayoutParams(-2, -2));

            upArrow = new ImageView(context);
            addView(upArrow, new LayoutParams(-2, -2));

            downArrow = new ImageView(context);
            addView(downArrow, new LayoutParams(-2, -2));
        }

        /**
         * Returns null when the holder is empty or holds more than one child, such as an inflated
         * merge layout.
         */
        public View getCenterView2() {
            if (centerHolder.getChildCount() == 1) {
                return centerHolder.getChildAt(0);
            } else {
                return null;
            }
        }

        /**
         * 播放动画
         */
        private final void playEnterAnimation() {
            // Waiting for pre-draw lets the animation start once layout is done. The listener
            // removes itself, so each call plays once. Returning false cancels that frame, so the
            // bar is never drawn unanimated first.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    AnimationSet animationSet = createAnimationSet(centerX, showDownArrow);
                    animationSet.setDuration(animationDuration);
                    startAnimation(animationSet);
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });

        }

        public void setMaxSize(int maxWidth, int maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            requestLayout();
        }

        /**
         * The values are only stored with no relayout requested, so they take effect on the next
         * layout pass. leftMargin becomes the lowest allowed arrow left.
         */
        public void setBarPadding(int leftMargin, int upArrowPadding, int rightMargin, int downArrowPadding) {
            minCenterX = leftMargin;
            upArrowOverlap = upArrowPadding;
            this.rightMargin = rightMargin;
            downArrowOverlap = downArrowPadding;
        }

        public void setCenterX(int centerX) {
            this.centerX = centerX;
        }

        /**
         * A null view leaves the current content in place. A new view replaces the holder's
         * children, and null params fall back to wrap-content.
         */
        public void setCenterView(View centerView, LayoutParams centerViewLp) {
            if (centerView != null) {
                centerHolder.removeAllViews();
                LayoutParams rawChildView = centerViewLp;
                if (rawChildView == null) {
                    rawChildView = new LayoutParams(-2, -2);
                }
                centerHolder.addView(centerView, rawChildView);
            }
        }

        public void setShowDownArrow(boolean showDownArrow) {
            this.showDownArrow = showDownArrow;
        }

        /**
         * A 0 resource is ignored and keeps the current image. The same holds for the down arrow
         * and the centre layout.
         */
        public void setUpArrowResource(int upArrowRes) {
            if (upArrowRes != 0) {
                upArrow.setImageResource(upArrowRes);
            }
        }

        public void setDownArrowResource(int downArrowRes) {
            if (downArrowRes != 0) {
                downArrow.setImageResource(downArrowRes);
            }
        }

        public void setCenterLayoutResource(int layoutResId) {
            if (layoutResId != 0) {
                centerHolder.removeAllViews();
                LayoutInflater.from(getContext()).inflate(layoutResId, centerHolder);
            }

        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            playEnterAnimation();
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // This also fires when an ancestor's visibility changes, so the entry animation
            // replays each time the bar becomes visible again.
            if (visibility == VISIBLE) {
                playEnterAnimation();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Under an UNSPECIFIED spec there is no bound. Each child is measured AT_MOST the
            // available size, with no margins used.
            int maxWidth2 = Integer.MAX_VALUE;
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                maxWidth2 = MeasureSpec.getSize(widthMeasureSpec);
            }
            int maxHeight2 = Integer.MAX_VALUE;
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                maxHeight2 = MeasureSpec.getSize(heightMeasureSpec);
            }
            measureChildWithMargins(upArrow, MeasureSpec.makeMeasureSpec(maxWidth2, MeasureSpec.AT_MOST), 0, MeasureSpec.makeMeasureSpec(maxHeight2, MeasureSpec.AT_MOST), 0);
            measureChildWithMargins(centerHolder, MeasureSpec.makeMeasureSpec(maxWidth2, MeasureSpec.AT_MOST), 0, MeasureSpec.makeMeasureSpec(maxHeight2, MeasureSpec.AT_MOST), 0);
            measureChildWithMargins(downArrow, MeasureSpec.makeMeasureSpec(maxWidth2, MeasureSpec.AT_MOST), 0, MeasureSpec.makeMeasureSpec(maxHeight2, MeasureSpec.AT_MOST), 0);

            int thisWidth = centerHolder.getMeasuredWidth();
            // The height is the arrow plus the content minus the overlap, taking the larger of the
            // two arrows so switching direction needs no remeasure. For example, arrow 30, content
            // 200, overlap 5 gives 225. Both sides are then capped by setMaxSize.
            int thisHeightUp = upArrow.getMeasuredHeight() + centerHolder.getMeasuredHeight() - upArrowOverlap;
            int thisHeightDown = downArrow.getMeasuredHeight() + centerHolder.getMeasuredHeight() - downArrowOverlap;
            int thisHeight = Math.max(thisHeightUp, thisHeightDown);
            setMeasuredDimension(Math.min(thisWidth, maxWidth), Math.min(thisHeight, maxHeight));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The arrow is centred on centerX, moved right to minCenterX and left to keep
            // rightMargin clear. The right clamp runs last, so it wins when both conflict. The
            // arrow's top is overlap pixels above the content's bottom.
            if (showDownArrow) {
                upArrow.setVisibility(INVISIBLE);
                downArrow.setVisibility(VISIBLE);
                {
                    int arrowLeft = centerX - downArrow.getMeasuredWidth() / 2 - left;
                    if (arrowLeft < minCenterX) {
                        arrowLeft = minCenterX;
                    }
                    if (arrowLeft + downArrow.getMeasuredWidth() > right - left - rightMargin) {
                        arrowLeft = right - left - rightMargin - downArrow.getMeasuredWidth();
                    }
                    downArrow.layout(arrowLeft, centerHolder.getMeasuredHeight() - downArrowOverlap, arrowLeft + downArrow.getMeasuredWidth(), centerHolder.getMeasuredHeight() - downArrowOverlap + downArrow.getMeasuredHeight());
                }
                // The holder is remeasured EXACTLY to the container width, which setMaxSize may
                // have narrowed, so its content fills or shrinks to the bar.
                centerHolder.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(centerHolder.getMeasuredHeight(), MeasureSpec.EXACTLY));
                centerHolder.layout(0, 0, right - left, centerHolder.getMeasuredHeight());
            } else {
                upArrow.setVisibility(VISIBLE);
                downArrow.setVisibility(INVISIBLE);
                // The same clamping applies here, but the arrow sits at the top and the content
                // starts overlap pixels above the arrow's bottom.
                int arrowLeft = centerX - upArrow.getMeasuredWidth() / 2 - left;
                if (arrowLeft < minCenterX) {
                    arrowLeft = minCenterX;
                }
                if (arrowLeft + upArrow.getMeasuredWidth() > right - left - rightMargin) {
                    arrowLeft = right - left - rightMargin - upArrow.getMeasuredWidth();
                }
                upArrow.layout(arrowLeft, 0, arrowLeft + upArrow.getMeasuredWidth(), upArrow.getMeasuredHeight());

                int centerLeft = 0;
                int centerRight = right - left;
                int centerTop = upArrow.getMeasuredHeight() - upArrowOverlap;
                int centerBottom = centerTop + centerHolder.getMeasuredHeight();
                centerHolder.measure(MeasureSpec.makeMeasureSpec(centerRight, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(centerBottom - centerTop, MeasureSpec.EXACTLY));
                centerHolder.layout(centerLeft, centerTop, centerRight, centerBottom);
            }


        }
    }

}
