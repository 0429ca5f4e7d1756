/*
 * Declares the operations a page renderer offers: drawing a page into the current, next and
 * preview bitmaps, scrolling by a distance in a direction, reporting readiness, scrolling and
 * finished state, mapping an area to read params, setting chapter load modes, and releasing its
 * bitmaps through recycle and destroy.
 */
package com.nornenex.bookread.page;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookread.page.ChapterLoadMode;


public interface PageRenderer {

    void drawPage(int type, boolean isSwitch, DrawMode.DrawType flag, boolean isRecover);

    Bitmap getNextBitmap();

    Bitmap getCurrentBitmap();

    boolean scrollBy(int direction, float distance);

    void setBitmap(Bitmap bmp);

    Bitmap createBitmap(int width, int height);

    boolean isReady();

    void recycle();

    boolean isScrolling();

    void clearPages();

    Bitmap getPreviewBitmap();

    void onLayoutChanged();

    ReadParams getPageAt(RectF area);

    ReadParams getReadParams();

    void reset();

    void setPageIndex(int pageIndex);

    boolean isAutoTurnEnabled();

    void setLoading(int loadMode, ChapterLoadMode mode);

    void setChapterLoadMode(int directoryIndex, ChapterLoadMode loadMode);

    void setChapterLoadModeWithType(ChapterLoadMode loadMode, DrawMode.DrawType type, boolean isAuto);

    boolean isFinished();

    void destroy();
}
