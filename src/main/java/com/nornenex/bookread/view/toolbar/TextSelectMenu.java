/*
 * Shows a full-screen dialog over the reading page where the user drags the two selection handles,
 * with a magnifier shown during a drag and a three-button tool bar shown above or below the
 * selection afterwards. bindSelectionView must run before any touch or arrow update, because both
 * read the PageRenderState and the sizes it stores. setSelectionRect seeds the selection ends; the
 * dialog's touch handler rewrites them after each drag, and the buttons pass them to the
 * ReadViewEventListener. updateArrowPosition sets arrowTop and arrowUp, which showSelectMenu and
 * each finished drag use to place the tool bar.
 */
package com.nornenex.bookread.view.toolbar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.view.PageRenderState;
import com.nornenex.bookread.view.ReadView;
import com.nornenex.bookread.view.ReadViewEventListener;
import com.nornenex.account.Logger;

public class TextSelectMenu {

  /**
   * Log config passed to the Logger.debug calls below, tagged with this class's simple name.
   */
  protected static final Logger.LogConfig LOG = new Logger.LogConfig() {
    @Override
    public String tag() {
      return TextSelectMenu.class.getSimpleName();
    }
    @Override
    public int logLevel() {
      return 0;
    }
  };

  private PageRenderState selectionView;
  /**
   * Selection ends in view coordinates: start is (left, top) and end is (right, bottom), not the
   * corners of a box.
   */
  private float selectionLeft = 0, selectionTop = 0, selectionRight = 0, selectionBottom = 0;
  /**
   * Last touch in raw screen coordinates shifted into view coordinates; shared by the MOVE and UP
   * branches of the touch handler.
   */
  private PointF TouchPoint;
  private int viewHeight;
  private int viewBottom;
  /**
   * Minimum half-size of each handle's hit area; the text size is used instead when it is larger.
   */
  private int menuOffset;

  private float density;
  private int viewWidth;
  private int pageWidth;
  private int toolBarWidth;
  private int toolBarHeight;

  /**
   * Placement passed to the tool bar by animateToolBar; set only by updateArrowPosition.
   */
  private int arrowTop;
  private boolean arrowUp = true;

  private MagnifierView popupView;

  private TextSelectorDialog selectorDialog;

  private Context context;

  private RelativeLayout rootLayout;

  private ToolBarView hideToolBarView;

  private ReadView readView;

  private ReadViewEventListener textPage;


  public TextSelectMenu(Context context, ReadView readView, ReadViewEventListener textPage) {
    this.context = context;
    this.readView = readView;
    this.textPage = textPage;
    setupViews();
  }

