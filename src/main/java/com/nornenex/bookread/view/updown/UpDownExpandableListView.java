/*
 * Shows a book as one vertically scrolling expandable list, one group per chapter, and turns taps,
 * drags, long presses, volume keys and a timed auto-scroll into movement through it. After each
 * scroll, getVisibleLines rebuilds the visibleLines cache from the child views on screen, and
 * updateEdgeState derives the TOP, CENTER or BOTTOM edge from that cache and expands neighbouring
 * chapters. Expansion stays within one group of the presenter's current chapter index and, for net
 * books, needs the chapter file on disk. Reaching an edge asks the presenter for the adjacent
 * chapter, and a later refreshGroups call re-expands the groups around it and selects a child,
 * guided by the pending flags set before the request. Auto-turn, the menu and the long-press popup
 * share the isIdle state that gates most of these paths.
 */
package com.nornenex.bookread.view.updown;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.OverScroller;

import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.Entity;
import com.nornenex.account.UserSession;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.ChapterInfo;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.view.ReadViewEventListener;
import com.nornenex.bookread.view.menu.ReaderMenuController;
import com.nornenex.account.ChapterContentCodec;
import com.nornenex.account.FileUtils;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UpDownExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /**
     * Supplies read params, chapters, book id and read time, and loads adjacent chapters; scroll,
     * touch and refresh paths call it without a null check, so it must be set before the list is
     * used.
     */
    private ReadPresenter upDownModel;

    /**
     * Kept with its concrete type so group counts, child counts and page-at-offset lookups can be
     * made; refreshGroups, canExpandGroup and jumpToProgress all need it set.
     */
    public UpDownAdapter adapter;
    public UpDownView.PageChangeListener iUpDownView;
    /**
     * 普通事件
     */
    private ReadViewEventListener commonEvent;
    /**
     * 菜单操作
     */
    private ReaderMenuController mMenuController;

    /**
     * Receives the first cached line, or null when none, each time updateEdgeState runs.
     */
    private ProgressCallback progressInvalidate;

    /**
     * touchDown spans a press until its release; clickMode stays true only while the finger has
     * not moved touchSlop pixels and no long press fired, and it decides whether the release
     * becomes performClick.
     */
    private boolean touchDown = false, clickMode = false;

    private int touchSlop;

    private Runnable longClickRunnable;

    /**
     * downPoint outlives the release: performClick reads its y to pick a tap zone and the
     * selection popup opens at it.
     */
    private Point downPoint = new Point(0, 0), movePoint = new Point(0, 0);

    /**
     * 长按窗口
     */
    private SelectionPopupController flingPopup;

    private final int minAutoTurnSpeed = 50;
    /**
     * autoTurnSpeed is refreshed from settings in openAutoTurnPage; autoTurnDistance and
     * autoTurnDuration are recomputed on every runAutoTurnPage.
     */
    private int autoTurnSpeed = 70, autoTurnDistance, autoTurnDuration, autoTurnDelay;
    /**
     * A pause, a menu opened from auto-turn or an open popup each make isIdle false;
     * autoTurnStatus marks auto-turn as switched on, even while its scroll is stopped by a tap or
     * the back key.
     */
    private boolean autoTrunPause = false, menuStatus = false, autoTurnStatus = false;

    /*   缓存的可见行    */
    public ArrayList<TextPage> visibleLines = new ArrayList<>();

    /**
     * Resolved once in the constructor for the running SDK level; the handle not used on that
     * level stays null.
     */
    private Field interpolatorField;
    private Method smoothScrollByMethod;
    private Runnable autoTrunRunnable;

    /**
     * Cleared on the first arrival at the top with a readType other than 1, so that arrival only
     * records TOP instead of expanding the previous chapter.
     */
    private boolean isFirstLoad = true;
    /**
     * Set just before the presenter is asked for the next or previous chapter, and consumed by the
     * next refreshGroups call with invalidate to choose which child to select.
     */
    private boolean selectLastChildPending, selectPrevChildPending;
    /**
     * Holds the latest pager for readTypes -4, -10, -7 and -6 and is cleared for every other
     * readType.
     */
    private ReadParams pendingPage;

    /**
     * First and last line views in child order from the latest getVisibleLines pass; null when no
     * line view is on screen.
     */
    private LineBaseView firstLineView, lastLineView;

    /**
     * Last edge computed by updateEdgeState; release and tap handlers read it to decide whether to
     * request an adjacent chapter.
     */
    ScrollEdge edge = ScrollEdge.CENTER;

    enum ScrollEdge {
        TOP,//顶部
        CENTER,//中间
        BOTTOM//底部

    }

    public interface ProgressCallback {
        /**
         * @param left 窗口顶部所在行
         */
        void onFirstLineChanged(TextPage left);
    }

    public UpDownExpandableListView(Context context) {
        this(context, null);
    }

    public UpDownExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Stores the platform touch slop, resolves the reflection used by auto-turn, removes group
     * indicators, dividers, scroll bar and overscroll glow, listens to its own scrolling, and
     * builds the two runnables posted by touch and auto-turn.
     */
    public UpDownExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Below API 16 the OverScroller interpolator field is taken so runAutoTurnPage can make
        // the fling linear; from 26 the hidden four-argument smoothScrollBy is taken, and in
        // between the three-argument one. Any failure is printed and swallowed, leaving the handle
        // null.
        try {
            if (Build.VERSION.SDK_INT < 16) {
                interpolatorField = OverScroller.class.getDeclaredField("mInterpolator");
                interpolatorField.setAccessible(true);
            } else if (Build.VERSION.SDK_INT >= 26) {
                smoothScrollByMethod = AbsListView.class.getDeclaredMethod("smoothScrollBy", int.class, int.class, boolean.class, boolean.class);
                smoothScrollByMethod.setAccessible(true);
            } else {
                smoothScrollByMethod = AbsListView.class.getDeclaredMethod("smoothScrollBy", int.class, int.class, boolean.class);
                smoothScrollByMethod.setAccessible(true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        setGroupIndicator(null);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setDivider(null);
        setOnScrollListener(this);

        // Posted by scheduleAutoTurn; the state is checked again when it runs, so a press, pause,
        // menu or popup arriving during the delay keeps the scroll from starting.
        autoTrunRunnable = new Runnable() {
            @Override
            public void run() {
                if (!touchDown && autoTurnStatus && isIdle()) {
                    Log.w("ExpandableListView", "mAutoTurnRunnable------------>");
                    runAutoTurnPage();
                }
            }
        };

        // Fires 1 s after a press that neither lifted nor moved touchSlop; the press then stops
        // counting as a click and, if idle, the selection popup opens at downPoint.
        longClickRunnable = new Runnable() {
            @Override
            public void run() {
                Log.w("ExpandableListView", "mLongClickRunnable------------>");
                touchDown = false;
                clickMode = false;
                getVisibleLines();
                if (!isIdle()) {
                    return;
                }
                startFlingTurn();
            }
        };
    }

    public void setAdapter(UpDownAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }


    public void setUpDownModel(ReadPresenter p) {
        this.upDownModel = p;
    }

    public ReadPresenter getUpDownModel() {
        return upDownModel;
    }

    public void setIUpDownView(UpDownView.PageChangeListener iUpDownView) {
        this.iUpDownView = iUpDownView;
    }

    public void setOnReadViewEventListener(ReadViewEventListener listener) {
        this.commonEvent = listener;
    }

    public void setMenuController(ReaderMenuController menu) {
        this.mMenuController = menu;
    }

    public void setProgressInvalidate(ProgressCallback progressInvalidate) {
        this.progressInvalidate = progressInvalidate;
    }

    /**
     * Idle means no pause, no menu opened from auto-turn and no selection popup.
     */
    public boolean isIdle() {
        return !autoTrunPause && !menuStatus && this.flingPopup == null;
    }

    /**
     * Duration is proportional to distance, one list height per second: with height 1200, dis 600
     * takes 600*1000/1200 = 500 ms. Zero distance or an active auto-turn does nothing.
     */
    protected void scrollByOffset(int dis) {
        if (dis != 0 && !autoTurnStatus) {
            smoothScrollBy(dis, Math.abs(dis * 1000 / getHeight()));
        }
    }

    /**
     * Same paging math as scrollPage, applied to getSelectedLines; see scrollPage for worked
     * numbers.
     */
    public void scrollToSelectedEdge(boolean isLeft) {
        List<TextPage> visibleLines = getSelectedLines();
        if (visibleLines == null || visibleLines.isEmpty()) {
            return;
        }
        if (isLeft) {
            TextPage first = visibleLines.get(visibleLines.size() - 1);
            int dis = first.lineHeight + first.getPaddingTop();
            scrollByOffset(dis);
        } else {
            TextPage last = visibleLines.get(0);
            int dis = -(getHeight() - last.getPaddingTop());
            scrollByOffset(dis);
        }
    }

    /**
     * Walks the cache top to bottom, skipping lines that report isOverflowing and stopping at the
     * first that reports isBeyondPage; an empty cache gives an empty list.
     */
    public List<TextPage> getSelectedLines() {
        List<TextPage> selectTextPages = new ArrayList<>();

        for (int i = 0; i < visibleLines.size(); i++) {
            TextPage current = visibleLines.get(i);
            if (current.isOverflowing()) {
                continue;
            }
            //超过一个页面的内容
            if (current.isBeyondPage()) {
                break;
            }

            selectTextPages.add(current);
        }
        return selectTextPages;
    }

    /**
     * Picks the anchor line for repositioning. A top line with layoutType 1 is returned as is;
     * otherwise the scan moves to the first line whose baselineY minus spacingHeight is at least
     * 0, ending on the last cached line if none is. Top lines giving -30 then 12 return the second
     * line.
     */
    public TextPage getLine() {
        if (visibleLines == null || visibleLines.isEmpty()) {
            return null;
        }
        TextPage currentLine = visibleLines.get(0);
        if (currentLine.layoutType != 1) {
            int i = 1;

            while (true) {
                if ((currentLine.getBaselineY() - currentLine.getSpacingHeight()) >= 0 || i >= visibleLines.size()) {
                    break;
                }
                currentLine = visibleLines.get(i);
                i++;
            }

        }
        return currentLine;
    }

    /**
     * Builds read params from the anchor line's chapter and scroll offset and refreshes with
     * collapse true; with no line cached, refreshGroups only reschedules auto-turn.
     */
    public void turnToCurrentLine(boolean invalidate) {
        TextPage l = getLine();
        ReadParams readParams = null;
        if (l != null) {
            readParams = new ReadParams();
            readParams.setScrollOffset(String.valueOf(l.getScrollOffset()));
            readParams.setFileName(l.getChapter().getFileName());
            readParams.setTitle(l.getChapter().getTitle());
            readParams.setChapterIndex(l.getChapter().getIndex());
            readParams.setChapterId(String.valueOf(l.getChapter().getChapterId()));
        }
        refreshGroups(readParams, invalidate, true);
    }

    /**
     * Expands the groups around the pager's chapter, collapses the rest when invalidate is set,
     * and selects the child holding the pager's scroll offset.
     */
    public void refreshGroups(ReadParams pager, boolean invalidate, boolean collapse) {
        // Holding the view's monitor keeps two refreshes from interleaving their expand, collapse
        // and select steps.
        synchronized (this) {
            if (pager == null) {
                scheduleAutoTurn();
                return;
            }
            // readType comes from the presenter's read params, not from pager; an empty value
            // counts as 0, and a non-numeric one makes parseInt throw NumberFormatException out of
            // this method.
            String readType = upDownModel.getReadParams().getReadType();
            int flag = 0;
            if (!DensityUtil.isEmpty(readType)) {
                flag = Integer.parseInt(readType);
            }
            // 阅读类型为 -4、-10、-7、-6 时只展开当前章节
            if (flag == -4 || flag == -10 || flag == -7 || flag == -6) {

                this.pendingPage = pager;
            } else {
                this.pendingPage = null;
            }
            // Only readType 1 refreshes the adapter data before groups are toggled.
            if (flag == 1) {
                adapter.notifyDataSetChanged();
            }
            int chapterIndex = pager.getChapterIndex();
            int totalGroups = adapter.getGroupCount();
            Log.v("ExpandableListView", "invalidate00000000000000----------------->" + pager.getChapterId() + ", " + flag + ", " + chapterIndex);
            for (int i = 0; i < totalGroups; ++i) {
                // The window is chapterIndex and chapterIndex + 1, plus chapterIndex - 1 when
                // invalidate is set. For chapter 5 with invalidate, groups 4, 5 and 6 qualify and
                // any other expanded group collapses; without it, group 4 is not opened here and
                // nothing outside is collapsed.
                boolean needExpand = (((chapterIndex - 1) == i) && invalidate) || (chapterIndex == i) || ((chapterIndex + 1) == i);
                if (needExpand) {
                    if (flag == -4 || flag == -10 || flag == -7 || flag == -6) {

                        if (chapterIndex != i) {
                            collapseGroup(i);
                        } else {
                            expandGroup(i);
                        }

                    } else if (pendingPage != null && !collapse) {
                        collapseGroup(i);
                    } else if (canExpandGroup(i)) {
                        // canExpandGroup can still refuse a group that is out of range, outside
                        // the presenter's own chapter window, or a net chapter not on disk.
                        expandGroup(i);
                    }

                } else if (this.isGroupExpanded(i) && invalidate) {
                    collapseGroup(i);
                }
            }
            // Maps the stored offset to a child index in the chapter; scrollOffset must parse as a
            // float.
            int subIndex = adapter.getPageAtOffset(chapterIndex, Float.parseFloat(pager.getScrollOffset()));
            if (invalidate) {
                Log.v("ExpandableListView", "invalidate444444444444----------------->" + "groupPosition: " + chapterIndex + ", " + subIndex);
                // A forward load selects the offset's child like the default path; a backward load
                // selects the child two before the count, so 10 children give child 8 and fewer
                // than 2 give child 0.
                if (selectLastChildPending) {
                    selectLastChildPending = false;
                    setSelectedChild(chapterIndex, subIndex, true);
                } else if (selectPrevChildPending) {
                    selectPrevChildPending = false;
                    int selectedSubIndex = adapter.getChildrenCount(chapterIndex);
                    if (selectedSubIndex >= 2) {
                        selectedSubIndex -= 2;
                        setSelectedChild(chapterIndex, selectedSubIndex, true);
                    } else {
                        setSelectedChild(chapterIndex, 0, true);
                    }
                } else {
                    Log.v("ExpandableListView", "invalidate55555555555----------------->" + "groupPosition: " + chapterIndex + ", " + subIndex + ", " + pager.getChapterId());
                    setSelectedChild(chapterIndex, subIndex, true);
                }
                // Both branches reschedule auto-turn so it restarts once the list settles in its
                // new place.
                scheduleAutoTurn();
            } else {
                scheduleAutoTurn();
            }
        }
    }

    /**
     * 跳转进度
     *
     * @param target offset of book
     */
    public void jumpToProgress(float target) {
        // The offset is resolved only within the presenter's current chapter, and that group is
        // selected at the matching child.
        int childIndex = upDownModel.getReadParams().getChapterIndex();
        int dstLine = adapter.getPageAtOffset(childIndex, target);

        Log.w("ExpandableListView", "jumpProgress------------>groupPosition,childPosition: " + childIndex + ", " + dstLine);
        setSelectedChild(childIndex, dstLine, true);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.w("ExpandableListView", "onScrollStateChanged------------>scrollState: " + scrollState);
        // When scrolling settles, the next chapter expands, the edge is recomputed, auto-turn
        // resumes and the read time is counted. If auto-turn reached the bottom, the next chapter
        // is requested.
        if (scrollState == SCROLL_STATE_IDLE) {
            // expandNextGroup uses the cache from the last onScroll; updateEdgeState then rescans
            // so the edge is current before the auto-turn bottom check below.
            expandNextGroup();
            updateEdgeState();
            scheduleAutoTurn();
            upDownModel.updateReadTime();

            if (autoTurnStatus && edge == ScrollEdge.BOTTOM && lastLineView != null) {
                Log.w("ExpandableListView", "onScrollStateChanged------------>groupPosition: " + lastLineView.getLine().getChapter().getIndex());
                selectLastChildPending = true;
                upDownModel.loadAdjacentChapter(true);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Runs on every scroll frame, keeping the cache, progress callback and edge in step with
        // the list.
        updateEdgeState();
    }

    /**
     * Refreshes the cache, reports the top line, then classifies the edge. At position 0 with the
     * first line view flush with the top it first tries the previous chapter, and at the last
     * position with the last view's bottom inside the height it first tries the next chapter;
     * opening one returns without setting the edge. Position 0 scrolled partway, or a last view
     * extending past the bottom, leaves edge unchanged.
     */
    private void updateEdgeState() {
        getVisibleLines();

        if (progressInvalidate != null) {
            TextPage first = null;
            if (visibleLines != null && !visibleLines.isEmpty()) {
                first = visibleLines.get(0);
            }
            progressInvalidate.onFirstLineChanged(first);
        }

        if (getFirstVisiblePosition() == 0) {
            if (firstLineView == null || firstLineView.getLine() == null)
                return;
            if (firstLineView.getTop() == 0) {
                // 当前位于窗口顶部的边界，尝试展开上一个组
                int childIndex = firstLineView.getLine().getChapter().getIndex();
                if (childIndex > 0) {
                    int groupIndex = childIndex - 1;
                    if (canExpandGroup(groupIndex) && !isGroupExpanded(groupIndex)) {
                        String readType = upDownModel.getReadParams().getReadType();
                        int flag = 0;
                        if (!DensityUtil.isEmpty(readType)) {
                            flag = Integer.parseInt(readType);
                        }
                        Log.v("ExpandableListView", "----doScroll1111111------------>" + upDownModel.getReadParams().getReadType() + ", " + upDownModel.getReadParams().getChapterIndex() + ", " + upDownModel.getReadParams().getChapterId());
                        // Later arrivals expand the previous chapter and reselect the current
                        // chapter's first child, so the list stays on it after a group grows above
                        // it.
                        if (flag != 1 && isFirstLoad) {
                            isFirstLoad = false;
                            edge = ScrollEdge.TOP;
                        } else {
                            expandGroup(groupIndex);
                            setSelectedChild(childIndex, 0, true);
                        }
                        return;
                    }
                }
                edge = ScrollEdge.TOP;
            }
        } else if (getLastVisiblePosition() == getCount() - 1) {
            // 当前位于最后一个组，尝试展开下一个组
            if (lastLineView == null || lastLineView.getLine() == null)
                return;
            if (getHeight() >= lastLineView.getBottom()) {
                int childIndex = lastLineView.getLine().getChapter().getIndex();
                if (childIndex >= 0) {
                    int groupIndex = childIndex + 1;
                    if (canExpandGroup(groupIndex) && !isGroupExpanded(groupIndex)) {
                        expandGroup(groupIndex);
                        return;
                    }
                }
                edge = ScrollEdge.BOTTOM;
            }
        } else {
            edge = ScrollEdge.CENTER;
        }
    }

    /**
     * Keeps only chapter line, order and end link views. Each line's paddingTop becomes its view's
     * top, negative for a partly scrolled-off line, which scrollPage relies on. A view whose line
     * is null still counts as first or last view.
     */
    private void getVisibleLines() {
        visibleLines.clear();
        lastLineView = null;
        firstLineView = null;
        boolean firstCatch = true;
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            if (view instanceof UpDownAdapter.ChapterLineView || view instanceof OrderView || view instanceof EndLinkView) {
                LineBaseView lineView = (LineBaseView) view;
                if (firstCatch) {
                    firstLineView = lineView;
                    firstCatch = false;
                }
                lastLineView = lineView;

                TextPage line = lineView.getLine();

                if (line != null) {
                    line.setPaddingTop(view.getTop());
                    visibleLines.add(line);
                }
            }
        }
        expandNextGroup();
    }

    /**
     * Opens the group after the last cached line's chapter when it is closed and canExpandGroup
     * allows it.
     */
    private void expandNextGroup() {
        if (visibleLines == null || visibleLines.isEmpty())
            return;

        TextPage last = visibleLines.get(visibleLines.size() - 1);
        if (last != null) {
            int childIndex = last.getChapter().getIndex();
            if (childIndex >= 0) {
                int groupIndex = childIndex + 1;
                if (!isGroupExpanded(groupIndex) && canExpandGroup(groupIndex)) {
                    expandGroup(groupIndex);
                }
            }
        }
    }

    /**
     * Admits only existing groups within one of the presenter's chapter index: with index 5,
     * groups 4, 5 and 6 pass and 7 fails. Local books need nothing more.
     */
    private boolean canExpandGroup(int groupIndex) {
        if (groupIndex < 0 || groupIndex >= adapter.getGroupCount())
            return false;
        if (!((groupIndex <= (upDownModel.getReadParams().getChapterIndex() + 1)) && ((upDownModel.getReadParams().getChapterIndex() - 1) <= groupIndex)))
            return false;
        // A net book's chapter expands only if its file exists under the chapter directory.
        // Cached chapters with state 1 must also not require purchase for the current user.
        if (!upDownModel.isLocalBook()) {
            ChapterInfo chapter = upDownModel.getChapterAt(groupIndex);
            String fileName = chapter.getFileName();
            boolean contains = FileUtils.exists(UrlConstants.CHAPTER_DIR + upDownModel.getBookId() + "/" + fileName);
            if (!contains) {
                return false;
            }
            if ((chapter.getCacheState() == 1)) {
                Entity.Chapter chapter1 = AppManager.getWeakHandler().getChapter(upDownModel.getBookId(), fileName);
                // A cached chapter whose entity or content is missing is still allowed.
                if (chapter1 != null && chapter1.Content != null) {
                    String content = chapter1.Content;
                    boolean result = ChapterContentCodec.isPurchaseRequired(content, UserSession.getUserId(), chapter1.IsVip, true);
                    if (result) {
                        return false;
                    }
                }
            }

        }
        return true;
    }

    /**
     * Any cached line with layoutType 7 or 8 keeps the next press from arming the long-press
     * popup.
     */
    private boolean hasSpecialLine() {
        for (TextPage line : visibleLines) {
            if (line.layoutType == 7 || line.layoutType == 8) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press cancels a pending auto-turn start; auto-turn resumes at the next
                // scheduleAutoTurn, such as when scrolling goes idle.
                removeCallbacks(autoTrunRunnable);
                removeCallbacks(longClickRunnable);
                if (!hasSpecialLine()) postDelayed(longClickRunnable, 1000);
                clickMode = true;
                touchDown = true;
                downPoint.x = (int) event.getX();
                downPoint.y = (int) event.getY();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longClickRunnable);
                // With the popup open, lifting the finger only shows its menu over the selection.
                // No click or edge loading happens.
                if (flingPopup != null) {
                    flingPopup.showOverlayMenu();
                } else {
                    touchDown = false;
                    if (clickMode) {
                        clickMode = false;
                        performClick();
                    } else if (isIdle()) {
                        Log.w("ExpandableListView", "onTouchEvent--->ACTION_UP-1-1-1-1----->mCurChildPos: " + edge.ordinal());
                        switch (edge) {
                            case TOP:
                                if (firstLineView != null && firstLineView.getLine() != null && firstLineView.getLine().getChapter() != null) {
                                    int groupPosition = firstLineView.getLine().getChapter().getIndex();
                                    if (groupPosition == 0) {
                                        ToastUtil.show("第一页");
                                    } else {
                                        selectPrevChildPending = true;
                                        Log.w("ExpandableListView", "onTouchEvent--->ACTION_UP0000000----->groupPosition: " + groupPosition);
                                        upDownModel.loadAdjacentChapter(false);
                                    }
                                }
                                break;
                            case BOTTOM:
                                if (lastLineView != null && lastLineView.getLine() != null && lastLineView.getLine().getChapter() != null) {
                                    Log.w("ExpandableListView", "onTouchEvent--->ACTION_UP22222222s----->groupPosition: " + lastLineView.getLine().getChapter().getIndex());
                                    // Only a release at or above the press point requests the next
                                    // chapter, so pulling downward at the bottom does not.
                                    if (event.getY() - downPoint.y <= 0) {
                                        selectLastChildPending = true;
                                        upDownModel.loadAdjacentChapter(true);
                                    }

                                }
                                break;
                            case CENTER:
                                Log.w("ExpandableListView", "onTouchEvent-------->ACTION_UP11111111---------->");
                                break;
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:
                movePoint.x = (int) event.getX();
                movePoint.y = (int) event.getY();
                // Straight-line distance from the press: 3 px across and 4 px down is 5 px. Once
                // it reaches touchSlop the press is a drag and the long press is cancelled.
                if (Math.sqrt(Math.abs((downPoint.x - movePoint.x) * (downPoint.x - movePoint.x) + (downPoint.y - movePoint.y) * (downPoint.y - movePoint.y))) >= touchSlop) {
                    clickMode = false;
                    removeCallbacks(longClickRunnable);
                }
                // While not idle the move is consumed, so the list does not scroll under the menu,
                // popup or pause.
                if (!isIdle()) {
                    return true;
                }
                break;
        }

        // Presses, releases and idle moves still reach the list for its own scrolling and fling.
        return super.onTouchEvent(event);
    }

    /**
     * Splits the height into thirds by press y: the upper third pages back, the middle opens the
     * menu, the rest pages forward. With height 1200, y 300 gives 900 and pages back, y 600 gives
     * 1800 and opens the menu, and y exactly 400 gives 1200, which fails both strict tests and
     * pages forward.
     */
    @Override
    public boolean performClick() {
        // During auto-turn any tap halts the scroll and opens the menu; autoTurnStatus stays true
        // and menuStatus keeps isIdle false until closeMenu.
        if (autoTurnStatus) {
            //停止自动翻页
            stopAutoTurnPage();
            //强制打开菜单
            openMenu();
        } else if (isIdle()) {
            int height = getHeight();
            if (downPoint.y * 3 < height) {
                scrollPage(false);
            } else if (downPoint.y * 3 > height && downPoint.y * 3 < height * 2) {
                commonEvent.onViewClick(ReadViewEventListener.ViewClickType.MENU);
            } else {
                scrollPage(true);
                Log.v("ExpandableListView", "----performClick------------>");
                // The edge is recomputed from the current layout so the next chapter is requested
                // only when the list already sits at the bottom.
                updateEdgeState();
                if (edge == ScrollEdge.BOTTOM && lastLineView != null) {
                    selectLastChildPending = true;
                    upDownModel.loadAdjacentChapter(true);
                }
            }
        } else {
            commonEvent.onViewClick(ReadViewEventListener.ViewClickType.MENU);
        }

        return super.performClick();
    }


    /**
     * With the popup open any key release closes it and is consumed. Keys not handled return false
     * without reaching the superclass.
     */
    @Override
    public boolean onKeyUp(int pKeyCode, KeyEvent pEvent) {
        if (flingPopup != null) {
            stopFlingTurn();
            return true;
        }

        switch (pKeyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys page only when auto-turn is off and the isVolumeKeyPaging setting is on.
                // Otherwise false is returned and the key keeps its normal effect.
                if (!autoTurnStatus && ReadSettings.getInstance().isVolumeKeyPaging()) {
                    scrollPage(false);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!autoTurnStatus && ReadSettings.getInstance().isVolumeKeyPaging()) {
                    scrollPage(true);
                    return true;
                }
                break;

            // Back halts the auto-turn scroll but leaves autoTurnStatus set.
            case KeyEvent.KEYCODE_BACK:
                if (autoTurnStatus) {
                    stopAutoTurnPage();
                    return true;
                }
                break;
        }
        return false;
    }


    /**
     * Forward (isLeft true) scrolls by the last counted line's top plus its lineHeight, moving
     * that line's bottom to the top edge: top 1150 and height 60 scroll 1210 px. Backward scrolls
     * by -(height - first line's top), moving that top to the bottom edge: height 1200 and top -20
     * give -1220.
     */
    public void scrollPage(boolean isLeft) {
        List<TextPage> visibleLines = getCurVisibileLines();
        if (visibleLines == null || visibleLines.isEmpty()) {
            return;
        }


        if (isLeft) {
            TextPage first = visibleLines.get(visibleLines.size() - 1);
            int dis = first.lineHeight + first.getPaddingTop();
            scrollByOffsetSafe(dis);
        } else {
            TextPage last = visibleLines.get(0);
            int dis = -(getHeight() - last.getPaddingTop());
            scrollByOffsetSafe(dis);
        }
    }

    /**
     * Same rule as scrollByOffset: duration proportional to distance, skipped for zero distance or
     * during auto-turn.
     */
    protected void scrollByOffsetSafe(int dis) {
        if (dis != 0 && !autoTurnStatus) {
            smoothScrollBy(dis, Math.abs(dis * 1000 / getHeight()));
        }
    }

    public TextPage getCurVisibileFirstLine() {
        List<TextPage> visibleLines = getCurVisibileLines();
        TextPage line = null;
        if (visibleLines != null && !visibleLines.isEmpty()) {
            line = visibleLines.get(0);
        }
        return line;
    }

    /**
     * Same filtering as getSelectedLines, over the cache left by the last getVisibleLines.
     */
    public List<TextPage> getCurVisibileLines() {
        List<TextPage> visibleList = new ArrayList<>();

        for (int i = 0; i < visibleLines.size(); i++) {
            TextPage currentLine = visibleLines.get(i);

            if (currentLine.isOverflowing()) {
                continue;
            }

            if (currentLine.isBeyondPage()) {
                break;
            }
            visibleList.add(currentLine);

        }

        return visibleList;
    }

    /**
     * An open popup makes isIdle false, which blocks auto-turn, tap paging and list scrolling
     * until stopFlingTurn.
     */
    private void startFlingTurn() {
        flingPopup = new SelectionPopupController(getContext(), this);
        flingPopup.showSelection(downPoint);
    }

    /**
     * Returns whether a popup was closed; closing it also reschedules auto-turn.
     */
    public boolean stopFlingTurn() {
        if (flingPopup != null) {
            flingPopup.dismiss();
            flingPopup = null;
            scheduleAutoTurn();
            return true;
        }
        return false;
    }

    /**
     * Posts to the UI thread so it works from any thread; the context must be an Activity or the
     * cast throws ClassCastException.
     */
    private void showToast(final String msg) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * Marks the menu open before delegating, so isIdle is false while it shows.
     */
    private void openMenu() {
        menuStatus = true;
        commonEvent.onSearchClick(mMenuController);

    }

    public void closeMenu() {
        menuStatus = false;
    }

    public boolean isAutoTurning() {
        return autoTurnStatus;
    }

    /**
     * Speed is getAutoTurnPageSpeed()*5 + 50. A value of 4 gives 70, and the duration in runAutoTurnPage
     * stays positive only while the value is at most 10.
     */
    private int getAutoTurnPageSpeed() {
        return ReadSettings.getInstance().getAutoTurnPageSpeed() * 5 + minAutoTurnSpeed;
    }

    /**
     * Speed is read from settings only here, so a changed setting applies on the next open.
     */
    public void openAutoTurnPage() {
        Log.w("ExpandableListView", "openAutoTurnPage------------>");
        autoTurnSpeed = getAutoTurnPageSpeed();
        autoTurnStatus = true;
        scheduleAutoTurn();
    }

    /**
     * Acts only while auto-turn is on: clears the flag, halts the scroll, releases the menu state,
     * passes autoTurnDelay to the page listener, which must be set, and posts an exit toast.
     */
    public void closeAutoTurnPage() {
        Log.w("ExpandableListView", "closeAutoTurnPage------------>");
        if (autoTurnStatus) {
            autoTurnStatus = false;
            stopAutoTurnPage();
            // The menu a tap opened during auto-turn no longer holds the list.
            closeMenu();
            iUpDownView.setAutoTurnDelay(autoTurnDelay);

            showToast("已退出自动阅读");
        }
    }

    /**
     * Removing first keeps at most one start pending; the runnable rechecks state when it fires.
     */
    public void scheduleAutoTurn() {
        if (autoTurnStatus) {
            removeCallbacks(autoTrunRunnable);
            postDelayed(autoTrunRunnable, 5);
        }
    }

    /**
     * Drops the pending start and issues a zero-distance smooth scroll to replace the running one;
     * autoTurnStatus is left as it was.
     */
    private void stopAutoTurnPage() {
        Log.w("ExpandableListView", "stopAutoTurnPage------------>");
        removeCallbacks(autoTrunRunnable);
        smoothScrollBy(0, 0);
    }

    /**
     * Pausing halts the scroll and makes isIdle false; resuming reschedules. With auto-turn off
     * the pause flag is forced back to false.
     */
    public void setAutoTurnPaused(boolean pause) {
        Log.w("ExpandableListView", "autoTrunPage00000000------------>");
        if (autoTurnStatus) {
            autoTrunPause = pause;
            if (!pause) {
                scheduleAutoTurn();
            } else {
                smoothScrollBy(0, 0);
            }
        } else {
            autoTrunPause = false;
        }
    }

    /**
     * Starts one long, slow scroll instead of stepping page by page. With height 1200 and speed
     * 70, distance is 1,200,000 px and duration (101 - 70) * 1,000,000 = 31,000,000 ms, about 39
     * px per second; a higher speed shortens the duration and scrolls faster.
     */
    private void runAutoTurnPage() {
        Log.w("ExpandableListView", "autoTrunPage11111111------------>");
        autoTurnDistance = getHeight() * 1000;
        autoTurnDuration = (101 - autoTurnSpeed) * 1000 * 1000;

        try {
            // Below API 16 the list's fling runnable is created if absent and its scroller gets a
            // linear interpolator before a normal smoothScrollBy; later levels call the hidden
            // overload resolved in the constructor. A failure before the scroll call is printed
            // and swallowed, leaving the list still.
            if (Build.VERSION.SDK_INT < 16) {
                Field mFlingRunnableField = AbsListView.class.getDeclaredField("mFlingRunnable");
                mFlingRunnableField.setAccessible(true);
                Object activityFlingRunnable = mFlingRunnableField.get(this);
                Class<?> flingRunnableClass = Class.forName("android.widget.AbsListView$FlingRunnable");
                if (activityFlingRunnable == null) {
                    Constructor<?> flingRunnableConstructor = flingRunnableClass.getDeclaredConstructor(AbsListView.class);
                    flingRunnableConstructor.setAccessible(true);
                    activityFlingRunnable = flingRunnableConstructor.newInstance(this);
                    mFlingRunnableField.set(this, activityFlingRunnable);
                }

                Field mScrollerField = flingRunnableClass.getDeclaredField("mScroller");
                mScrollerField.setAccessible(true);
                Object overScroller = mScrollerField.get(activityFlingRunnable);
                interpolatorField.set(overScroller, new LinearInterpolator());
                smoothScrollBy(autoTurnDistance, autoTurnDuration);
            } else if (Build.VERSION.SDK_INT >= 26) {
                smoothScrollByMethod.invoke(this, autoTurnDistance, autoTurnDuration, true, false);
            } else {
                smoothScrollByMethod.invoke(this, autoTurnDistance, autoTurnDuration, true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Closes any popup, invalidates the adapter, then re-anchors on the current top line with
     * invalidate true so other groups collapse and the child is reselected.
     */
    public void reloadAndScroll() {
        stopFlingTurn();
        adapter.invalidate();
        turnToCurrentLine(true);
    }
}
