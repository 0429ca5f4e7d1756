/*
 * Hosts the vertical scrolling reading mode by inflating its layout and wiring an expandable list
 * to an adapter backed by a ChapterCache, then serving presenter calls through
 * ReadPresenter.PageView. renderPage takes the current chapter from the cache, reloads it when it
 * is stale, empty or exhausted, and refreshes the list groups. Settings callbacks reapply padding
 * or info-bar metrics and reload the list. The list reports each change of its first visible line
 * to ProgressInvalidator, which updates the title and percentage views and moves the model to a
 * newly reached chapter. setUpDownModel must run before renderPage or setProgress, since both read
 * the model.
 */
package com.nornenex.bookread.view.updown;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenex.account.R;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.BookReadModel;
import com.nornenex.bookread.page.ChapterInfo;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.page.DrawMode;
import com.nornenex.bookread.view.ReadViewEventListener;
import com.nornenex.bookread.view.menu.ReaderMenuController;
import com.nornenex.account.Logger;

import java.text.DecimalFormat;

public class UpDownView extends RelativeLayout implements ReadPresenter.PageView {
    /**
     * Logger settings for this view: the tag is the class's simple name and the log level is 0.
     */
    protected static final Logger.LogConfig log = new Logger.LogConfig() {
        @Override
        public String tag() {
            return UpDownView.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    private TitleView titleView;
    private ProgressView progressView;
    private View container;
    /**
     * The constructor overwrites this starting value with the auto-turn speed from settings;
     * increaseFontLevel and decreaseFontLevel then step it within 1 to 10.
     */
    private int fontSizeLevel = 7 * 10;
    private ReadPresenter model;

    private View bottomBlankView;
    private UpDownExpandableListView listView;
    private UpDownAdapter adapter;
    private PageChangeListener listener;
    private TimeBatteryView timeBatteryView;
    private ChapterCache cache;

    /**
     * The progress and time/battery views are passed in rather than inflated here, yet their theme
     * and metrics updates are driven from this class.
     */
    public UpDownView(Context context, ProgressView progress, TimeBatteryView timeBatteryView) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.read_updown, this, true);
        container = findViewById(R.id.updown);
        // Left, top and right padding come from settings and the bottom padding is 0, because
        // bottomBlankView reserves the bottom space instead.
        container.setPadding(ReadSettings.getInstance().getLeftSpacingPx(), ReadSettings.getInstance().getSpecialPaddingTop(),
                (int) ReadSettings.getInstance().getRightSpacingPx(), 0);
        titleView = (TitleView) findViewById(R.id.chapter_name);

        this.progressView = progress;
        this.timeBatteryView = timeBatteryView;
        bottomBlankView = findViewById(R.id.updown_bottom_blank);
        bottomBlankView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getBottomViewHeight()));

        listView = (UpDownExpandableListView) findViewById(R.id.upAndDownExpandableListView);
        fontSizeLevel = ReadSettings.getInstance().getAutoTurnPageSpeed();
        updateBackground();

        adapter = new UpDownAdapter();
        // The hosting context must implement PageChangeListener, or this cast throws
        // ClassCastException.
        listener = (PageChangeListener) context;
        listView.setIUpDownView(listener);
        listView.setProgressInvalidate(new ProgressInvalidator());
        cache = new ChapterCache();
        adapter.setCache(cache);
    }

    /**
     * Matches ProgressView's wrap-content height: with info shown, text size 36, padding 8 and
     * spacing 30 give 36 + 8 + 15 = 59; with info hidden, only 15.
     */
    private int getBottomViewHeight() {
        return ReadSettings.getInstance().isShowInfo() ? ReadSettings.getInstance().getPageTextSize() +
                ReadLayoutConfig.getInstance().padding + (int) (ReadSettings.getInstance().getUpDownSpacingPx() / 2.0f) :
                (int) (ReadSettings.getInstance().getUpDownSpacingPx() / 2.0f);
    }

    public void setUpDownModel(BookReadModel model) {
        // The BookReadModel passed in must be a ReadPresenter; the adapter and the list share that
        // same instance.
        this.model = (ReadPresenter) model;
        adapter.setChapterSource(this.model);
        listView.setUpDownModel(this.model);
    }

    public void setMenuController(ReaderMenuController controller) {
        listView.setMenuController(controller);
    }

    /**
     * Night mode takes precedence over any theme. Theme 11 uses the custom color, and a custom
     * color of 0 falls back to opaque white. Themes 0 and 6 read a color from themeBackgrounds,
     * and every other theme reads a drawable resource id from the same array.
     */
    private void updateBackground() {
        if (ReadSettings.getInstance().isNightModeEnabled()) {
            container.setBackgroundColor(DrawMode.nightBackgrounds[0]);
            return;
        }
        int theme = ReadSettings.getInstance().getCurrentMode();
        // Themes 0, 6 and 11 use a plain color, all others a drawable resource
        if (theme == 0 || theme == 6
                || theme == 11) {
            if (theme == 11) {
                int customBackgroundColor = ReadSettings.getInstance().getCustomBackgroundColor();
                if (customBackgroundColor == 0 || customBackgroundColor == 0xFFFFFFFF) {
                    customBackgroundColor = 0xffffffff;
                }
                container.setBackgroundColor(customBackgroundColor);
            } else {
                container.setBackgroundColor(DrawMode.themeBackgrounds[theme]);
            }
        } else {
            container.setBackgroundResource(DrawMode.themeBackgrounds[theme]);
        }
    }

    public void setOnReadViewEventListener(ReadViewEventListener listener) {
        listView.setOnReadViewEventListener(listener);
        if (adapter != null) {
            adapter.setDrawer(listener);
        }
    }

    private void loadPage() {
        if (adapter.getCache() == null) {
            return;
        }
        // The adapter is attached on the first render, and every later render only notifies it.
        if (listView.getExpandableListAdapter() == null) {
            listView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
        ChapterInfo chapterInfo = model.getChapterAt(model.getReadParams().getChapterIndex());
        ChapterPaginator pageCursor = cache.getOrLoadGroup(chapterInfo);
        String indexText = model.getReadParams().getChapterIndexText();
        // A numeric chapter index in the read params wins over the cached one: a cached group at
        // index 3 with index text 5 clears the cache, retargets chapterInfo to 5 and loads it
        // again.
        if (DensityUtil.isNumeric(indexText)) {
            int index = Integer.parseInt(indexText);
            if (pageCursor != null && pageCursor.getProgress().getChapterIndex() != index) {
                cache.clear();
                chapterInfo.setChapterIndex(index);
                pageCursor = cache.getOrLoadGroup(chapterInfo);
            }
        }
        // A chapter laid out as an order or error item is laid out again once its load state
        // changed (after an order, a login or a retry).
        String status = model.getReadParams().getStatus();
        // Negative statuses mark such items, and a non-numeric status leaves the layout untouched.
        if (pageCursor != null && pageCursor.getProgress().getChapterStatus() < 0
                && DensityUtil.isNumeric(status) && pageCursor.getProgress().getChapterStatus() != Integer.parseInt(status)) {
            pageCursor.layoutContent();
        }
        Logger.info(log, "loadPage----------->" + chapterInfo.getChapterId() + ", " + chapterInfo.getChapterIndex() + ", " +
                (pageCursor == null ? "no lines" : pageCursor.contentExhausted + ", " + pageCursor.getLineCount()));
        // With no group, an exhausted one or zero lines, the chapter is cached again before the
        // refresh, and the chapters at index minus one and plus one are requested afterwards.
        if (pageCursor == null || pageCursor.contentExhausted || pageCursor.getLineCount() == 0) {
            cache.cacheChapter(chapterInfo);
            listView.refreshGroups(model.getReadParams(), true, false);
            cache.loadChapter(chapterInfo.getChapterIndex() - 1);
            cache.loadChapter(chapterInfo.getChapterIndex() + 1);
        } else {
            listView.refreshGroups(model.getReadParams(), true, false);
        }
        // key focus for the volume keys; the list can take it only once it has rows
        listView.requestFocus();
    }

    public TextPage getLine() {
        return listView.getLine();
    }

    public UpDownExpandableListView getExpandableListView() {
        return listView;
    }

    private void setTitle(String title) {
        // Titles longer than 20 characters are cut to their first 20 plus "...", so a 25-character
        // title shows as 23 characters; null or empty titles pass through unchanged.
        if (!TextUtils.isEmpty(title) && title.length() > 20) {
            titleView.setText(title.substring(0, 20) + "...");
        } else {
            titleView.setText(title);
        }
    }

    public boolean isAutoTurning() {
        return listView.isAutoTurning();
    }

    public boolean isNotAutoTurning() {
        return !isAutoTurning();
    }

    /**
     * The level rises only while below 10, and the level after the step is returned.
     */
    public int increaseFontLevel() {
        if (fontSizeLevel < 10) {
            ++fontSizeLevel;
        }
        return fontSizeLevel;
    }

    public int decreaseFontLevel() {
        // The level falls only while above 1, and the level after the step is returned.
        if (fontSizeLevel > 1) {
            --fontSizeLevel;
        }
        return fontSizeLevel;
    }

    @Override
    public TextPage getCurVisibileFirstLine() {
        return listView.getCurVisibileFirstLine();
    }

    @Override
    public void renderPage() {
        loadPage();
    }

    @Override
    public void setTheme(int theme) {
        // Chooses the background as updateBackground does, but from the theme passed in rather
        // than the mode stored in settings; the title and adapter refresh first, so they update
        // even in night mode.
        Logger.debug(log, "setTheme------->theme id: " + theme);
        titleView.applyTheme();
        if (adapter != null) {
            adapter.invalidate();
        }
        if (ReadSettings.getInstance().isNightModeEnabled()) {
            container.setBackgroundColor(DrawMode.nightBackgrounds[0]);
            return;
        }
        if (theme == 0 || theme == 6
                || theme == 11) {
            if (theme == 11) {
                int customBackgroundColor = ReadSettings.getInstance().getCustomBackgroundColor();
                if (customBackgroundColor == 0 || customBackgroundColor == 0xFFFFFFFF) {
                    customBackgroundColor = 0xffffffff;
                }
                container.setBackgroundColor(customBackgroundColor);
            } else {
                container.setBackgroundColor(DrawMode.themeBackgrounds[theme]);
            }
        } else {
            container.setBackgroundResource(DrawMode.themeBackgrounds[theme]);
        }
    }

    @Override
    public void setScreenDirection(boolean vertical) {
        //调整像素值
        ReadSettings.getInstance().refreshPadding();
        // refreshPadding runs first, so the spacing read here is already recomputed for the new
        // direction.
        container.setPadding(ReadSettings.getInstance().getLeftSpacingPx(), ReadSettings.getInstance().getSpecialPaddingTop(),
                (int) ReadSettings.getInstance().getRightSpacingPx(), 0);
        listView.reloadAndScroll();
    }

    @Override
    public void clearPage() {
        // The info views take the current theme before the list reloads.
        applyTheme();
        listView.reloadAndScroll();
    }

    @Override
    public void setTextSize(int size) {
        listView.reloadAndScroll();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void recycle() {
        // Padding and info-bar metrics are both re-read from settings before the list reloads.
        container.setPadding(ReadSettings.getInstance().getLeftSpacingPx(), ReadSettings.getInstance().getSpecialPaddingTop(),
                (int) ReadSettings.getInstance().getRightSpacingPx(), 0);
        updateMetrics();
        listView.reloadAndScroll();
    }

    @Override
    public void setUpDownSpace(int upDownSpace) {
        // Only the info-bar heights depend on this spacing; the list itself is not reloaded.
        updateMetrics();
    }

    @Override
    public void setLeftRightSpace(int leftRightSpace) {
        container.setPadding(ReadSettings.getInstance().getLeftSpacingPx(), ReadSettings.getInstance().getSpecialPaddingTop(),
                (int) ReadSettings.getInstance().getRightSpacingPx(), 0);
        listView.reloadAndScroll();
    }

    @Override
    public void setLineSpace(int lineSpace) {
        listView.reloadAndScroll();
    }

    @Override
    public void setParagraphSpace(int paragraphSpace) {
        listView.reloadAndScroll();
    }

    @Override
    public void setInfoBarVisibility(boolean visibility) {
        // The metrics read isShowInfo from ReadSettings, so the setting must already hold the new
        // visibility when this runs.
        titleView.updateMetrics();
        progressView.updateTextHeight();
        timeBatteryView.updateMetrics();
        bottomBlankView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, getBottomViewHeight()));
    }

    @Override
    public void setProgress(float progress) {
        // progress is a percentage of the chapter text. Example: 25 with a chapter of 4000
        // characters scrolls to the line at character offset 1000.
        float maxLength = cache.getGroup(model.getReadParams().getChapterIndex())
                .getProgress().getWordCount();
        // This relies on the current chapter already having a group in the cache.
        float dst = progress / 100f * maxLength;
        listView.jumpToProgress(dst);
    }

    public void stopAutoTurnPage() {
        listView.closeAutoTurnPage();
    }

    /**
     * Refreshes colors and typefaces of the three info views, while updateMetrics refreshes their
     * sizes.
     */
    private void applyTheme() {
        titleView.applyTheme();
        progressView.updateTheme();
        timeBatteryView.applyTheme();
    }

    private void updateMetrics() {
        titleView.updateMetrics();
        progressView.updateTextHeight();
        timeBatteryView.updateMetrics();
        bottomBlankView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, getBottomViewHeight()));
    }

    /**
     * The reader screen, told when the list ends auto scrolling (UpDownExpandableListView).
     */
    public interface PageChangeListener {

        void setAutoTurnDelay(int delay);
    }

    /**
     * Remembers the last shown chapter and percentage, so the views are touched only when the
     * displayed text would change.
     */
    class ProgressInvalidator implements UpDownExpandableListView.ProgressCallback {
        String lastChapterName = "";
        String lastProgressText = "";
        DecimalFormat percentFormat = new DecimalFormat("#0.00%");

        @Override
        public void onFirstLineChanged(TextPage curLine) {
            // Both views hide and the memory resets, so the next line with a source URL shows them
            // again.
            if (curLine == null || curLine.getChapter().getSourceUrl() == null) {
                lastChapterName = "";
                lastProgressText = "";
                titleView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
            } else {
                // Example: offset 1500 in a chapter of 6000 words gives 0.25, shown as 25.00%. The
                // negated test also maps NaN from 0/0 to 1, as it does for values above 1.
                float percent = curLine.getScrollOffset() * 1f / curLine.getChapter().getWordCount();
                if (!(percent <= 1f)) {
                    percent = 1.0f;
                }
                String percentText = percentFormat.format(percent);
                // A new source URL marks a chapter change; the URL is used as the title text, and
                // the model moves to that chapter.
                if (!curLine.getChapter().getSourceUrl().equals(lastChapterName)) {
                    titleView.setVisibility(View.VISIBLE);
                    lastChapterName = curLine.getChapter().getSourceUrl();
                    setTitle(lastChapterName);
                    model.gotoChapter(curLine.getChapter());
                }
                // setText then decides between a new layout and a redraw, according to whether the
                // text length changed.
                if (!percentText.equals(lastProgressText)) {
                    progressView.setVisibility(View.VISIBLE);
                    lastProgressText = percentText;
                    progressView.setText(lastProgressText);
                }
            }
        }
    }
}
