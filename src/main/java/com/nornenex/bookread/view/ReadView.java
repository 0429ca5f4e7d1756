/*
 * Renders a book reader's pages and turns touch, fling and timer input into page turns, text
 * selection and voice-reading highlights. A PageController bound by setReadModel supplies the
 * previous, current and next page bitmaps, which are cached here; a PageAnimation chosen by the
 * turning mode draws them and reads touch and scroll state back through this view's
 * PageRenderState getters. On a drag the view picks a direction and asks the listener to load that
 * page, and the controller's load callbacks (setAutoTurn, onPreviousPageLoaded) finish the turn
 * through turnPageAfterLoaded. FlingRunnable drives the shared Scroller after release, and auto
 * turning and voice reading swap the turning mode and restore it from ReadSettings when they end.
 * setOnReadViewEventListener must run before setReadModel, and setAutoPageTurningMode before
 * startAutoTurnPage, because each creates objects the later call uses.
 */
package com.nornenex.bookread.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.nornenex.account.R;
import com.nornenex.account.Logger;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.ScreenResizeHandler;
import com.nornenex.bookread.page.BookReadModel;
import com.nornenex.bookread.page.PageController;
import com.nornenex.bookread.page.text.TextLayout;
import com.nornenex.bookread.paint.PageRenderer;
import com.nornenex.bookread.page.PageTextPaint;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.page.DrawMode;
import com.nornenex.bookread.view.AutoMode;
import com.nornenex.bookread.view.AutoScrollHelper;
import com.nornenex.bookread.view.CoverPageAnimation;
import com.nornenex.bookread.view.PageAnimation;
import com.nornenex.bookread.view.PageTurn3D;
import com.nornenex.bookread.view.PageTurnMode;
import com.nornenex.bookread.view.PageTurnScroll;
import com.nornenex.bookread.view.SlidePageAnimation;
import com.nornenex.bookread.view.SlideScroll;
import com.nornenex.bookread.view.menu.ReaderMenuController;
import com.nornenex.bookread.view.toolbar.TextSelectMenu;
import com.nornenex.bookread.voice.ShadowDrawer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReadView extends View
        implements PageTurnController, PageRenderState, ShadowDrawer.ShadowHost {

	/**
	 * Values of the direction field. NEXT, PREV and NONE decide which page onDraw asks the
	 * animation for, and LONG_PRESS marks an active text-selection drag set by LongPressRunnable.
	 */
	public static final int DIRECTION_NEXT = 6;
	public static final int DIRECTION_NONE = 4;
	public static final int DIRECTION_PREV = 5;
	public static final int DIRECTION_LONG_PRESS = 9;

	/**
	 * Logger configuration shared by every log call in this class, tagged with the class's simple
	 * name and passing level 0 to Logger.
	 */
	protected static final Logger.LogConfig log = new Logger.LogConfig() {
		@Override
		public String tag() {
			return ReadView.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};

	/**
	 * Bitmap of the page after the current one. It is refreshed from the controller when the next
	 * page loads, during scroll-mode preloading and when auto turning stops, and
	 * syncNextBitmapRunnable can point it at currentBitmap.
	 */
	private Bitmap nextBitmap;

	/**
	 * Posted 200 ms after a reversed swipe in 3D mode, and reposted each time, so nextBitmap ends
	 * up as the same object as currentBitmap.
	 */
	private Runnable syncNextBitmapRunnable;

	private long lastUpdateTime;

	private Paint paint;

	private RectF couponButtonRect;

	private Bitmap currentBitmap;

	/**
	 * Radius in pixels of the selection handle circles, taken from 5 dp.
	 */
	private float handleRadius;

	/**
	 * 是否有移动
	 */
	private boolean moved;

	/**
	 * Set when a touch arrives while the scroller is still running. The next DOWN or UP clears it
	 * and is swallowed, and MOVE events are ignored while it is set.
	 */
	private boolean blockTouch;

	/**
	 * Receiver of every page-load, click and selection callback. onTouchEvent ignores all input
	 * while it is null.
	 */
	private ReadViewEventListener listener;

	private PageTextPaint buttonPaint;

	/**
	 * Area of the pay button, re-read from the page element on each DOWN under "pay_button_key"
	 * and reused for the hit test on UP.
	 */
	private RectF payButtonRect;

	/**
	 * Shared with the page animations through getScroller. FlingRunnable starts and steps it, and
	 * computeScroll copies its position into touchPoint only in 3D mode.
	 */
	private Scroller scroller;

	private VelocityTracker velocityTracker;

	/**
	 * 购买本章按钮按下
	 */
	boolean payPressed;

	/**
	 * 购买优惠券按钮按下
	 */
	boolean couponPressed;

	/**
	 * Set by preloadPage when the scroll direction differs from lastScrollDirection after an
	 * earlier call, and cleared at the start of every preloadPage call.
	 */
	boolean needPreload;

	private boolean viewEnabled;

	/**
	 * Height used for layout, clamping and speed. It comes from setPageSize and from onTurnStart
	 * (via ReadSettings), not from onSizeChanged.
	 */
	private int viewHeight;

	private int screenWidth;

	private Bitmap preBitmap;

	/**
	 * True when DOWN lands in the pay button on a pay or locked page. payPressed covers the same
	 * button on recharge and login pages.
	 */
	boolean payLinkPressed;

	boolean hyperLinkPressed;

	private int viewWidth;

	private int statusBarHeight;

	/**
	 * 本章购买，购买优惠券按钮高度
	 */
	private int payButtonHeight;

	private float speed;

	private float autoTouchStartX;
	private float autoTouchMoveX;
	private float autoTouchStartY;
	private float autoTouchMoveY;

	private boolean autoMoved;

	private int touchSlop;

	/**
	 * Night-mode snapshot taken in onTurnStart. In the non-scroll branch of onDraw it selects the
	 * last background color instead of the theme's.
	 */
	private boolean fixedLayout;

	/**
	 * Set by setNextPageLoaded and setPreviousPageLoaded so the next load callback completes a
	 * turn even when turnReady or turnAllowed is false. The turn clears it.
	 */
	private boolean pageLoadPending;

	/**
	 * Coordinates the animations read through the getters. downX/Y are taken at DOWN or set by
	 * setTouchParams, moveX/Y on each MOVE, lastX/Y on release, and pressX/Y and prevPressX/Y on
	 * the current and previous event, whose difference gives dx and dy.
	 */
	private float moveX, moveY;
	private float downX, downY;
	private float lastX, lastY;
	private float pressX, pressY;
	private float prevPressX, prevPressY;

	/**
	 * distance as it was at the last preloadPage call that got past its early returns. Read
	 * through getLastLength.
	 */
	private float lastLength;

	/**
	 * Whether the current auto mode has been written to ReadSettings. A mode change and
	 * stopAutoTurnPage reset it, so the next setAutoPageTurningMode writes it again.
	 */
	private boolean autoModeSet;

	/**
	 * Created once by whichever of stopAutoTurnPage or closeVoiceRead runs first, and that body is
	 * reused by both afterwards. It reloads the controller in a turning mode and redraws.
	 */
	private Runnable scrollModeRunnable;

	/**
	 * Left-top of the first selected line and right-bottom of the last, set by setPageLines and
	 * handed to textSelectMenu for its arrows.
	 */
	private PointF copyStartPoint;
	private PointF copyEndPoint;

	/**
	 * Points beside the first and last selected line, recomputed on every drawSelectionHandles
	 * call and exposed by the arrow getters.
	 */
	private PointF startArrowPoint;
	private PointF endArrowPoint;

	private Paint handlePaint;

	/**
	 * 用于记录移动的x值
	 */
	private float dx;

	/**
	 * 用于记录移动的y值
	 */
	private float dy;

	/**
	 * dx at the first move that fixed the turn direction. resolveSwipeDirection compares it with
	 * the final dx to detect a reversed swipe.
	 */
	private float prevDx;

	/**
	 * Cleared when the previous page finishes loading, and set from outside through setScrollEnd.
	 */
	private boolean scrollEnd;

	private ShadowDrawer shadowDrawer;

	private Paint selectionPaint;

	/**
	 * Line rectangles highlighted during voice reading. They are filled from the controller on
	 * voice drags or through setSelectedLineArea, and cleared when the next page loads or voice
	 * reading closes.
	 */
	private List<TextLayout.LayoutHelperArea> selectedLineAreas;

	/**
	 * Lines of the current copy-mode selection, set by setPageLines and drawn with handles in
	 * drawSelectionHandles.
	 */
	private ArrayList<TextLayout.PageLine> pageLines;

	/**
	 * Anchor for the selection toolbar. It is created at the down point by LongPressRunnable and
	 * moved with the finger during a selection drag.
	 */
	private Point longPressPoint;

	private LongPressRunnable longPressRunnable;

	private FlingRunnable flingRunnable;

	private TextSelectMenu textSelectMenu;

	private PageAnimation pageAnimation;

	private PageController pageController;

	private PageRenderer layoutHelper;

	private ReaderMenuController menuController;

	private PageRenderer.PageElement pageElement;

	private ScreenResizeHandler resizeHandler;

	/**
	 * Turning mode that was active before auto turning or voice reading took over. The same value
	 * is stored in ReadSettings, and that stored copy is what gets restored.
	 */
	private PageTurnMode savedMode;

	private AutoMode autoMode;

	/**
	 * Timer step for auto turning, created once in setAutoPageTurningMode and exposed through
	 * getAutoScrollRunnable.
	 */
	private Runnable autoScrollRunnable;

	private AutoScrollHelper autoScrollHelper;

	/**
	 * Finger position or a synthesized one, read by the animations through getTouchPoint. It is
	 * changed in place, never replaced.
	 */
	private PointF touchPoint = new PointF();

	/**
	 * Gate for most redraw requests. setNeedInvalidate also parks touchPoint at the bottom-right
	 * corner.
	 */
	private boolean needInvalidate = true;

	/**
	 * Vertical offset for the status bar: 0 in full-screen mode, otherwise the status bar height
	 * from ReadSettings.
	 */
	private int notifactionBarHeight = 0;

	private boolean clickEventEnabled = true;

	private boolean leftHandMode = false;

	/**
	 * False from DOWN until the gesture ends. The load callbacks only turn on their own when it is
	 * true and turnAllowed is set, unless pageLoadPending forces the turn.
	 */
	private boolean turnReady = true;

	/**
	 * True when the release reverses the first swipe direction, and cleared on taps. Read by the
	 * animations through isPageTurnRequested.
	 */
	private boolean pageTurnRequested = false;

	/**
	 * Volatile so that a write from another thread is seen here. While false, onTouchEvent
	 * consumes every event without acting on it.
	 */
	private volatile boolean readViewEnable = true;

	private boolean loading = false;

	private boolean nextPageLoaded = false;

	private boolean prePageLoaded = false;

	private boolean copyMode = false;

	private boolean voiceOpen = false;

	private boolean voicePlaying = false;

	/**
	 * Whether the target page is ready to show. It is cleared on DOWN in non-scroll modes and at a
	 * book end, and postInvalidateView only redraws when this is true or the scroller has
	 * finished.
	 */
	private boolean pageReady = true;

	private int direction = DIRECTION_NONE;

	private PageTurnMode mPageTurningMode = PageTurnMode.MODE_SCROLL;

	boolean autoTurning = false;

	/**
	 * Auto-turn speed level, kept between 1 and 10 by increaseSpeed and decreaseSpeed and reloaded
	 * from ReadSettings when auto turning starts.
	 */
	private int autoSpeed = 6;

	/**
	 * In auto turning, how far down the screen the turn has moved, from 0 up to viewHeight. In
	 * scroll mode it is the scroll position that resetScrollState zeroes and isPointInRect
	 * adjusts.
	 */
	private float offset = 0;

	public boolean autoTouching = false;

	private boolean invalidateOnScroll = true;

	/**
	 * Set on UP when the target page was not loaded yet, so the later load callback finishes the
	 * turn. It is cleared once that turn starts.
	 */
	boolean turnAllowed = true;

	private int rate = 0;

	/**
	 * Lets the turn direction for non-scroll modes be fixed only on the first move past touchSlop.
	 * It is reset to true on every UP.
	 */
	private boolean firstMove = true;

	/**
	 * 1 when a drag that started toward the previous page is released moving toward the next, 2
	 * for the opposite case. FlingRunnable.finish turns it into a cancel callback, and it is reset
	 * to -1 at each touch event and after finish.
	 */
	private int swipeDirection = -1;
	/**
	 * Direction of the previous preloadPage call. -1 means none since the last resetScrollState.
	 */
	private int lastScrollDirection = -1;

	/**
	 * Result of the last computeTurnTimes that was accepted. Float.MAX_VALUE marks that no scroll
	 * has been recorded since the last reset.
	 */
	private float lastTimes = Float.MAX_VALUE;

	/**
	 * 滚动翻页移动的距离
	 */
	private float distance = 0;

	/**
	 * Set by setPageSize and onTurnStart. It stays 0 until then, which computeTurnTimes checks
	 * before dividing by it.
	 */
	private int contentHeight = 0;

	/**
	 * Set when a fling finishes with no load in progress, and cleared by FlingRunnable.stop.
	 */
	private boolean flinging = false;

	/**
	 * Set when a turn is started after a load. In scroll mode it makes onTouchEvent block touches
	 * while the scroller runs, and it is cleared when the scroll-mode fling ends.
	 */
	private boolean turnPending = false;

	private Context context;

	public ReadView(Context context) {
		this(context, null);
	}

	public ReadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The context is kept because onSizeChanged and the controller reloads cast it to Activity, so
	 * this view must be built with an Activity context.
	 */
	public ReadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initView();
	}

	/**
	 * Runs before any controller or listener exists, so pageController, layoutHelper and
	 * textSelectMenu stay null until setOnReadViewEventListener and setReadModel run. Drawing or
	 * touching earlier would reach those nulls.
	 */
	private void initView() {
		// Calls setLayerType through reflection with a null paint. Any exception is ignored, which
		// leaves the default layer type in place.
		setRenderLayerType(View.LAYER_TYPE_HARDWARE);
		pageAnimation = createAnimation(mPageTurningMode);
		scroller = new Scroller(getContext(), new DecelerateInterpolator());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		velocityTracker = VelocityTracker.obtain();
		screenWidth = DensityUtil.getScreenWidth();
		statusBarHeight = DensityUtil.getStatusBarHeight();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		payButtonHeight = context.getResources().getDimensionPixelSize(R.dimen.page_pay_button_height);

		handleRadius = DensityUtil.dpToPx(5f);
		longPressRunnable = new LongPressRunnable();
		flingRunnable = new FlingRunnable();

		// Aliases nextBitmap to the current bitmap, so the next page shows the same image as the
		// current one until it is reloaded.
		syncNextBitmapRunnable = new Runnable() {
			@Override
			public void run() {
				nextBitmap = currentBitmap;
			}
		};
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (((Activity) context).isFinishing()) {
			return;
		}
		Logger.info(log, "-----onSizeChanged------> w:" + w + ", h:" + h + ", oldw:" + oldw + ", oldh:" + oldh);
		if (resizeHandler != null) {
			resizeHandler.scheduleResize(this, w, h, oldw, oldh);
		}
	}

	/**
	 * Raises the level by one up to 10 and recomputes speed. For example, level 6 becomes 7 and
	 * the speed factor moves from 2 to 2.5. At 10 nothing changes and 10 is returned.
	 */
	public int increaseSpeed() {
		if (autoSpeed < 10) {
			autoSpeed = autoSpeed + 1;
			speed = getLastSpeed();
		}
		return autoSpeed;
	}

	/**
	 * Lowers the level by one down to 1 and recomputes speed. At 1 nothing changes and 1 is
	 * returned.
	 */
	public int decreaseSpeed() {
		if (autoSpeed > 1) {
			autoSpeed = autoSpeed - 1;
			speed = getLastSpeed();
		}
		return autoSpeed;
	}

	public void setAutoScrollOffset(int offset) {
		this.offset = offset;
	}

	public void setMenuController(ReaderMenuController menuController) {
		this.menuController = menuController;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (autoTurning && autoMode == AutoMode.AUTO_MODE_COVER) {
			layoutHelper.drawPage(canvas);
			autoScrollHelper.drawCurrentPage(canvas);
			autoScrollHelper.drawNextPage(canvas);
			autoScrollHelper.drawAutoMode(canvas, autoMode);
			return;
		}
		if (mPageTurningMode == PageTurnMode.MODE_SCROLL) {
			layoutHelper.drawPage(canvas);
			layoutHelper.drawElements(canvas, pageElement);
			layoutHelper.commitElements(pageElement);
			// Scroll mode lets the animation draw its scrolling strip after the page elements have
			// been committed.
			pageAnimation.drawNextPage(canvas);
			return;
		}

		if (fixedLayout) {
			canvas.drawColor(DrawMode.backgroundColors[DrawMode.backgroundColors.length - 1]);
		} else {
			// A theme index past the end of the background table falls back to the custom
			// background color stored in ReadSettings.
			int simulationTheme = ReadSettings.getInstance().getThemeIndex();
			if (simulationTheme < DrawMode.backgroundColors.length) {
				canvas.drawColor(DrawMode.backgroundColors[simulationTheme]);
			} else {
				canvas.drawColor(ReadSettings.getInstance().getBackgroundColor());
			}
		}

		switch (direction) {
			case DIRECTION_PREV:
				pageAnimation.drawPrePage(canvas);
				break;
			case DIRECTION_NEXT:
				pageAnimation.drawNextPage(canvas);
				break;
			default:
				pageAnimation.drawCurrentPage(canvas);
				break;
		}
		if (copyMode && mPageTurningMode != PageTurnMode.MODE_SCROLL) {
			drawSelectionHandles(canvas);
		}

		if (voiceOpen) {
			// The shadow is drawn only while a finger is dragging during playback, on a normal
			// page, with no load in progress.
			if (this.autoTouching && this.autoMoved && voicePlaying && !pageController.isLoginPage()
					&& !pageController.isPayPage() && !pageController.isLockedPage()
					&& !pageController.isRechargePage() && !loading) {
				if (null != shadowDrawer) {
					shadowDrawer.draw(canvas);
				}
			}

			drawSelectedLineArea(canvas);
		}

		if (autoTurning && autoMode == AutoMode.AUTO_MODE_3D) {
			autoScrollHelper.drawAutoMode(canvas, autoMode);
		}
	}

	/**
	 * Returns a new instance on every call, so the caller must call setRenderState on it again.
	 * MODE_NO_EFFECT maps to CoverPageAnimation, MODE_SMOOTH to SlideScroll, MODE_COVER and any
	 * unlisted mode to SlidePageAnimation, MODE_3D to PageTurn3D and MODE_SCROLL to
	 * PageTurnScroll.
	 */
	private PageAnimation createAnimation(PageTurnMode pageTurnMode) {
		switch (pageTurnMode) {
			case MODE_NO_EFFECT:
				return new CoverPageAnimation(context);
			case MODE_SMOOTH:
				return new SlideScroll(context);
			case MODE_3D:
				return new PageTurn3D(context);
			case MODE_COVER:
				return new SlidePageAnimation(context);
			case MODE_SCROLL:
				return new PageTurnScroll(context);
			default:
				return new SlidePageAnimation(context);
		}
	}

	public void setClickEventEnabled(boolean enabled) {
		this.clickEventEnabled = enabled;
	}

	public void setLeftHandMode(boolean leftHandMode) {
		this.leftHandMode = leftHandMode;
	}

	/**
	 * Replaces the TextSelectMenu with a new one bound to this listener on every call.
	 */
	public void setOnReadViewEventListener(ReadViewEventListener listener) {
		this.listener = listener;
		textSelectMenu = new TextSelectMenu(context, this, listener);
	}

	private void setRenderLayerType(int renderLayerType) {
		try {
			Method method = View.class.getDeclaredMethod("setLayerType", int.class, Paint.class);
			if (null != method) {
				method.invoke(this, renderLayerType, null);
			}
		} catch (Exception e) {
		}
	}

	public boolean isAutoTurning() {
		return autoTurning;
	}

	public boolean isAutoScrollRunning() {
		return !autoScrollHelper.isStopped();
	}

	public AutoMode getAutoPageTurningMode() {
		return autoMode;
	}

	@Override
	public void resetPage() {
		direction = DIRECTION_NONE;
		resetScrollState();
		currentBitmap = pageController.getCurrentBitmap();
		needInvalidate = true;
		postInvalidate();
	}

	@Override
	public void postInvalidateView() {
		Logger.debug(log, "postInvalidateView------");
		// Redraws only when the page is ready or the scroller is idle, and needInvalidate allows
		// it.
		if ((pageReady || scroller.isFinished()) && needInvalidate) {
			postInvalidate();
		}
	}

	@Override
	public void resetTouchPoint() {
		// Places every coordinate just inside the bottom-right corner, 0.0001 px short of the
		// edge. For a 1080x1920 view that gives (1079.9999, 1919.9999). Scroll mode also marks the
		// page ready.
		float x = viewWidth - 0.0001f;
		float y = viewHeight - 0.0001f;
		touchPoint.x = x;
		touchPoint.y = y;
		lastX = x;
		lastY = y;
		downX = x;
		downY = y;
		moveX = x;
		moveY = y;
		if (mPageTurningMode == PageTurnMode.MODE_SCROLL) {
			pageReady = true;
		}
	}

	@Override
	public Bitmap getPageBitmap(RectF rect) {
		return mPageTurningMode == PageTurnMode.MODE_SCROLL ? pageAnimation.getBitmap(rect)
				: pageController.getCurrentBitmap();
	}

	@Override
	public int getLastScrollDirection() {
		return lastScrollDirection;
	}

	@Override
	public float getOffset() {
		return offset;
	}

	@Override
	public void notifyScrollFinished() {
		pageController.onScrollFinished();
	}

	public void setReadModel(BookReadModel controller) {
		// The model must be a PageController or the cast throws. The steps run in order: cache the
		// element and bitmaps, apply the saved turning mode, read the status bar offset, size the
		// page, bind the render state, then build the resize handler from the listener already
		// set.
		pageController = (PageController) controller;
		pageElement = pageController.getPageElement();
		currentBitmap = pageController.getCurrentBitmap();
		layoutHelper = pageController.getLayoutHelper();
		setPageTurningMode(PageTurnMode.fromIndex(ReadSettings.getInstance().getPageTurningMode()));
		updateScrollOffset();
		setPageSize(getViewWidth(), getViewHeight());
		onTurnStart();
		resizeHandler = new ScreenResizeHandler(pageController, listener);
	}

	@Override
	public void setPageTurningMode(PageTurnMode pageTurningMode) {
		if (mPageTurningMode != pageTurningMode) {
			mPageTurningMode = pageTurningMode;
			pageAnimation = createAnimation(mPageTurningMode);
		}

		final View view = this;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mPageTurningMode != PageTurnMode.MODE_SCROLL && mPageTurningMode != PageTurnMode.MODE_COVER
						&& mPageTurningMode != PageTurnMode.MODE_NO_EFFECT) {
					Logger.debug(log, "关闭硬件加速 ");
					if (!DensityUtil.isForceHardwareLayer()) {
						DensityUtil.setLayerType(view, View.LAYER_TYPE_SOFTWARE);
					}
				} else {
					Logger.debug(log, "开启硬件加速 ");
					DensityUtil.setLayerType(view, View.LAYER_TYPE_HARDWARE);
				}
			}
		}, 500);
	}

	@Override
	public void onTurnStart() {
		viewHeight = getViewHeight();
		updateScrollOffset();
		pageAnimation.setRenderState(this);
		textSelectMenu.bindSelectionView(this);
		fixedLayout = ReadSettings.getInstance().isNightMode();
		contentHeight = viewHeight - ReadSettings.headerHeight - ReadSettings.headerHeight;
	}

	@Override
	public void setAutoTurn(boolean isEnd) {
		if (isEnd) {
			Logger.debug(log, "onNextPageLoaded--->isEnd: " + isEnd);
			pageReady = false;
			if (autoTurning) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						stopAutoTurnPage();
					}
				}, 200);
				if (autoMode == AutoMode.AUTO_MODE_COVER) {
					currentBitmap = pageController.getCurrentBitmap();
				}
			}
		} else {
			pageReady = true;
			nextPageLoaded = true;
			nextBitmap = pageController.getNextBitmap();
			currentBitmap = pageController.getCurrentBitmap();
			needInvalidate = true;
			if (mPageTurningMode == PageTurnMode.MODE_NO_EFFECT
					|| (autoTurning && autoMode == AutoMode.AUTO_MODE_COVER)) {
				Logger.debug(log, "onNextPageLoaded--->22222222222--->");
				pageController.renderPage();
				// Outside auto turning, no-effect mode takes the current bitmap again after
				// rendering, since renderPage may have redrawn it.
				if (mPageTurningMode == PageTurnMode.MODE_NO_EFFECT && !autoTurning) {
					currentBitmap = pageController.getCurrentBitmap();
				}
			}
			// Any voice highlight belongs to the old page, so it is dropped.
			selectedLineAreas = null;
			Logger.debug(log, "onNextPageLoaded--->3333333333333--->");
			if (((pageLoadPending || (turnReady && turnAllowed)) && mPageTurningMode != PageTurnMode.MODE_SCROLL)
					|| (autoTurning && autoMode == AutoMode.AUTO_MODE_3D)) {
				turnPageAfterLoaded(DIRECTION_NEXT);
				pageLoadPending = false;
				turnAllowed = false;
			}
		}
	}

	@Override
	public void onPreviousPageLoaded(boolean isEnd) {
		Logger.debug(log, "onPreviousPageLoaded--------1111111111111");
		if (isEnd) {
			pageReady = false;
			if (mPageTurningMode == PageTurnMode.MODE_SCROLL) {
				scroller.abortAnimation();
			}
		} else {
			scrollEnd = false;
			pageReady = true;
			prePageLoaded = true;
			preBitmap = pageController.getPreBitmap();
			currentBitmap = pageController.getCurrentBitmap();
			needInvalidate = true;
			if (mPageTurningMode == PageTurnMode.MODE_NO_EFFECT) {
				pageController.renderPage();
				currentBitmap = pageController.getCurrentBitmap();
			}
			if ((pageLoadPending || (turnReady && turnAllowed)) && mPageTurningMode != PageTurnMode.MODE_SCROLL) {
				turnPageAfterLoaded(DIRECTION_PREV);
				pageLoadPending = false;
				turnAllowed = false;
			}
		}
	}

	@Override
	public void turnPageAfterLoaded(int dir) {
		Logger.debug(log, "turnPageAfterLoaded--->11111111111111--->");
		turnPending = true;
		if (scroller.isFinished()) {
			if (autoTurning) {
				// Auto turning restarts the turn progress just above zero.
				offset = 1;
			}
			if (((!autoTurning && mPageTurningMode != PageTurnMode.MODE_SCROLL)
					|| (autoTurning && AutoMode.AUTO_MODE_3D == autoMode)) && !autoTouching) {
				setTouchParams(dir);
			}
			if (turnReady) {
				direction = dir;
				pageAnimation.setAutoTurn(false);
				if (needInvalidate) {
					postInvalidate();
				}
			}
		}
	}

	@Override
	public void setViewLayerType(int layerType) {
		DensityUtil.setLayerType(this, layerType);
	}

	/**
	 * Builds a fake drag start at the edge of the page. On a 1080x1920 view, NEXT gives (1080,
	 * 1200), or (1080, 1066.67) in 3D auto mode, and PREV gives (0, 1919.99). moveX and lastX are
	 * set equal to downX so the drag length starts at zero.
	 */
	private void setTouchParams(int dir) {
		Logger.verbose(log, "setTouchParams------------>direction: " + dir);
		if (dir == DIRECTION_PREV) {
			touchPoint.x = 0.0F;
			touchPoint.y = viewHeight - 0.01f;
			downX = touchPoint.x;
			downY = touchPoint.y;
		} else if (dir == DIRECTION_NEXT) {
			touchPoint.x = viewWidth;
			if (autoTurning && AutoMode.AUTO_MODE_3D == autoMode) {
				touchPoint.y = viewHeight * 5.0f / 9.0f;
			} else {
				touchPoint.y = viewHeight * 5.0f / 8.0f;
			}
			downX = touchPoint.x;
			downY = touchPoint.y;
		}
		moveX = downX;
		lastX = moveX;
	}

	@Override
	public void setPageSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		// 除去页眉页脚后的内容高度
		contentHeight = viewHeight - ReadSettings.headerHeight - ReadSettings.headerHeight;
		textSelectMenu.bindSelectionView(this);
	}

	@Override
	public PageTurnMode getPageTurningMode() {
		return mPageTurningMode;
	}

	@Override
	public void setNeedInvalidate(boolean needInvalidate) {
		this.needInvalidate = needInvalidate;
		touchPoint.x = viewWidth;
		touchPoint.y = viewHeight;
	}

	@Override
	public void setLoadingState(boolean loading) {
		this.loading = loading;
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * Also marks a load as pending, so the next load callback completes the turn whatever
	 * turnReady is.
	 */
	public void setNextPageLoaded(boolean nextPageLoaded) {
		this.nextPageLoaded = nextPageLoaded;
		pageLoadPending = true;
	}

	public void setPreviousPageLoaded(boolean prePageLoaded) {
		this.prePageLoaded = prePageLoaded;
		pageLoadPending = true;
	}

	private void updateScrollOffset() {
		//当开启全屏模式时，垂直偏移量为0,否则为获取到的状态栏高度。
		if (ReadSettings.getInstance().isFullScreen()) {
			notifactionBarHeight = 0;
		} else {
			notifactionBarHeight = ReadSettings.getInstance().getStatusBarHeight();
		}
	}

	public void setReadViewEnable(boolean readViewEnable) {
		this.readViewEnable = readViewEnable;
	}

	/****************** scroller *********************************/

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset() && mPageTurningMode == PageTurnMode.MODE_3D) {
			touchPoint.x = scroller.getCurrX();
			touchPoint.y = scroller.getCurrY();

			if (touchPoint.y >= viewHeight - 1) {
				touchPoint.y = viewHeight - 0.01f;
			} else if (touchPoint.y < 1) {
				touchPoint.y = 1;
			}
			postInvalidate();
		}
	}

	/****************** onTouch Event ****************************/

	private void trackVelocity(MotionEvent event) {
		if (mPageTurningMode == PageTurnMode.MODE_SCROLL) {
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (autoTurning) {
			Logger.debug(log, "onTouchEvent---isAutoPageTurningMode:" + autoTurning);
			handleAutoTurnTouch(event);
			if (AutoMode.AUTO_MODE_3D != autoMode) {
				return true;
			}
		}
		if (voiceOpen) {
			Logger.debug(log, "onTouchEvent---voice is opening:");
			handleVoiceReadTouch(event);
			return true;
		}

		if (!scroller.isFinished() && (mPageTurningMode != PageTurnMode.MODE_SCROLL || turnPending)) {
			Logger.debug(log, "onTouchEvent---mScroller is not finished or is scroll mode");
			blockTouch = true;
			return true;
		}
		//回调接口为null时不可操作；加载中可以点击，不可滑动
		if (!(null != listener && readViewEnable
				&& (!turnReady || !isLoading() || mPageTurningMode == PageTurnMode.MODE_SCROLL))) {
			Logger.debug(log, "onTouchEvent---onReadViewEventListener: " + listener + ", " + readViewEnable + ", "
					+ turnReady + ", " + isLoading() + ", " + mPageTurningMode);
			return true;
		}
		if (loading && mPageTurningMode == PageTurnMode.MODE_SCROLL) {
			Logger.debug(log, "onTouchEvent---scroll too fast");
			listener.showToast("亲，你滑动太快了哦");
			return true;
		}

		swipeDirection = -1;
		pressX = event.getX();
		pressY = event.getY();

		trackVelocity(event);

		switch (event.getAction()) {
			// DOWN resets the state for the gesture. In scroll mode it aborts the scroller so a
			// fling stops under the finger.
			case MotionEvent.ACTION_DOWN:
				Logger.debug(log, "ACTION_DOWN---pageTurningMode: " + mPageTurningMode);
				turnReady = false;
				moved = false;
				direction = DIRECTION_NONE;
				touchPoint.x = event.getX();
				touchPoint.y = event.getY();
				downX = event.getX();
				downY = event.getY();
				if (mPageTurningMode == PageTurnMode.MODE_SCROLL) {
					scroller.abortAnimation();
				}

				if (PageTurnMode.MODE_SCROLL != mPageTurningMode) {
					pageReady = false;
				}

				lastX = moveX = downX;
				// A block left by the previous gesture swallows this DOWN as well.
				if (blockTouch) {
					blockTouch = false;
					return true;
				}

				Logger.info(log, "onTouchEvent--------------->" + pageController.isPayPage() + ", "
						+ pageController.isLockedPage() + ", " + pageController.isRechargePage());
				// 购买本章按钮的区域
				payButtonRect = pageElement.getRect("pay_button_key");
				// The same rect serves two flags: payPressed on recharge and login pages,
				// payLinkPressed on pay and locked pages.
				if (null != payButtonRect && isPointInRect(downX, downY, payButtonRect)
						&& (pageController.isRechargePage() || pageController.isLoginPage())) {
					payPressed = true;
				} else {
					payPressed = false;
				}

				if (null != payButtonRect && (pageController.isPayPage() || pageController.isLockedPage())) {
					payLinkPressed = isPointInRect(downX, downY, payButtonRect);
				} else {
					payLinkPressed = false;
				}

				// 超链接
				RectF hyperLinkRect = pageElement.getRect("hyper_link_key");
				if (null != hyperLinkRect && isPointInRect(downX, downY, hyperLinkRect)
						&& pageController.hasHyperLink()) {
					hyperLinkPressed = true;
				} else {
					hyperLinkPressed = false;
				}

				// 按下时绘制按钮的按下状态
				if (payPressed || payLinkPressed) {
					updateButtonBitmap(true, "pay_button_key");
				}

				// 优惠券按钮
				couponButtonRect = pageElement.getRect("coupon_button_key");
				// The coupon button only counts on a pay page drawn with the coupon draw type.
				if (null != couponButtonRect && isPointInRect(downX, downY, couponButtonRect)
						&& pageController.isPayPage()
						&& DrawMode.DrawType.DRAW_COUPON_BUY_TYPE == pageElement.getDrawType()) {
					couponPressed = true;
				} else {
					couponPressed = false;
				}

				if (couponPressed) {
					updateButtonBitmap(true, "coupon_button_key");
				}

				// A long press is scheduled for 700 ms later only when no button was hit and auto
				// turning is off. MOVE, UP or the runnable's own checks cancel it.
				if (clickEventEnabled && !payPressed && !payLinkPressed && !autoTurning && !couponPressed
						&& !hyperLinkPressed) {
					postDelayed(longPressRunnable, 700);
				}

				break;
			case MotionEvent.ACTION_MOVE:
				// While a button is held or the gesture is blocked, movement is ignored and the
				// long press is cancelled.
				if (blockTouch || payLinkPressed || payPressed || couponPressed || hyperLinkPressed) {
					removeCallbacks(longPressRunnable);
					break;
				}

				moveX = event.getX();
				moveY = event.getY();

				// During a selection drag each move extends the selection from the down point to
				// the finger and moves the toolbar. Events with no change from lastX/lastY are
				// dropped.
				if (direction == DIRECTION_LONG_PRESS) {
					Logger.debug(log, "MotionEvent.ACTION_MOVE---->long click");
					if (listener != null) {
						if (Math.abs(event.getX() - lastX) < 0.00001 && Math.abs(event.getY() - lastY) < 0.00001) {
							return true;
						}
						listener.onSelectionMove(downX, downY, moveX, moveY);
						textSelectMenu.setSelectionRect(downX, downY, moveX, moveY);
						if (longPressPoint == null) {
							longPressPoint = new Point();
						}
						longPressPoint.set((int) event.getX(), (int) event.getY());
						textSelectMenu.hideToolBar();
						/* 更新菜单栏所选文本的位置 */
						textSelectMenu.showAt(longPressPoint);
					}

					return true;
				}

				// Any ordinary drag leaves copy mode.
				if (copyMode) {
					exitCopyMode();
				}
				// dx and dy are taken between consecutive events, but only once the finger has
				// passed touchSlop from the down point. For example, with a slop of 16 a finger 10
				// px from the down point leaves both unchanged.
				if ((Math.abs(downX - moveX) >= touchSlop) || (Math.abs(downY - moveY) >= touchSlop)) {
					moved = true;
					dx = pressX - prevPressX;
					dy = pressY - prevPressY;
				}
				touchPoint.x = event.getX();
				touchPoint.y = event.getY();

				// The direction is fixed once per gesture from the sign of the first dx. A
				// leftward move (dx < 0) means next, and anything else, including 0, means
				// previous. The target page is requested at once.
				if (moved && mPageTurningMode != PageTurnMode.MODE_SCROLL && firstMove) {
					removeCallbacks(longPressRunnable);
					if (dx < 0) {
						direction = DIRECTION_NEXT;
					} else {
						direction = DIRECTION_PREV;
					}
					prevDx = dx;
					loadPageWhenMove();
					firstMove = false;
				}

				if (mPageTurningMode == PageTurnMode.MODE_SCROLL) {
					// In scroll mode the direction follows every move: a finger moving up (dy < 0)
					// means next. preloadPage runs before dy is added, so it sees the distance
					// before this step, and a scroll lock zeroes the step.
					if (dy < 0) {
						direction = DIRECTION_NEXT;
					} else if (dy == 0) {
						direction = DIRECTION_NONE;
					} else {
						direction = DIRECTION_PREV;
					}
					if (moved) {
						if (pageController.isScrollLocked()) {
							dy = 0;
						}
						preloadPage(distance, dy);
						distance += dy;
					}
				}

				pageAnimation.onTouchMove();
				// Non-scroll modes redraw during the drag only when the page being turned to has
				// loaded, while scroll mode always redraws.
				if (mPageTurningMode != PageTurnMode.MODE_SCROLL) {
					if (moved
							&& needInvalidate
							&& ((nextPageLoaded && direction == DIRECTION_NEXT)
							|| (prePageLoaded && direction == DIRECTION_PREV))) {
						postInvalidate();
					}
				} else {
					postInvalidate();
				}

				break;
			// CANCEL takes the same path as UP, so a cancelled gesture can still fire button or
			// tap actions.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (blockTouch) {
					blockTouch = false;
					return true;
				}
				// A hyperlink press fires on release wherever the finger ends up.
				if (hyperLinkPressed) {
					listener.onBuyClick();
					turnReady = true;
					return true;
				} else if (payLinkPressed || payPressed) {
					// Pay actions fire only if the release is still inside the button. The page
					// type then picks retry, pay or recharge, and a release outside only restores
					// the button's normal look.
					if (isPointInRect(event.getX(), event.getY(), payButtonRect)) {
						if (pageController.isLoginPage()) {
							updateButtonBitmap(false, "pay_button_key");
							listener.onRetryDefault();
							turnReady = true;
							return true;
						} else if (pageController.isPayPage()) {
							updateButtonBitmap(false, "pay_button_key");
							listener.onPayButtonClick(pageController.getBookId(),
									pageController.getCurrentChapter().getChapterId(),
									pageController.getChapterIndex());
							Logger.verbose(log, "onTouchEvent-------UP--------1111111111--------------------->");
							turnReady = true;
							return true;
						} else if (pageController.isRechargePage()) {
							updateButtonBitmap(false, "pay_button_key");
							listener.onRetryClick(pageController.getChapterIndex());
							Logger.verbose(log, "onTouchEvent------UP---------2222222222222222--------------------->");
							turnReady = true;
							return true;
						}
					}
					Logger.verbose(log, "onTouchEvent--------UP--------333333333333-------------------->");
					updateButtonBitmap(false, "pay_button_key");
					firstMove = true;
					moved = false;
					turnReady = true;
					return true;
				} else if (couponPressed) {
					// The coupon action likewise needs a release inside the button on a pay page,
					// and otherwise only restores the button.
					if (isPointInRect(event.getX(), event.getY(), couponButtonRect)
							&& pageController.isPayPage()) {
						updateButtonBitmap(false, "coupon_button_key");
						listener.onCouponClick();
						turnReady = true;
						return true;
					}
					updateButtonBitmap(false, "coupon_button_key");
					firstMove = true;
					moved = false;
					turnReady = true;
					return true;
				} else if (direction == DIRECTION_LONG_PRESS) {
					Logger.error(log, "onTouchEvent---action up---10010101010101010101010101010101010100");
					if (textSelectMenu != null) {
						textSelectMenu.showSelectMenu();
					}
					direction = DIRECTION_NONE;
					return true;
				}
				removeCallbacks(longPressRunnable);

				if (moved) {
					if (mPageTurningMode != PageTurnMode.MODE_SCROLL) {
						resolveSwipeDirection();
					}
				}

				// Jitter between the last move and the up event is dropped. With moveX 500, an up
				// at 505 is kept, but an up at 520 becomes 500.
				lastX = clampX(event.getX());
				lastY = event.getY();

				touchPoint.x = event.getX();
				touchPoint.y = event.getY();
				Logger.error(log, "onTouchEvent---action up---isMoved: " + moved + ", " + downY + ", " + lastY);
				// A release without movement counts as a tap. Scroll mode classifies it by
				// vertical zone only, other modes by both axes.
				if (!moved && !autoTurning) {
					pageTurnRequested = false;
					// 单击事件
					if (mPageTurningMode == PageTurnMode.MODE_SCROLL) {
						handleClickView(DensityUtil.getScrollModeClickType((int) lastX, (int) lastY, viewHeight));
					} else {
						handleClickView(DensityUtil.getClickType((int) lastX, (int) lastY, viewWidth, viewHeight));
					}
				}
				Logger.verbose(log, "onTouchEvent--->Action Up--->mNeedInvalidate: " + needInvalidate
						+ ", pageTurningMode: " + mPageTurningMode + ", isMoved: " + moved + ", mTurnDirection: "
						+ direction + ", isNextPageLoaded: " + nextPageLoaded + ", isPrePageLoaded: " + prePageLoaded);

				// In non-scroll modes, when the page being turned to has not loaded, turnAllowed
				// lets the load callback finish the turn. Otherwise the animation completes or
				// springs back depending on whether the finger moved.
				if ((mPageTurningMode != PageTurnMode.MODE_SCROLL)
						&& (!nextPageLoaded || direction != DIRECTION_NEXT)
						&& (!prePageLoaded || direction != DIRECTION_PREV)) {
					// 目标页尚未加载完成，等加载完成后再翻页
					turnAllowed = true;
				} else if (moved || !autoTurning) {
					pageAnimation.setAutoTurn(moved);
					if (needInvalidate) {
						Logger.debug(log, "onTouchEvent--->Action Up--->post invalidate");
						postInvalidate();
					}
					turnAllowed = false;
				}

				firstMove = true;
				moved = false;
				turnReady = true;
				break;
			default:
				break;
		}

		// Kept for the dx and dy of the next event. Early returns above skip this step.
		prevPressX = pressX;
		prevPressY = pressY;
		return true;
	}

	/**
	 * Returns the given x when it lies within 10 px of moveX, otherwise moveX itself.
	 */
	public float clampX(float lastX2) {
		return Math.abs(lastX2 - moveX) < 10 ? lastX2 : moveX;
	}

	/**
	 * Compares the first-move dx with the final dx. Starting right and ending left gives 1,
	 * starting left and ending right gives 2, and either sets pageTurnRequested. In 3D mode the
	 * second case also schedules the bitmap sync 200 ms later.
	 */
	private void resolveSwipeDirection() {
		if (prevDx > 0 && dx < 0) {
			pageTurnRequested = true;
			swipeDirection = 1;
		} else if (prevDx < 0 && dx > 0) {
			pageTurnRequested = true;
			if (mPageTurningMode == PageTurnMode.MODE_3D) {
				this.removeCallbacks(syncNextBitmapRunnable);
				this.postDelayed(syncNextBitmapRunnable, 200);
			}
			swipeDirection = 2;
		} else {
			pageTurnRequested = false;
		}
	}

	/**
	 * Returns the scroll progress in content heights with a half-page bias: ±0.5 plus (distance +
	 * dy) / contentHeight. With contentHeight 1600, distance 200 and dy 100 the result is 0.6875,
	 * and with distance -1000 and dy -300 it is -1.3125. With contentHeight 0 it returns 0.5
	 * without dividing.
	 */
	private float computeTurnTimes(float distance, float dy) {
		if (contentHeight == 0) {
			Logger.error(log, "上下翻页getNewTimes数据发生异常");
			return 0.5f;
		}
		float newTimes = 0.5f;
		float allDy = distance + dy;
		if ((allDy) < 0) {
			newTimes = -0.5f;
		}
		newTimes = newTimes + (allDy) / contentHeight;
		return newTimes;
	}

	private void preloadPage(float distance, float dy) {
		// Returns early when the progress has not changed or the controller refuses to scroll. At
		// a book end the counters are reset, so the call is treated as the first. Continuing in
		// the same direction turns the controller's page and refreshes the bitmaps, while a new
		// direction is only recorded and flagged for preload.
		boolean ensureFlag = false;
		needPreload = false;
		float newTimes = computeTurnTimes(distance, dy);
		Logger.verbose(log, "newTimes:" + newTimes + " times:" + lastTimes + " length:" + distance + " dy:" + dy);
		// The tolerance absorbs float noise, so repeated calls with no real movement do nothing.
		if (Math.abs(newTimes - lastTimes) < 0.0000001) {
			return;
		}

		if (!pageController.canScroll(direction, distance)) {
			return;
		}
		if (direction == DIRECTION_NEXT && !pageController.hasNextPage()) {
			resetScrollState();
		} else if (direction == DIRECTION_PREV && !pageController.hasPrevPage()) {
			resetScrollState();
		}
		Logger.verbose(log, "preloadPage----11111111");
		if (lastTimes != Float.MAX_VALUE) {
			Logger.verbose(log, "preloadPage----222222");
			if (lastScrollDirection == direction) {
				Logger.verbose(log, "preloadPage----333333");
				pageController.turnPage(direction);
				if (direction == DIRECTION_PREV) {
					preBitmap = pageController.getPreBitmap();
				} else if (direction == DIRECTION_NEXT) {
					nextBitmap = pageController.getNextBitmap();
				}
				currentBitmap = pageController.getCurrentBitmap();
				Logger.verbose(log, "preloadPage----8888--direction,prev,cur,next" + direction + ", " + preBitmap
						+ ", " + currentBitmap + ", " + nextBitmap);
			} else {
				Logger.verbose(log, "preloadPage----4444444");
				lastScrollDirection = direction;
				needPreload = true;
			}
		} else {
			Logger.verbose(log, "preloadPage----55555555");
			lastScrollDirection = direction;
		}

		pageReady = false;

		// ensureFlag is raised when one step is longer than a page of content, or when the
		// direction has just changed after an earlier scroll. With dy 0 the direction is NONE and
		// neither listener call is made.
		if (direction == DIRECTION_NEXT) {
			Logger.debug(log, "loadDataWhenScrollMode 滚动翻页加载下一页数据 ");
			if (Math.abs(dy) <= contentHeight) {
				if (needPreload && lastTimes - Float.MAX_VALUE != 0.0f) {
					ensureFlag = true;
				}
			} else {
				ensureFlag = true;
			}
			Logger.verbose(log, "preloadPage----6666666: " + ensureFlag);
			listener.scrollToNextPage(direction, ensureFlag);
		} else if (direction == DIRECTION_PREV) {
			Logger.debug(log, "loadDataWhenScrollMode 滚动翻页加载上一页数据 ");
			if (Math.abs(dy) <= contentHeight) {
				if (needPreload && lastTimes - Float.MAX_VALUE != 0.0f) {
					ensureFlag = true;
				}
			} else {
				ensureFlag = true;
			}
			Logger.verbose(log, "preloadPage----7777777: " + ensureFlag);
			listener.scrollToPrevPage(direction, ensureFlag);
		}

		// These records are only updated on calls that got past the early returns.
		lastLength = distance;
		lastTimes = newTimes;
	}

	/**
	 * The loaded flag is cleared before the request, so the drag redraws only after the load
	 * callback sets it again.
	 */
	private void loadPageWhenMove() {
		Logger.debug(log, "loadPageWhenMove------------11111111111111");
		ReadViewEventListener controller = listener;
		if (null == controller) {
			return;
		}
		if (direction == DIRECTION_NEXT) {
			nextPageLoaded = false;
			controller.onNextPage();
		} else if (direction == DIRECTION_PREV) {
			prePageLoaded = false;
			controller.onPrevPage();
		}
	}

	/**
	 * In left-hand mode outside scroll mode, every tap that is not on the menu goes to the next
	 * page. In normal mode the tap zone sets the direction. Auto turning suppresses page taps, and
	 * in normal mode menu taps too. Scroll mode or a scroll lock suppress page taps but not menu
	 * taps.
	 */
	private void handleClickView(ReadViewEventListener.ViewClickType clickType) {
		if (leftHandMode && mPageTurningMode != PageTurnMode.MODE_SCROLL) {
			Logger.debug(log, "---onClickView---->>111111111111" + clickType);
			if (clickType == ReadViewEventListener.ViewClickType.MENU && !autoTurning) {
				direction = DIRECTION_NONE;
				listener.onViewClick(ReadViewEventListener.ViewClickType.MENU);
			} else {
				// 左手模式下非菜单区域的点击都翻到下一页
				direction = DIRECTION_NEXT;
				nextPageLoaded = false;
				if (mPageTurningMode != PageTurnMode.MODE_SCROLL && !pageController.isScrollLocked()) {
					listener.onViewClick(ReadViewEventListener.ViewClickType.NEXT_PAGE);
				}
			}
		} else {
			Logger.debug(log, "---onClickView--->>>22222222--->" + clickType);
			if (clickType == ReadViewEventListener.ViewClickType.NEXT_PAGE) {
				direction = DIRECTION_NEXT;
				nextPageLoaded = false;
			} else if (clickType == ReadViewEventListener.ViewClickType.MENU) {
				direction = DIRECTION_NONE;
			} else if (clickType == ReadViewEventListener.ViewClickType.PREV_PAGE) {
				prePageLoaded = false;
				direction = DIRECTION_PREV;
			}
			if ((((mPageTurningMode != PageTurnMode.MODE_SCROLL) && !pageController.isScrollLocked())
					|| ReadViewEventListener.ViewClickType.MENU == clickType) && !autoTurning) {
				Logger.debug(log, "---onClickView--->>>3333333--->" + clickType);
				listener.onViewClick(clickType);
			}
		}
	}

	/**
	 * Draws the pressed or normal look straight into the bitmap on screen: the strip under the
	 * button in scroll mode, otherwise the current page. A redraw is posted even when no usable
	 * bitmap exists.
	 */
	private void updateButtonBitmap(boolean isPressed, String btnKey) {
		Bitmap buttonBitmap = getBitmapForKey("pay_button_key".equals(btnKey) ? payButtonRect : couponButtonRect);
		if (null != buttonBitmap && !buttonBitmap.isRecycled()) {
			Canvas canvas = new Canvas(buttonBitmap);
			layoutHelper.drawButton(canvas, isPressed, btnKey, pageElement);
		}
		postInvalidate();
	}

	/**
	 * Same choice as getPageBitmap.
	 */
	public Bitmap getBitmapForKey(RectF buttonRect) {
		if (mPageTurningMode == PageTurnMode.MODE_SCROLL) {
			return pageAnimation.getBitmap(buttonRect);
		} else {
			return pageController.getCurrentBitmap();
		}
	}

	/**
	 * 绘制 购买本章 按钮
	 */
	private void drawPayButton(boolean isPressed) {
		if (currentBitmap != null && !currentBitmap.isRecycled()) {
			Canvas canvas = new Canvas(currentBitmap);
			DensityUtil.drawButtonBackground(context.getResources(), canvas, getButtonBackgroundColor(isPressed),
					payButtonRect);

			int paintTextHeight = (viewHeight - payButtonHeight) / 3 * 2;
			final String mBuyText = "button";
			buttonPaint.resetStyle();
			buttonPaint.setColor(getButtonTextColor());
			int textWidth = (int) (viewWidth - buttonPaint.measureText(mBuyText)) / 2;
			int dy = (int) (buttonPaint.getFontMetrics().ascent - buttonPaint.getFontMetrics().top
					- (buttonPaint.getFontMetrics().bottom - buttonPaint.getFontMetrics().descent));
			canvas.drawText(mBuyText, textWidth,
					paintTextHeight + (payButtonHeight + buttonPaint.getTextSize()) / 2.0f - dy, buttonPaint);
			postInvalidate();
			Logger.debug(log, "postInvalidate---16 ");
		}
	}

	/**
	 * Picks from the button color table: index 3 when pressed and 1 when not in day mode, 2 and 0
	 * in night mode.
	 */
	private int getButtonBackgroundColor(boolean isPressed) {
		return !ReadSettings.getInstance().isNightMode() ? isPressed
				? DrawMode.buttonColors[3] : DrawMode.buttonColors[1]
				: isPressed ? DrawMode.buttonColors[2] : DrawMode.buttonColors[0];
	}

	/**
	 * Day mode uses the theme's entry, night mode the table's last entry.
	 */
	private int getButtonTextColor() {
		return !ReadSettings.getInstance().isNightMode()
				? DrawMode.buttonTextColors[ReadSettings.getInstance().getThemeIndex()]
				: DrawMode.buttonTextColors[DrawMode.buttonTextColors.length - 1];
	}

	/**
	 * Outside scroll mode the point must lie strictly inside the rect, so edges do not count. In
	 * scroll mode the rect is moved by offset. When offset is at or below the header height,
	 * contentHeight is first added to the field itself, and that change stays after the call.
	 */
	private boolean isPointInRect(float x, float y, RectF rect) {
		if (mPageTurningMode == PageTurnMode.MODE_SCROLL) {
			if (offset <= ReadSettings.headerHeight) {
				offset += contentHeight;
			}
			float dy = rect.bottom - rect.top;
			float top = offset - (contentHeight - rect.bottom);
			float bottom = offset + rect.bottom;
			// While offset lies in this band, which depends on the rect's top and bottom, the
			// button is never hit.
			if (offset > ReadSettings.headerHeight + contentHeight - rect.bottom
					&& offset < ReadSettings.headerHeight + contentHeight - rect.top) {
				return false;
			}
			// Depending on where the moved top lands, the button is tested either just above top
			// or just above bottom. A bottom that reaches the last header-height band of the view
			// never hits.
			if (top > ReadSettings.headerHeight) {
				if (x >= rect.right || x <= rect.left || y <= top - dy || y >= top) {
					return false;
				}
			} else {
				if (bottom >= viewHeight - ReadSettings.headerHeight) {
					return false;
				}
				if (x >= rect.right || x <= rect.left || y >= bottom || y <= bottom - dy) {
					return false;
				}
			}
		} else if (x >= rect.right || x <= rect.left || y <= rect.top || y >= rect.bottom) {
			return false;
		}
		return true;
	}

	public void setCopyMode(boolean copyMode) {
		this.copyMode = copyMode;
	}

	@Override
	public boolean isCopyMode() {
		return copyMode;
	}

	@Override
	public void exitCopyMode() {
		turnReady = true;
		copyMode = false;
		textSelectMenu.dismissDialog();
		postInvalidate();
	}

	@Override
	public boolean isPageTurnRequested() {
		return pageTurnRequested;
	}

	public boolean isLeftHandMode() {
		return this.leftHandMode;
	}

	public boolean isTurnReady() {
		return this.turnReady;
	}

	@Override
	public float getDx() {
		return this.dx;
	}

	@Override
	public float getDy() {
		return this.dy;
	}

	@Override
	public float getDownX() {
		return this.downX;
	}

	@Override
	public float getDownY() {
		return this.downY;
	}

	@Override
	public float getLastX() {
		return this.lastX;
	}

	@Override
	public float getLastY() {
		return this.lastY;
	}

	@Override
	public float getMoveX() {
		return this.moveX;
	}

	@Override
	public float getMoveY() {
		return this.moveY;
	}

	@Override
	public Paint getPaint() {
		return this.paint;
	}

	@Override
	public int getViewHeight() {
		return ReadSettings.getInstance().getViewHeight();
	}

	@Override
	public int getViewWidth() {
		return ReadSettings.getInstance().getViewWidth();
	}

	@Override
	public void setScrollDirection(int mTurnDirection) {
		this.direction = mTurnDirection;
	}

	@Override
	public int getDirection() {
		return direction;
	}

	@Override
	public float getDistance() {
		return distance;
	}

	@Override
	public void setScrollEnd(boolean scrollEnd) {
		this.scrollEnd = scrollEnd;
	}

	public boolean isScrollEnd() {
		return scrollEnd;
	}

	@Override
	public float getScrollOffset() {
		return offset;
	}

	@Override
	public Runnable getAutoScrollRunnable() {
		return autoScrollRunnable;
	}

	/**
	 * Fills the whole bitmap with one fixed color for tint 1, 2 or 3. Any other value, or a
	 * missing or recycled bitmap, leaves it unchanged.
	 */
	public void tintBitmap(Bitmap bitmap, int tint) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		Canvas canvas = new Canvas(bitmap);
		if (tint == 1) {
			canvas.drawColor(0xFF00FF00);
		} else if (tint == 2) {
			canvas.drawColor(0xFFFFFF00);
		} else if (tint == 3) {
			canvas.drawColor(0xFF00FFFF);
		}
	}

	@Override
	public Bitmap getPreBitmap() {
		return this.preBitmap;
	}

	@Override
	public Bitmap getNextBitmap() {
		return this.nextBitmap;
	}

	@Override
	public Bitmap getCurrentBitmap() {
		return this.currentBitmap;
	}

	@Override
	public void recycleBitmaps() {
		if (preBitmap != null) {
			preBitmap.recycle();
		}

		if (nextBitmap != null) {
			nextBitmap.recycle();
		}

		if (currentBitmap != null) {
			currentBitmap.recycle();
		}
	}

	@Override
	public Scroller getScroller() {
		return scroller;
	}

	@Override
	public boolean isScrollFinished() {
		if (scroller != null) {
			return scroller.isFinished();
		}
		return false;
	}

	@Override
	public boolean isMoved() {
		return moved;
	}

	@Override
	public int[] getShadowColor() {
		if (ReadSettings.getInstance().isNightMode()) {
			return DrawMode.shadowColors[DrawMode.shadowColors.length - 1];
		}
		return DrawMode.shadowColors[ReadSettings.getInstance().getThemeIndex()];
	}

	@Override
	public PointF getTouchPoint() {
		return touchPoint;
	}

	@Override
	public boolean isNightMode() {
		return ReadSettings.getInstance().isNightMode();
	}

	@Override
	public void invalidateIfNeeded() {
		if (!this.invalidateOnScroll && !scroller.isFinished()) {
			return;
		}
		if (!this.needInvalidate) {
			return;
		}
		postInvalidate();
	}

	@Override
	public int getNotifactionBarHeight() {
		return notifactionBarHeight;
	}

	@Override
	public int getCurrentSimulationTheme() {
		return ReadSettings.getInstance().getThemeIndex();
	}

	@Override
	public void setOffset(float offset) {
		this.offset = offset;
	}

	@Override
	public void setRate(int rate) {
		this.rate = rate;
	}

	@Override
	public float getLastLength() {
		return this.lastLength;
	}

	@Override
	public VelocityTracker getVelocityTracker() {
		return velocityTracker;
	}

	@Override
	public FlingRunnable getFlingRunnable() {
		return this.flingRunnable;
	}

	@Override
	public ReadViewEventListener getOnReadViewEventListener() {
		return this.listener;
	}

	public boolean isReadyToDraw() {
		return this.pageReady;
	}

	public void setViewEnabled(boolean viewEnabled) {
		this.viewEnabled = viewEnabled;
	}

	public boolean isViewEnabled() {
		return viewEnabled;
	}

	public boolean isScrollerFinished() {
		return scroller.isFinished();
	}

	/**
	 * 复位滚屏时所有变量值
	 */
	private void resetScrollState() {
		// The -1 direction and the Float.MAX_VALUE marker make the next preloadPage treat its call
		// as the first of a new scroll.
		distance = 0;
		offset = 0;
		lastScrollDirection = -1;
		lastTimes = Float.MAX_VALUE;
	}

	/**
	 * 获取滚动的速度值
	 *
	 * @return 滚动的速度值
	 */
	public float getLastSpeed() {
		// speed = viewHeight * level / 1920, times 1.5 below level 4, 2 for levels 4 to 6 and 2.5
		// from 7, then divided by 4. With height 1920, level 3 gives 1.125, level 6 gives 3 and
		// level 10 gives 6.25 px per tick. A height of 0 gives 0.
		int currentSpeed = autoSpeed;
		speed = viewHeight * currentSpeed / 1920f;
		if (currentSpeed < 4) {
			speed = speed * 1.5f;
		} else if (currentSpeed <= 6) {
			speed = speed * 2;
		} else if (currentSpeed >= 7) {
			speed = speed * 2.5f;
		}
		speed = speed / 4;
		return speed;
	}

	/**
	 * 处理在自动翻页模式下的触摸事件
	 *
	 * @param event
	 *            MotionEvent 触摸事件
	 */
	private void handleAutoTurnTouch(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				autoTouching = true;
				autoMoved = false;
				autoTouchStartX = event.getX();
				if (event.getY() < 10) {
					autoTouchStartY = 10;
				} else if (event.getY() > viewHeight - 10) {
					autoTouchStartY = viewHeight - 10;
				} else {
					autoTouchStartY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				autoTouching = false;
				if (!autoMoved) {
					listener.onSearchClick(menuController);
					this.autoScrollHelper.stopAutoScroll();
					Logger.debug(log, "暂停自动翻页");
				}
				break;
			case MotionEvent.ACTION_MOVE:
				autoTouching = true;
				autoTouchMoveX = event.getX();
				if (event.getY() < 10) {
					autoTouchMoveY = 10;
				} else if (event.getY() > viewHeight - 10) {
					autoTouchMoveY = viewHeight - 10;
				} else {
					autoTouchMoveY = event.getY();
				}

				// 是否有移动（防止手指轻微接触屏幕时认为是移动）
				if (Math.abs(autoTouchStartY - autoTouchMoveY) > touchSlop
						|| Math.abs(autoTouchStartX - autoTouchMoveX) > touchSlop) {
					autoMoved = true;
					if (AutoMode.AUTO_MODE_3D != autoMode) {
						offset = autoTouchMoveY;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 开始自动翻页
	 *
	 * @param delay
	 *            long 延迟时间（毫秒）
	 */
	public void startAutoTurnPage(long delay) {
		Logger.verbose(log, "startAutoTurnPage--------->delay: " + delay);
		autoTurning = true;
		autoTouching = false;
		autoSpeed = ReadSettings.getInstance().getAutoSpeed();
		speed = getLastSpeed();
		if (AutoMode.AUTO_MODE_3D == autoMode) {
			mPageTurningMode = PageTurnMode.MODE_3D;
			pageAnimation = createAnimation(mPageTurningMode);
			pageAnimation.setRenderState(this);
		}
		onTurnStart();
		autoScrollHelper.startAutoScroll(delay);
	}

	/**
	 * The mode is written to ReadSettings only when it changed since the last write. The normal
	 * turning mode is saved only when entering auto turning, so a second call keeps the first
	 * saved mode. Scroll mode is turned into 3D and the page reloaded. drawFirstView in cover
	 * mode, coming from a non-scroll mode, requests the next page at once.
	 */
	public void setAutoPageTurningMode(AutoMode mode, boolean drawFirstView) {
		if (autoMode != mode) {
			autoModeSet = false;
			autoMode = mode;
			resetTouchPoint();
		}

		autoSpeed = ReadSettings.getInstance().getAutoSpeed();

		if (!autoModeSet) {
			ReadSettings.getInstance().setAutoPageTurningMode(mode.ordinal());
		}
		autoModeSet = true;

		if (!autoTurning) {
			savedMode = mPageTurningMode;
			ReadSettings.getInstance().setSavedPageTurningMode(mPageTurningMode.ordinal());
		}
		autoTurning = true;
		if (mPageTurningMode == PageTurnMode.MODE_SCROLL) {
			ReadSettings.getInstance().setPageTurningMode(PageTurnMode.MODE_3D.ordinal());
			mPageTurningMode = PageTurnMode.MODE_3D;
			if (this.autoMode == AutoMode.AUTO_MODE_COVER) {
				pageController.reload((Activity) context, true, false, false, PageTurnMode.MODE_3D, true);
			} else {
				pageController.reload((Activity) context, true, false, false, PageTurnMode.MODE_3D, false);
			}
		}
		// Cover auto mode uses a hardware layer; the other auto modes use software unless hardware
		// is forced.
		if (this.autoMode == AutoMode.AUTO_MODE_COVER) {
			DensityUtil.setLayerType(this, View.LAYER_TYPE_HARDWARE);
		} else if (!DensityUtil.isForceHardwareLayer()) {
			DensityUtil.setLayerType(this, View.LAYER_TYPE_SOFTWARE);
		} else {
			DensityUtil.setLayerType(this, View.LAYER_TYPE_HARDWARE);
		}
		if (drawFirstView) {
			if (this.autoMode == AutoMode.AUTO_MODE_COVER && savedMode != PageTurnMode.MODE_SCROLL) {
				currentBitmap = pageController.getCurrentBitmap();
				direction = DIRECTION_NEXT;
				listener.onNextPage();
			}
			ReadSettings.getInstance().setScreenOffTimeout(36000000);
		} else if (this.autoMode != AutoMode.AUTO_MODE_COVER) {
			listener.onTurnCancel(ReadViewEventListener.TurnCancelType.CANCEL_TURN_NEXT);
		}
		if (autoScrollRunnable == null) {
			// Each tick adds speed to offset unless a finger is down. Past viewHeight it wraps to
			// 0 and requests the next page. A countdown page stops auto turning once offset is
			// above 0, and cover mode stops within 40 px of the bottom on login, pay, locked or
			// recharge pages.
			autoScrollRunnable = new Runnable() {
				@Override
				public void run() {
					if (!autoTouching) {
						offset = offset + speed;
					}
					if (offset > viewHeight) {
						Logger.verbose(log, "setAutoPageTurningMode----11111111----->");
						offset = 0;
						currentBitmap = pageController.getCurrentBitmap();
						listener.onNextPage();
					}
					if (pageController.getPageElement().getDrawType() == DrawMode.DrawType.DRAW_COUNT_DOWN_TYPE
							&& offset > 0) {
						Logger.verbose(log, "setAutoPageTurningMode----22222222----->");
						stopAutoTurnPage();
					}
					if (offset > viewHeight - 40 && autoMode == AutoMode.AUTO_MODE_COVER && !autoTouching
							&& (pageController.isLoginPage() || pageController.isPayPage()
							|| pageController.isLockedPage() || pageController.isRechargePage())) {
						Logger.verbose(log, "setAutoPageTurningMode----3333333333----->");
						stopAutoTurnPage();
					}
					// Modes other than cover redraw only the top 10 px strip each tick, unless a
					// load is in progress.
					if (autoMode != AutoMode.AUTO_MODE_COVER && !loading) {
						// 只刷新顶部区域
						postInvalidate(0, 0, viewWidth, 10);
						return;
					}
					postInvalidate();
				}
			};
		}

		if (autoScrollHelper == null) {
			autoScrollHelper = new AutoScrollHelper(context, this);
		}
	}

	/**
	 * Only stops the helper; nothing here starts it again.
	 */
	public void restartAutoScroll() {
		autoScrollHelper.stopAutoScroll();
	}

	/**
	 * Restores the screen-off timeout and the saved turning mode with its layer type, and builds a
	 * new animation. Cover mode also cancels the pending next turn or resets a special page. When
	 * the restored mode is scroll, the reload is posted 200 ms later.
	 */
	public void stopAutoTurnPage() {
		Logger.verbose(log, "stopAutoTurnPage--------->");
		autoTurning = false;
		autoModeSet = false;

		if (scrollModeRunnable == null) {
			scrollModeRunnable = new Runnable() {
				@Override
				public void run() {
					pageController.reload((Activity) context, true, false, false, PageTurnMode.MODE_SCROLL, false);
					pageController.redraw();
				}
			};
		}
		ReadSettings.getInstance().onAutoTurnStopped();

		// 还原锁屏时间
		DensityUtil.putSystemInt(context.getContentResolver(), "screen_off_timeout",
				ReadSettings.getInstance().getScreenOffTimeout());
		if (AutoMode.AUTO_MODE_COVER == autoMode) {
			if (!pageController.isLoginPage() && !pageController.isPayPage()
					&& !pageController.isLockedPage() && !pageController.isRechargePage()) {
				Logger.debug(log, "stopAutoTurnPage---------11111111111-------");
				nextBitmap = pageController.getNextBitmap();
				listener.onTurnCancel(ReadViewEventListener.TurnCancelType.CANCEL_TURN_NEXT);
				currentBitmap = pageController.getCurrentBitmap();
			} else {
				Logger.debug(log, "stopAutoTurnPage---------22222222222-------");
				pageController.renderPage();
				pageController.resetPageState();
				postInvalidate();
			}
		}

		// The saved mode comes from ReadSettings, not from savedMode.
		mPageTurningMode = PageTurnMode.fromIndex(ReadSettings.getInstance().getSavedPageTurningMode());

		ReadSettings.getInstance().setPageTurningMode(mPageTurningMode.ordinal());
		if (mPageTurningMode != PageTurnMode.MODE_3D) {
			DensityUtil.setLayerType(this, View.LAYER_TYPE_HARDWARE);
		} else if (!DensityUtil.isForceHardwareLayer()) {
			DensityUtil.setLayerType(this, View.LAYER_TYPE_SOFTWARE);
		} else {
			DensityUtil.setLayerType(this, View.LAYER_TYPE_HARDWARE);
		}

		pageAnimation = createAnimation(mPageTurningMode);
		pageAnimation.setRenderState(this);

		if (autoMode == AutoMode.AUTO_MODE_3D) {
			direction = DIRECTION_NONE;
		}

		resetTouchPoint();
		if (autoScrollHelper != null) {
			autoScrollHelper.stopAutoScroll();
		}

		if (mPageTurningMode == PageTurnMode.MODE_SCROLL) {
			removeCallbacks(scrollModeRunnable);
			postDelayed(scrollModeRunnable, 200);
		}

		onTurnStart();
		offset = 0;
		postInvalidate();
	}

	@Override
	public void setPageLines(ArrayList<TextLayout.PageLine> pageLines) {
		if (pageLines == null || pageLines.isEmpty()) {
			return;
		}
		this.pageLines = pageLines;
		int size = pageLines.size();
		setCopyStartPoint(pageLines.get(0).left, pageLines.get(0).top);
		setCopyEndPoint(pageLines.get(size - 1).right, pageLines.get(size - 1).bottom);
		String fileExtension = pageController.getBook().getFileType();
		if (!"txt".equals(fileExtension) && !"umd".equals(fileExtension) && !"epub".equals(fileExtension)) {
			Logger.verbose(log, "showCopyPopWindow--->startY,endY: " + copyStartPoint.y + ", " + copyEndPoint.y);
			textSelectMenu.updateArrowPosition(copyStartPoint, copyEndPoint);
		} else {
			textSelectMenu.updateArrowPosition(copyStartPoint, copyEndPoint);
		}
		postInvalidate();
	}

	/**
	 * Negative coordinates are ignored and the previous point is kept.
	 */
	public void setCopyStartPoint(float x, float y) {
		if (x >= 0 && y >= 0) {
			if (copyStartPoint == null) {
				copyStartPoint = new PointF(x, y);
			} else {
				copyStartPoint.set(x, y);
			}
		}
	}

	public void setCopyEndPoint(float x, float y) {
		if (x >= 0 && y >= 0) {
			if (copyEndPoint == null) {
				copyEndPoint = new PointF(x, y);
			} else {
				copyEndPoint.set(x, y);
			}
		}
	}

	/**
	 * Ignored on login, pay, locked and recharge pages and while loading. DOWN pauses voice and
	 * remembers whether it was playing. On UP, a tap opens the voice menu (resetReader), seeking
	 * with -1 first if voice was playing. A drag while playing seeks to the highlighted line.
	 */
	private void handleVoiceReadTouch(MotionEvent event) {
		Logger.verbose(log, "onVoiceReadTouchEvent-------------->>>>>>00000");
		if (pageController.isLoginPage() || pageController.isPayPage()
				|| pageController.isLockedPage() || pageController.isRechargePage() || loading) {
			return;
		}

		Logger.verbose(log, "onVoiceReadTouchEvent-------------->>>>>>1111111-->action: " + event.getAction());

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Logger.verbose(log, "onVoiceReadTouchEvent-------------->>>>>>1221121212121221");
				autoTouching = true;
				autoMoved = false;
				autoTouchStartX = event.getX();
				// The playing state is captured at DOWN, and UP acts on it.
				voicePlaying = listener.isVolumeTurnPage();
				listener.closeSettings();
				if (event.getY() < 10) {
					autoTouchStartY = 10;
				} else if (event.getY() > viewHeight - 10) {
					autoTouchStartY = viewHeight - 10;
				} else {
					autoTouchStartY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				autoTouching = false;
				Logger.verbose(log, "11111------onVoiceReadTouchEvent----->isVoiceOpen,isMovedOnScreen,isVoicePlaying: "
						+ voiceOpen + ", " + autoMoved + ", " + voicePlaying);
				if (voiceOpen) {
					Logger.verbose(log, "onVoiceReadTouchEvent-------------->>>>>>22222");
					if (!autoMoved) {
						Logger.verbose(log, "onVoiceReadTouchEvent-------------->>>>>>33333");
						if (voicePlaying) {
							listener.setBackgroundColor2(-1, 0);
						}
						listener.resetReader(menuController);
					} else if (voicePlaying) {
						Logger.verbose(log, "onVoiceReadTouchEvent-------------->>>>>>444444");
						listener.setBackgroundColor2(0, pageController.getSelectedLineIndex(selectedLineAreas));
					}
				}
				Logger.verbose(log, "onVoiceReadTouchEvent-------------->>>>>>555555");
				moved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				autoTouching = true;
				autoTouchMoveX = event.getX();
				if (event.getY() < 10) {
					autoTouchMoveY = 10;
				} else if (event.getY() > viewHeight - 10) {
					autoTouchMoveY = viewHeight - 10;
				} else {
					autoTouchMoveY = event.getY();
				}
				// 是否有移动（防止手指轻微接触屏幕时认为是移动）
				if (Math.abs(autoTouchStartY - autoTouchMoveY) > touchSlop
						|| Math.abs(autoTouchStartX - autoTouchMoveX) > touchSlop) {
					autoMoved = true;
					if (voicePlaying) {
						// The finger's y is stored as offset and used to pick lines at the
						// horizontal center of the view.
						offset = autoTouchMoveY;
						selectedLineAreas = pageController.getLineAreas(viewWidth / 2, (int) offset);
					}
				}
				postInvalidate();
				break;
			default:
				break;
		}
	}

	public PointF getStartArrowPointF() {
		return this.startArrowPoint;
	}

	public PointF getEndArrowPointF() {
		return this.endArrowPoint;
	}

	/**
	 * Fills each selected line with selectionPaint, which updateSelectionPaint creates. The first
	 * line gets a circle above its top-left corner and a vertical bar, and the last line gets a
	 * circle below its bottom-right corner. With a radius of 10 and a first line at left 100, top
	 * 200, the start arrow point is (90, 180).
	 */
	private void drawSelectionHandles(Canvas canvas) {
		if (pageLines == null || pageLines.isEmpty()) {
			return;
		}
		if (null == handlePaint) {
			handlePaint = new Paint();
			handlePaint.setColor(0xFFFF7200);
			handlePaint.setStrokeWidth(DensityUtil.dpToPx(1.0f));
		}
		int size = pageLines.size();
		for (int i = 0; i < size; i++) {
			TextLayout.PageLine pageLine = pageLines.get(i);
			canvas.drawRect(pageLine.left, pageLine.top, pageLine.right, pageLine.bottom, selectionPaint);

			if (0 == i) {
				// 绘制 选择文本时 左边的文本手柄
				canvas.drawCircle(pageLine.left, pageLine.top - handleRadius, handleRadius, handlePaint);
				canvas.drawLine(pageLine.left, pageLine.top, pageLine.left, pageLine.bottom, handlePaint);
				if (startArrowPoint == null) {
					startArrowPoint = new PointF();
				}
				startArrowPoint.set(pageLine.left - handleRadius, pageLine.top - handleRadius - handleRadius);
			}
			if (size - 1 == i) {
				// 绘制 选择文本时 右边的文本手柄
				canvas.drawCircle(pageLine.right, pageLine.bottom + handleRadius, handleRadius, handlePaint);
				canvas.drawLine(pageLine.right, pageLine.top, pageLine.right, pageLine.bottom, handlePaint);
				if (endArrowPoint == null) {
					endArrowPoint = new PointF();
				}
				endArrowPoint.set(pageLine.right - handleRadius, pageLine.bottom);
			}
		}
	}

	/**
	 * Draws nothing on login, pay, locked or recharge pages, while loading, or when no lines are
	 * highlighted.
	 */
	private void drawSelectedLineArea(Canvas canvas) {
		if (pageController.isLoginPage() || pageController.isPayPage()
				|| pageController.isLockedPage() || pageController.isRechargePage() || loading) {
			return;
		}

		if (selectedLineAreas == null || selectedLineAreas.isEmpty()) {
			return;
		}
		for (int i = 0; i < this.selectedLineAreas.size(); i++) {
			TextLayout.LayoutHelperArea temp = this.selectedLineAreas.get(i);
			canvas.drawRect(temp.left, temp.top, temp.right, temp.bottom, selectionPaint);
		}
	}

	/**
	 * Copy mode takes precedence over voice reading. For voice reading the shadow drawer is
	 * created once and attached again, and the tint depends on night mode.
	 */
	private void updateSelectionPaint() {
		if (selectionPaint == null) {
			selectionPaint = new Paint();
		}
		if (copyMode) {
			selectionPaint.setColor(0x552E4F51);
		} else if (voiceOpen) {
			if (null == shadowDrawer) {
				shadowDrawer = new ShadowDrawer();
			}
			shadowDrawer.attach(this);
			if (ReadSettings.getInstance().isNightMode()) {
				selectionPaint.setColor(0x26FFFFFF);
			} else {
				selectionPaint.setColor(0x26000000);
			}
		}
	}

	@Override
	public void setSelectedLineArea(List<TextLayout.LayoutHelperArea> lst) {
		selectedLineAreas = lst;
		postInvalidate();
	}

	@Override
	public boolean isVoiceOpen() {
		return voiceOpen;
	}

	/**
	 * Saves the current mode in both savedMode and ReadSettings, then switches to no-effect mode
	 * and rebinds the animation. The controller is reloaded only when leaving scroll mode.
	 */
	@Override
	public void openVoiceRead() {
		Logger.verbose(log, "--------openVoiceRead---------1111111111111");
		voiceOpen = true;
		updateSelectionPaint();
		savedMode = mPageTurningMode;
		ReadSettings.getInstance().setSavedPageTurningMode(mPageTurningMode.ordinal());
		if (mPageTurningMode != PageTurnMode.MODE_NO_EFFECT) {
			ReadSettings.getInstance().setPageTurningMode(PageTurnMode.MODE_NO_EFFECT.ordinal());
			setPageTurningMode(PageTurnMode.MODE_NO_EFFECT);
			pageAnimation.setRenderState(this);
			if (PageTurnMode.MODE_SCROLL == savedMode) {
				pageController.reload((Activity) context, true, false, false, PageTurnMode.MODE_NO_EFFECT, false);
			}
		}
	}

	@Override
	public void closeVoiceRead() {
		voiceOpen = false;
		selectedLineAreas = null;
		mPageTurningMode = PageTurnMode.fromIndex(ReadSettings.getInstance().getSavedPageTurningMode());
		ReadSettings.getInstance().setPageTurningMode(mPageTurningMode.ordinal());
		if (scrollModeRunnable == null) {
			scrollModeRunnable = new Runnable() {
				@Override
				public void run() {
					pageController.reload((Activity) context, true, false, false, mPageTurningMode, false);
					pageController.redraw();
				}
			};
		}
		setPageTurningMode(mPageTurningMode);
		pageAnimation = createAnimation(mPageTurningMode);
		pageAnimation.setRenderState(this);
		removeCallbacks(scrollModeRunnable);
		if (PageTurnMode.MODE_SCROLL == mPageTurningMode) {
			postDelayed(scrollModeRunnable, 500);
		}
		onTurnStart();
		resetPage();
	}

	@Override
	public void release() {
		removeCallbacks(longPressRunnable);
		removeCallbacks(syncNextBitmapRunnable);
		removeCallbacks(scrollModeRunnable);
		removeCallbacks(autoScrollRunnable);
		flingRunnable.stop();
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	@Override
	public int getBookEdgeWidth() {
		return 0;
	}

	@Override
	public Bitmap getPageBackBitmap() {
		return null;
	}

	@Override
	public void setComputeScroll(boolean computeScroll) {
	}

	/**
	 * Steps the shared scroller one animation frame at a time after a release, scrollBy or fling.
	 * finish reports the outcome to the listener and controller.
	 */
	public class FlingRunnable implements Runnable {
		private int lastScrollX;
		private int lastScrollY;

		/**
		 * Removes only the pending step; the scroller itself keeps its state.
		 */
		public void stop() {
			flinging = false;
			removeCallbacks(this);
		}

		/**
		 * Cancels any pending step and posts a new one.
		 */
		public void start() {
			stop();
			post(this);
		}

		public void scrollBy(int dx) {
			scrollBy(dx, 380);
		}

		/**
		 * Scrolls x by -dx over a time proportional to the fraction of the view width covered, but
		 * never under 200 ms. With a width of 1080 and duration 380, dx 540 gives 190 and becomes
		 * 200, while dx 1080 gives 380. viewWidth must be nonzero. dx 0 does nothing.
		 */
		public void scrollBy(int dx, int duration) {
			if (dx == 0) {
				return;
			}
			stop();
			lastScrollX = 0;
			scroller.startScroll(0, 0, -dx, 0,
					Math.max(200, duration * Math.abs(dx) / viewWidth));
			scroller.computeScrollOffset();
			post(this);
		}

		/**
		 * Magnitudes up to 500 start no fling, but a step is still posted. Faster flings are
		 * capped at 8 view heights, 15360 for a height of 1920, and start from lastY with no
		 * bounds.
		 */
		public void fling(int velocityY) {
			Logger.verbose(log, "FlingRunnable--setYVelocity--->11111: " + velocityY);
			stop();
			lastScrollY = 0;
			if (Math.abs(velocityY) > 500) {
				if (Math.abs(velocityY) > viewHeight * 8) {
					if (velocityY < 0) {
						velocityY = -(viewHeight * 8);
					} else {
						velocityY = viewHeight * 8;
					}
				}

				Logger.verbose(log, "FlingRunnable--setYVelocity--->22222: " + velocityY + ", " + lastY);
				scroller.fling(0, (int) lastY,
						0, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE,
						Integer.MIN_VALUE, Integer.MAX_VALUE);
			}
			post(this);
		}

		/**
		 * Always force-finishes the scroller and notifies the controller. Unless a load is in
		 * progress, it also cancels a reversed swipe, renders the page in non-scroll modes other
		 * than cover auto, and ends 3D auto turning on special pages.
		 */
		public void finish() {
			scroller.forceFinished(true);
			if (!loading) {
				flinging = true;
				if (swipeDirection == 1) {
					listener.onTurnCancel(ReadViewEventListener.TurnCancelType.CANCEL_TURN_PRE);
				} else if (swipeDirection == 2) {
					listener.onTurnCancel(ReadViewEventListener.TurnCancelType.CANCEL_TURN_NEXT);
				}

				swipeDirection = -1;

				if (mPageTurningMode != PageTurnMode.MODE_SCROLL
						&& (!autoTurning || AutoMode.AUTO_MODE_COVER != autoMode)) {
					Logger.debug(log, "FlingRunnable---renderPage---->111111");
					pageController.renderPage();
					currentBitmap = pageController.getCurrentBitmap();
				}

				if (autoTurning && autoMode == AutoMode.AUTO_MODE_3D
						&& (pageController.isLoginPage() || pageController.isPayPage()
						|| pageController.isLockedPage() || pageController.isRechargePage())) {
					Logger.debug(log, "FlingRunnable---renderPage---->2222222");
					pageController.resetPageState();
					stopAutoTurnPage();
				}
			}
			notifyScrollFinished();
		}

		/**
		 * Smooth and cover modes move moveX by the scroller's x steps. 3D mode only keeps posting
		 * until the scroller ends, while computeScroll reads the position. Each next step runs on
		 * the next animation frame, when the scroller's clock has moved on. Scroll mode turns y
		 * steps into dy and preloads as a drag would. Any other mode does nothing and is not
		 * posted again.
		 */
		@Override
		public void run() {
			if (mPageTurningMode != PageTurnMode.MODE_SMOOTH && mPageTurningMode != PageTurnMode.MODE_COVER) {
				if (mPageTurningMode == PageTurnMode.MODE_3D) {
					if (scroller.computeScrollOffset()) {
						postOnAnimation(this);
					} else {
						finish();
					}
				} else if (mPageTurningMode == PageTurnMode.MODE_SCROLL) {
					if (!scroller.computeScrollOffset()) {
						turnPending = false;
						finish();
						return;
					}

					int currY = scroller.getCurrY();
					// The first frame after a fling (lastScrollY 0) and any frame under a scroll
					// lock give a step of 0. For example, currY 800 then 760 gives a step of -40,
					// which is toward the next page.
					int step = lastScrollY != 0 && !pageController.isScrollLocked() ? currY - lastScrollY : 0;
					lastScrollY = currY;
					dy = step;

					// 单次滚动不超过一页内容高度
					if (dy > contentHeight) {
						// With contentHeight 1600, a step of 2000 becomes 1599 and -2000 becomes
						// -1599.
						dy = contentHeight - 1;
					} else if (dy < -contentHeight) {
						dy = -(contentHeight - 1);
					}

					if (dy < 0) {
						direction = DIRECTION_NEXT;
					} else if (dy == 0) {
						direction = DIRECTION_NONE;
					} else {
						direction = DIRECTION_PREV;
					}

					preloadPage(distance, dy);
					distance = distance + dy;
					postInvalidate();
					postOnAnimation(this);
				}
			} else {
				int currX = scroller.getCurrX();
				// The scroller moves x by -dx, so each frame adds dx's share to moveX. A
				// scrollBy(300) ends with moveX 300 px larger.
				int moveStep = lastScrollX - currX;
				if (moveStep != 0) {
					moveX = moveStep + moveX;
					postInvalidate();
				}

				Logger.debug(log, "FlingRunnable---MODE_SMOOTH，MODE_COVER---->currX,lastScrollX,moveX--->" + currX
						+ ", " + lastScrollX + ", " + moveStep + ", " + moveX);
				if (scroller.computeScrollOffset()) {
					lastScrollX = currX;
					postOnAnimation(this);
				} else {
					finish();
				}
			}
		}
	}

	/**
	 * Runs 700 ms after DOWN. It acts only when the finger has not moved and no long press is
	 * already active. Scroll mode just shows a toast. Other modes enter copy mode and select a 5
	 * px span at the down point. Exceptions are printed, not thrown.
	 */
	class LongPressRunnable implements Runnable {
		@Override
		public void run() {
			try {
				if ((direction == DIRECTION_NONE || direction == DIRECTION_PREV || direction == DIRECTION_NEXT)
						&& !moved) {
					if (mPageTurningMode == PageTurnMode.MODE_SCROLL) {
						listener.showToast("暂不支持长按操作");
					} else {
						direction = DIRECTION_LONG_PRESS;
						if (listener != null) {
							copyMode = true;
							updateSelectionPaint();
							listener.onSelectionMove(downX, downY, downX + 5f, downY);
							// The point is created only once, at the first long press. Later
							// selection drags move it.
							if (longPressPoint == null) {
								longPressPoint = new Point((int) downX, (int) downY);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