  private void setupViews() {
    TouchPoint = new PointF();
    density = DensityUtil.getDensity(context);

    // Sizes are density-scaled, so at density 2 the bar is 536 by 96 px.
    toolBarWidth = Math.round(268 * density);
    toolBarHeight = Math.round(48 * density);
    selectorDialog = new TextSelectorDialog(context);


    rootLayout = new RelativeLayout(context);
    selectorDialog.setContentView(rootLayout);

    hideToolBarView = new ToolBarView(context);
    hideToolBarView.setBackgroundColor(0x00000000);
    hideToolBarView.setVisibility(View.GONE);
    hideToolBarView.setUpArrow(R.drawable.reading_shared_arrow_top);
    hideToolBarView.setDownArrow(R.drawable.reading_shared_arrow_bottom);
    // The arrow view fills the dialog so it can place its centered bar at any height given by
    // arrowTop.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    rootLayout.addView(hideToolBarView, params);

    LinearLayout toolBarLayout = new LinearLayout(context);
    toolBarLayout.setBackgroundResource(R.drawable.reading_shared_black_background);
    toolBarLayout.setGravity(Gravity.CENTER_VERTICAL);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(toolBarWidth, toolBarHeight);
    hideToolBarView.setCenterView(toolBarLayout, layoutParams);

    // The bar's items are the listener's: 0 copies, 1 shares, 2 looks the words up.
    addButton(toolBarLayout, "复制", 0);
    addButton(toolBarLayout, "分享", 1);
    addButton(toolBarLayout, "百科", 2);

    popupView = new MagnifierView(context);
    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    rootLayout.addView(popupView, params);

    // At density 2 this is 48 + 60 = 108 px.
    menuOffset = Math.round(24 * density) + 60;

    selectorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the release of Back dismisses, so the press is not left to reach another window;
        // other keys return false and keep default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == event.getAction()) {
          dismissDialog();
          return true;
        }
        return false;
      }
    });
  }

  /**
   * Each button takes an equal share of the bar's width through layout weight 1.
   */
  private void addButton(LinearLayout toolBarLayout, String text, final int item) {
    TextView textView = new TextView(context);
    textView.setText(text);
    textView.setTextColor(0xffffffff);
    textView.setTextSize(16);
    textView.setGravity(Gravity.CENTER);
    textView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (selectionView != null) {
          textPage.onCopyModeClicked(item, selectionLeft, selectionTop, selectionRight, selectionBottom);
        }
        selectionView.exitCopyMode();

      }

    });
    toolBarLayout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
  }


  /**
   * Must be called before the dialog receives touches or updateArrowPosition runs, since both
   * dereference selectionView. viewBottom adds the notification bar height to the view height,
   * which the touch handler subtracts again.
   */
  public void bindSelectionView(PageRenderState selectionView) {
    this.selectionView = selectionView;
    this.viewHeight = selectionView.getViewHeight();
    this.viewWidth = selectionView.getViewWidth();
    this.pageWidth = viewWidth;
    this.viewBottom = viewHeight + selectionView.getNotifactionBarHeight();
  }

  public void setSelectionRect(float selectionLeft, float selectionTop, float selectionRight, float selectionBottom) {
    this.selectionLeft = selectionLeft;
    this.selectionTop = selectionTop;
    this.selectionRight = selectionRight;
    this.selectionBottom = selectionBottom;
  }

  public void initViews() {
    if (selectorDialog != null && !selectorDialog.isShowing()) {
      selectorDialog.show();
    }
  }

  /**
   * Shows the dialog if needed, then hides the magnifier and shows the tool bar at the last
   * computed arrowTop; exceptions are printed, not thrown.
   */
  public void showSelectMenu() {
    try {
      initViews();
      animateToolBar();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void dismissDialog() {
    try {
      if (selectorDialog != null && selectorDialog.isShowing()) {
        selectorDialog.dismiss();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Called on each touch down so the bar does not cover the text while a handle is dragged.
   */
  public void hideToolBar() {
    hideToolBarView.setVisibility(View.GONE);
  }

  private void animateToolBar() {
    popupView.setVisibility(View.GONE);
    hideToolBarView.configure(arrowTop, arrowUp, 400);
    hideToolBarView.setVisibility(View.VISIBLE);
  }

  class TextSelectorDialog extends FullScreenDialog {
    /**
     * Which handle the current gesture grabbed; set on DOWN and cleared on UP only when a handle
     * or drag was active.
     */
    private boolean startTouched = false;
    private boolean endTouched = false;
    private boolean dragging = false;

    public TextSelectorDialog(Context context) {
      super(context, true, true);
      dragging = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Every touch goes through handleTouch; its return value is ignored and the dialog's own
      // handling still runs.
      handleTouch(event, true);
      return super.onTouchEvent(event);
    }

    public boolean handleTouch(MotionEvent event, boolean isdrag) {
      Logger.debug(LOG, "TextSelectorDialog----------->onTouchEvent--------->");
      // Dialog-local position, used for the hit test and the magnifier; TouchPoint holds the
      // adjusted raw position sent to the listener.
      final Point point = new Point((int) event.getX(), (int) event.getY());
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          try {
            // viewBottom - viewHeight is the notification bar height, so raw y becomes view y, as
            // on MOVE. For example, rawY 500 with a 72 px bar gives 428. ReadViewActions takes
            // the special top padding off and the page model adds it back.
            TouchPoint.set(event.getRawX(), event.getRawY() + viewHeight - viewBottom);
            float offset = Math.max(ReaderSettings.getInstance().getTextSize(), menuOffset);
            // Each handle area is a square of side 2 × offset centred on the arrow point the
            // ReadView reports.
            RectF leftArrow = new RectF(readView.getStartArrowPointF().x - offset, readView.getStartArrowPointF().y - offset, readView.getStartArrowPointF().x + offset, readView.getStartArrowPointF().y + offset);
            RectF rightArrow = new RectF(readView.getEndArrowPointF().x - offset, readView.getEndArrowPointF().y - offset, readView.getEndArrowPointF().x + offset, readView.getEndArrowPointF().y + offset);
            // Split overlapping handle areas so each handle keeps its own side
            if (RectF.intersects(leftArrow, rightArrow)) {
              RectF rect = new RectF(leftArrow);
              rect.intersect(rightArrow);
              // For areas (0,0,100,100) and (50,50,150,150) the overlap centre is (75,75), so the
              // start keeps (0,0,75,75) and the end keeps (75,75,150,150).
              leftArrow = new RectF(Math.min(leftArrow.left, rect.centerX()), Math.min(leftArrow.top, rect.centerY()), Math.max(leftArrow.left, rect.centerX()), Math.max(leftArrow.top, rect.centerY()));
              rightArrow = new RectF(Math.min(rightArrow.right, rect.centerX()), Math.min(rightArrow.bottom, rect.centerY()), Math.max(rightArrow.right, rect.centerX()), Math.max(rightArrow.bottom, rect.centerY()));
            }
            if (leftArrow.contains(point.x, point.y)) {
              startTouched = true;
            }
            if (rightArrow.contains(point.x, point.y)) {
              endTouched = true;
            }
            hideToolBar();
          } catch (Throwable t) {
            t.printStackTrace();
            dismissDialog();
          }
          break;
        case MotionEvent.ACTION_MOVE:
          TouchPoint.set(event.getRawX(), event.getRawY() + viewHeight - viewBottom);
          // If both flags were set the start handle wins. Dragging the start sends the new start
          // with the fixed end; dragging the end sends the fixed start with the new end.
          if (startTouched) {
            textPage.onSelectionMove(TouchPoint.x, TouchPoint.y, selectionRight, selectionBottom);
            dragging = true;
            showAt(point);
            return true;
          } else if (endTouched) {
            textPage.onSelectionMove(selectionLeft, selectionTop, TouchPoint.x, TouchPoint.y);
            dragging = true;
            showAt(point);
            return true;
          }
          break;
        case MotionEvent.ACTION_UP:
          // A drag commits the new end into the stored selection; a tap with no handle leaves copy
          // mode.
          if ((startTouched || endTouched || dragging)) {
            // When a handle is dragged past the other one, the two ends swap
            if (startTouched) {
              // Example: start dragged to y 600 while the end sits at y 500, so the old end
              // becomes the start and the touch becomes the new end.
              if (TouchPoint.y > selectionBottom) {
                selectionLeft = selectionRight;
                selectionTop = selectionBottom;
                selectionRight = TouchPoint.x;
                selectionBottom = TouchPoint.y;
              } else {
                selectionLeft = TouchPoint.x;
                selectionTop = TouchPoint.y;
              }
            } else if (endTouched) {
              if (TouchPoint.y > selectionTop) {
                selectionRight = TouchPoint.x;
                selectionBottom = TouchPoint.y;
              } else {
                selectionRight = selectionLeft;
                selectionBottom = selectionTop;
                selectionLeft = TouchPoint.x;
                selectionTop = TouchPoint.y;
              }
            }
            dragging = false;
            startTouched = false;
            endTouched = false;
            animateToolBar();
          } else {
            if (selectionView != null) {
              selectionView.exitCopyMode();
            }
          }

          break;
        default:
          break;
      }
      return true;
    }
  }

  /**
   * top and bottom are the selection's upper and lower points; the result only takes effect at the
   * next animateToolBar.
   */
  public void updateArrowPosition(final PointF top, final PointF bottom) {
    // Position is recomputed only while the selection view is in copy mode. Otherwise arrowTop
    // and arrowUp keep their last values.
    if (!selectionView.isCopyMode()) {
      return;
    }
    Logger.debug(LOG, "showArrowCursor----------->special padding: " + ReadSettings.getInstance().getSpecialPaddingTop());
    int left = (pageWidth - toolBarWidth) / 2;
    // Place the tool bar above the selection, or below it when there is no room
    arrowTop = Math.round(top.y - toolBarHeight * 2 - ReadSettings.getInstance().getSpecialPaddingTop());
    if (arrowTop < 0) {
      // Below the selection, one fifth of a bar height past it: bottom.y 140 gives round(140 +
      // 115.2) = 255.
      arrowTop = Math.round(bottom.y + toolBarHeight * 6.0f / 5);
      arrowUp = false;
    } else {
      arrowUp = true;
    }

    // If neither side fits, the bar is centered: viewHeight 1800 and bar 96 gives 900 − 38 = 862,
    // using integer division.
    if (arrowTop + toolBarHeight > viewHeight) {
      arrowTop = viewHeight / 2 - toolBarHeight * 2 / 5;
      arrowUp = true;
    }
  }

  /**
   * The first call makes the magnifier visible; later calls during the same drag only redraw it at
   * the new point.
   */
  public void showAt(Point point) {
    popupView.setSourceView(readView);
    popupView.setPoint(point);
    if (popupView.getVisibility() != View.VISIBLE) {
      popupView.setVisibility(View.VISIBLE);
    } else {
      popupView.invalidate();
    }
  }

}
