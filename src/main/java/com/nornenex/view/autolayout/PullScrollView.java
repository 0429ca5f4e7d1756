/*
 * A ScrollView that, when the user drags down while it sits at the top, moves a header view and
 * its first child down by a fraction of the finger distance, then slides both back on release.
 * onInterceptTouchEvent records the touch-down Y and the header's resting bounds. onTouchEvent
 * sends moves to doActionMove, which picks a direction and lays out the shifted views. On
 * ACTION_UP, animateBack restores them and may call OnTurnListener. Scroll callbacks report the
 * threshold, the position and reaching the bottom to a ScrollStateListener. setHeader must be
 * called before any touch, since the header's bounds are read on each down.
 */
package com.nornenex.view.autolayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import com.nornenex.account.Logger;
import com.nornenex.account.R;

/**
 * 下拉回弹效果
 */
public class PullScrollView extends ScrollView {
    
    private static final Logger.LogConfig LOGGER = new Logger.LogConfig() {
        
        @Override
        public String tag() {
            return PullScrollView.class.getSimpleName();
        }
        
        @Override
        public int logLevel() {
            return 0;
        }
        
    };

    /**
     * Pixels the header's top must pass beyond its resting top at release for onTurn to fire.
     */
    private static final int TURN_THRESHOLD = 50;

    /**
     * With the 0.8 factor in doActionMove, the header moves deltaY * 0.4 and the content deltaY *
     * 0.5, so a 100 px drag moves them 40 px and 50 px.
     */
    private static final float DRAG_RATIO = 0.5f;

    /**
     * Resting bounds of the content, captured on the first pulled move; empty means nothing is
     * captured, and animateBack empties it again.
     */
    private Rect mContentRect = new Rect();

    /**
     * While true, onTouchEvent returns true without calling ScrollView, so the list does not
     * scroll during a pull.
     */
    private boolean isTouchConsumed = false;

    private boolean isPulling = false;

    private int headerTop;

    private int headerBottom;

    private int headerCurrentTop;

    private int headerCurrentBottom;

    private int headerDownTop = 0;

    private int headerDownBottom;

    private float mTouchDownY;

    private View header;

    private View content;

    private int maxPullDistance;
    
    /**
     * Set once scrolling reaches the top, so the next move re-bases mTouchDownY and the pull
     * counts from where scrolling stopped rather than from the original down.
     */
    private boolean wasAtTop = false;
    
    private enum PullState {
        UP, DOWN, NORMAL
    }
    
    private PullState state = PullState.NORMAL;
    
    private int scrollThreshold;
    
