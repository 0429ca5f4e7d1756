/*
 * Resizes the activity's content view when the visible window area shrinks, as when a soft
 * keyboard opens. The constructor adds a global layout listener to the first child of
 * android.R.id.content. That listener does nothing until setLoadEnd's 200 ms delay clears
 * firstInto, and after that it handles at most one layout pass per 200 ms. Each handled pass
 * measures the visible frame and rewrites the child's layout-params height, asking for a new
 * layout only when the measured height changed.
 */
package com.nornenex.javascript;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

import com.nornenex.account.NetworkUtil;
import com.nornenex.account.Logger;

import java.util.Calendar;

public class AndroidBug5497Workaround
{
  private static final Logger.LogConfig logConfig = new Logger.LogConfig() {
    public String tag() {
      return AndroidBug5497Workaround.class.getSimpleName();
    }

    public int logLevel() {
      return 0;
    }
  };

  private long lastLoadTime;

  private View mChildOfContent;

  private FrameLayout.LayoutParams frameLayoutParams;

  Activity activity;

  /**
   * Holds the last usable height acted on; it starts at 0, so the first measured pass always
   * applies a height.
   */
  private int usableHeightPrevious;

  private int screenHeight;

  boolean firstInto = true;

  public AndroidBug5497Workaround(Activity main, int statusBarHeight)
  {
    this.statusBarHeight = statusBarHeight;
    this.activity = main;
    this.screenHeight = NetworkUtil.getScreenHeight();

    FrameLayout content = (FrameLayout)main.findViewById(android.R.id.content);
    mChildOfContent = content.getChildAt(0);
    mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      public void onGlobalLayout()
      {
        if (!AndroidBug5497Workaround.this.firstInto) {
          long time = Calendar.getInstance().getTimeInMillis();

          // Drops any event that arrives 200 ms or less after the last handled one.
          if (time - AndroidBug5497Workaround.this.lastLoadTime <= 200L)
            return;
          AndroidBug5497Workaround.this.lastLoadTime = time;

          Logger.d(AndroidBug5497Workaround.logConfig, "OnGlobalLayoutListener");
          AndroidBug5497Workaround.this.possiblyResizeChildOfContent();
        }
      }
    });
    frameLayoutParams = ((FrameLayout.LayoutParams)mChildOfContent.getLayoutParams());
  }

  private void possiblyResizeChildOfContent() {
    int usableHeightNow = computeUsableHeight();
    if (usableHeightNow != usableHeightPrevious) {
      int usableHeightSansKeyboard = screenHeight;
      int heightDifference = usableHeightSansKeyboard - usableHeightNow;
      // Losing more than a quarter of the screen counts as an overlay. For example, a screen of
      // 1920 and a usable height of 1000 give a difference of 920, which is over 480, so the
      // height becomes 1000. A usable height of 1800 gives 120, so the full 1920 is restored.
      if (heightDifference > usableHeightSansKeyboard / 4)
      {
        frameLayoutParams.height = (usableHeightSansKeyboard - heightDifference);
      }
      else {
        frameLayoutParams.height = usableHeightSansKeyboard;
      }
      mChildOfContent.requestLayout();
      usableHeightPrevious = usableHeightNow;
    }
  }

  private int computeUsableHeight()
  {
    Rect r = new Rect();
    mChildOfContent.getWindowVisibleDisplayFrame(r);

    Rect r1 = new Rect();
    Window window = this.activity.getWindow();
    View decorView = window.getDecorView();
    decorView.getWindowVisibleDisplayFrame(r1);

    Logger.d(logConfig, "computeUsableHeight:" + this.mChildOfContent.getHeight() + "; r.bottom:" + r.bottom + "statusBarHeight:" + statusBarHeight + ";headHeight:" + headHeight + ";screenHeihgt:" + NetworkUtil.getScreenHeight() + ";webviewheight:" + this.webviewHeight + "; 可见区域:" + r1.bottom);

    // With a status bar height it uses the bottom edge alone; otherwise it uses the frame's
    // height, bottom minus top.
    return statusBarHeight > 0 ? r.bottom : r.bottom - r.top;
  }

  private boolean isSoftShowing()
  {
    int screenHeihgt = NetworkUtil.getScreenHeight();
    Rect r2 = new Rect();
    Window window2 = this.activity.getWindow();
    View decorView2 = window2.getDecorView();
    decorView2.getWindowVisibleDisplayFrame(r2);

    Logger.d(logConfig, "isSoftShowing:" + (screenHeihgt - r2.bottom != 0) + ";screenHeihgt:" + screenHeihgt + ";rect.bottom:" + r2.bottom);
    return screenHeihgt - r2.bottom != 0;
  }

  int statusBarHeight;

  boolean loadEnd;

  int headHeight;

  int webviewHeight;

  public void setLoadEnd(boolean loadEnd, int headHeight, int webviewHeight)
  {
    this.headHeight = headHeight;
    this.webviewHeight = webviewHeight;
    // Resizing turns on 200 ms after this call, on the main thread; headHeight and webviewHeight
    // are used only in log output.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      public void run() {
        AndroidBug5497Workaround.this.firstInto = false;
      }
    }
    , 200L);
  }
}