    public PullScrollView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public PullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public PullScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }
    
    /**
     * Reads two dimensions by index, with -1 as the default for an absent attribute; without
     * attrs, both fields keep 0.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.PullScrollView);
        if (typedArray != null) {
            scrollThreshold = (int) typedArray.getDimension(1, -1);
            maxPullDistance = (int) typedArray.getDimension(2, -1);
            typedArray.recycle();
        }
    }

    public void setHeader(View header) {
        this.header = header;
    }

    /**
     * header 由外部通过 setHeader 方法设置；contentView 取 PullScrollView 的第一个子 View。
     */
    @Override
    protected void onFinishInflate() {
        if (getChildCount() > 0) {
            content = getChildAt(0);
        }

        super.onFinishInflate();
    }
    
    /**
     * 当结束回弹时，就触发 onTurn 方法。
     */
    public interface OnTurnListener {
        void onTurn();
    }
    
    /**
     * At the top the state resets to NORMAL on every move, so the direction is chosen again from
     * the sign of deltaY; UP turns pulling off, and DOWN turns it on only while scrollY <= deltaY.
     */
    private void doActionMove(MotionEvent ev) {
        if (getScrollY() == 0) {
            state = PullState.NORMAL;
            if (wasAtTop) {
                wasAtTop = false;
                mTouchDownY = ev.getY();
            }
        }
        
        Logger.info(LOGGER, "doActionMove: event.getY():" + ev.getY() + ";mTouchDownY:" + mTouchDownY);
        float deltaY = ev.getY() - mTouchDownY;
        Logger.debug(LOGGER, "doActionMove:" + deltaY + "mState:" + state);
        if (deltaY < 0 && state == PullState.NORMAL) {
            state = PullState.UP;
        } else if (deltaY >= 0 && state == PullState.NORMAL) {
            state = PullState.DOWN;
        }
        Logger.debug(LOGGER, "mState:" + state);
        if (state == PullState.UP) {
            deltaY = deltaY < 0 ? deltaY : 0;
            isPulling = false;
            isTouchConsumed = false;
        } else if (state == PullState.DOWN) {
            Logger.debug(LOGGER, "getScrollY():" + getScrollY() + ";deltaY:" + deltaY);
            // At scroll 0, any non-negative delta starts a pull; when scrolled to 30 with a delta
            // of 20, no pull starts.
            if (getScrollY() <= deltaY) {
                isTouchConsumed = true;
                isPulling = true;
            }
            deltaY = deltaY < 0 ? 0 : deltaY;
        }
        
        if (isPulling) {
            if (mContentRect.isEmpty()) {
                Logger.debug(LOGGER, "doActionMove: left:" + content.getLeft() 
                        + ";top:" + content.getTop() + ";right:" + content.getRight() + ";bottom:" + content.getBottom());
                mContentRect.set(content.getLeft(), content.getTop(),
                        content.getRight(), content.getBottom());
            }
            // Example: deltaY 200 gives h = 80, so the header moves 80 px and addY = 100 moves the
            // content 100 px, unless maxPullDistance caps h first.
            float h = deltaY * 0.8f * DRAG_RATIO;
            h = h < maxPullDistance ? h : maxPullDistance;
            headerCurrentTop = (int) (headerTop + h);
            headerCurrentBottom = (int) (headerBottom + h);
            float addY = (float) (h / 0.8);
            // The views are laid out only while the content's new top stays at or above
            // headerCurrentBottom - maxPullDistance; headerCurrentTop is still updated, so release
            // uses the latest h.
            int to = headerCurrentBottom - maxPullDistance;
            int top = (int) (mContentRect.top + addY);
            int bottom = (int) (mContentRect.bottom + addY);
            if (top <= to) {
                content.layout(mContentRect.left, top, mContentRect.right,
                        bottom);
                
                header.layout(header.getLeft(), headerCurrentTop, header.getRight(), headerCurrentBottom);
            }
        }
    }
    
    /**
     * 回弹动画
     */
    private void animateBack() {
        // Each animation starts at the current offset and ends at 0, while layout jumps straight
        // to the rest bounds, so the views appear to slide back over 200 ms.
        TranslateAnimation headerAnim = new TranslateAnimation(0, 0,
                Math.abs(headerTop - headerCurrentTop), 0);
        headerAnim.setDuration(200);
        header.startAnimation(headerAnim);
        header.layout(header.getLeft(), headerTop, header.getRight(), headerBottom);
        TranslateAnimation headerS = new TranslateAnimation(0, 0, content.getTop() - mContentRect.top, 0);
        headerS.setDuration(200);
        content.startAnimation(headerS);
        content.layout(mContentRect.left,
                mContentRect.top, mContentRect.right, mContentRect.bottom);
        mContentRect.setEmpty();
        
        // Example: a 130 px pull gives h = 52, which is above 50, so onTurn fires.
        if (headerCurrentTop > headerTop + TURN_THRESHOLD) {
            if (turnListener != null) {
                turnListener.onTurn();
            }
        }
    }

    private OnTurnListener turnListener;
    
    public void setOnTurnListener(OnTurnListener listener) {
        turnListener = listener;
    }
    
    private boolean isContentPulled() {
        return !mContentRect.isEmpty() && isPulling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Each down re-bases the pull by taking the start Y and the header's current top and
        // bottom as its resting position; the return value is still ScrollView's own decision.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchDownY = ev.getY();
            headerCurrentTop = headerTop = header.getTop();
            headerCurrentBottom = headerBottom = header.getBottom();
            if (headerDownTop == 0) {
                headerDownTop = header.getTop();
                headerDownBottom = header.getBottom();
            }

            Logger.info(LOGGER, "onInterceptTouchEvent: mTouchDownY：" + mTouchDownY
                            + ";mCurrent:" + headerCurrentTop
                            + ";mCurrentBottom:" + headerCurrentBottom);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        Logger.debug(LOGGER, "PullScrollerView: onTouchEvent");
        if (content != null) {
            handleTouchAction(ev);
        }

        // Consumes the event during a pull; otherwise ScrollView scrolls as usual.
        return isTouchConsumed || super.onTouchEvent(ev);
    }
    
    private void handleTouchAction(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            // 移动的垂直距离
            doActionMove(ev);
            break;
        case MotionEvent.ACTION_UP:
            if (isContentPulled()) {
                animateBack();
            }
            if (getScrollY() == 0) {
                state = PullState.NORMAL;
            }
            isPulling = false;
            isTouchConsumed = false;
            break;
        default:
            break;
        }
    }
    
    public interface ScrollStateListener {
        void onPullThresholdChanged(boolean expanded, int scrollY);
        void onScrollPositionChanged(int scrollY);
        void onReachBottom();
    }
    
    private ScrollStateListener scrollStateListener; 
    
    public void setScrollThreshold(int scrollThreshold) {
        this.scrollThreshold = scrollThreshold;
    }
    
    public void setOnScrollStateChanged(ScrollStateListener listener) {
        this.scrollStateListener = listener;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        
        if (getScrollY() == 0) {
            wasAtTop = true;
        }
        
        // Called on every scroll change, not only on crossings, so the listener must detect the
        // transition itself.
        if (getScrollY() >= scrollThreshold) {
            scrollStateListener.onPullThresholdChanged(true, getScrollY());
        } else {
            scrollStateListener.onPullThresholdChanged(false, getScrollY());
        }
    }
    
    @Override
    protected void onOverScrolled(int scrollX, int scrollY,
            boolean clampedX, boolean clampedY) {
        // Runs before super.onOverScrolled, so getScrollY() below may still hold the previous
        // offset while scrollY is the new one.
        scrollStateListener.onScrollPositionChanged(scrollY);
        if (getScrollY() + getHeight() >= computeVerticalScrollRange()) {
            scrollStateListener.onReachBottom();
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
    
}
