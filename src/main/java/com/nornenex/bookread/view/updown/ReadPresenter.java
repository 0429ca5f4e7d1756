/*
 * Runs a scrolling reader over one book. It keeps the book, its chapter catalog and a cursor, and
 * maps requested chapter positions to catalog entries. For each chapter it fills the book's
 * ReadParams and asks the PageView to render. Books that DensityUtil.isFreeBook accepts are opened
 * through a BookLoader picked by isValid, and onLoad turns its chapters into the catalog plus an
 * index array. Net books get their catalog from setChapterList and hand each chapter fetch to the
 * BookReadListener, while the loading flag blocks page turns until reload. Settings calls write
 * ReadSettings or ReaderSettings and push the value to the view or the Activity window.
 * setBookInfo and setPageView must come first, since most methods use book and pageView with no
 * null check.
 */
package com.nornenex.bookread.view.updown;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookread.page.BookReadListener;
import com.nornenex.bookread.page.ChapterLoadMode;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.ReaderState;
import com.nornenex.bookread.loader.BookLoader;
import com.nornenex.bookread.loader.ContentRequest;
import com.nornenex.bookread.loader.EpubBookLoader;
import com.nornenex.bookread.loader.LoaderManager;
import com.nornenex.bookread.loader.UmdBookParser;
import com.nornenex.bookread.page.BookReadModel;
import com.nornenex.bookread.page.PageCursor;
import com.nornenex.bookread.page.BookInfo;
import com.nornenex.bookread.page.ChapterInfo;
import com.nornenex.bookread.page.PageConfig;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.page.DrawMode;
import com.nornenex.bookread.view.PageTurnMode;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.account.FileUtils;
import com.nornenex.account.ImmersiveHelper;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.StoragePaths;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;

import java.util.ArrayList;
import java.util.List;

public class ReadPresenter implements BookReadModel {

    /**
     * Current catalog position; updateCursor is the only place that moves it, and it always sets
     * ReadParams' chapter index to the same value.
     */
    private PageCursor pageCursor;
    private BookInfo book;
    /**
     * The catalog. buildChapterList builds it for free books, and setNetBookCatalogList replaces
     * it whole for net books. It is null until one of them runs, which several guards test.
     */
    private List<ChapterInfo> chapterList;
    /**
     * For free books, maps each chapter position (0 to chapter count minus 1) to the chapterList
     * slot that covers it. onLoad sizes it to the book's chapter count.
     */
    private int[] chapterIndexArray;
    /**
     * Created once by isValid and kept for the life of the presenter; onLoad calls release on it
     * after reading the catalog, and loadPageAt later asks it for chapter text.
     */
    private BookLoader bookLoader;

    /**
     * Set by setPageView. Only release and isAutoTurning test it for null; every other use expects
     * it set.
     */
    private PageView pageView;

    /**
     * Listener from setListener: onComplete asks it to fetch a net chapter, onError reports no
     * earlier chapter, onStateChanged reports running past the end.
     */
    private BookReadListener pageTurner;
    private Context context;


    /**
     * Start of the current timing interval; reset on resume, on becoming visible, by resetReadTime
     * and after each updateReadTime.
     */
    private long startTime;
    /**
     * Total counted reading time in milliseconds; each interval adds at most 180000.
     */
    private long readTimeMillis;

    /**
     * Built on first use by loadReadConfig and cached; stays null for free books or when building
     * fails.
     */
    private ReaderState chapterEndInfo;

    /**
     * True from handing a net chapter to the listener until the chapter is shown (reload).
     */
    private boolean loading;

    /**
     * The context must be the reader's Activity, since many methods cast it. The timing clock
     * starts now; book and pageView are still null here.
     */
    public ReadPresenter(Context context) {
        this.context = context;
        pageCursor = new PageCursor();
        pageCursor.setConfig(new PageConfig.Options(0, 0, 0, null));
        startTime = System.currentTimeMillis();
    }

    /**
     * Clears the read time, then sets the window brightness from stored settings through
     * applyPageMode, applyBrightness or applyTtsVolume; the last two store the value they are
     * given again.
     */
    @Override
    public void init() {
        resetReadTime();
        // the stored brightness, in the branches applyTheme takes
        if (ReadSettings.getInstance().isUseSystemBrightness()) {
            applyPageMode(true, 0);
        } else if (ReadSettings.getInstance().isNightModeEnabled()) {
            applyBrightness(ReadSettings.getInstance().getNightBrightness());
        } else {
            applyTtsVolume(ReadSettings.getInstance().getDayBrightness());
        }
    }

    /**
     * Posts the toast to the UI thread; if the context is not an Activity the cast throws
     * ClassCastException, which is caught and printed, and no toast shows.
     */
    public void showToast(final String msg) {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a chapter fetch: clearing loading re-enables page turns, then the view renders
     * ReadParams as they now stand. It must run on the UI thread; onReady posts it there.
     */
    @Override
    public void reload() {
        loading = false;
        Logger.info(log, "loadPage---------------------->" + getReadParams().getStatus() + ", " + getReadParams().getChapterIndex() + ", " + getReadParams().getChapterName());
        pageView.renderPage();
    }

    /**
     * Adds the time since startTime to the total and opens a new interval. For example, an
     * interval of 5 minutes adds 180000 ms, one of 40 seconds adds 40000.
     */
    public void updateReadTime() {
        Logger.warn(log, "------------------>setReadTime---------------->");
        long curReadTime = System.currentTimeMillis() - startTime;
        // Count at most three minutes per interval
        if (curReadTime > 180000) {
            curReadTime = 180000;
        }
        readTimeMillis += curReadTime;
        startTime = System.currentTimeMillis();
    }

    @Override
    public long getReadTime() {
        return readTimeMillis;
    }

    @Override
    public void resetReadTime() {
        readTimeMillis = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * Steps one chapter from ReadParams' chapter index with no range check here;
     * jumpToChapterIndexInternal loads it when in range and otherwise tells the listener.
     */
    public void loadAdjacentChapter(boolean isNextChapter) {
        Logger.info(log, "loadChapter---------------------->isNextChapter: " + isNextChapter);
        int chapterIndex = isNextChapter ? getReadParams().getChapterIndex() + 1 : getReadParams().getChapterIndex() - 1;
        jumpToChapterIndexInternal(chapterIndex);
    }

    @Override
    public void loadNext(boolean reportEnd) {
        if (reportEnd || jumpChapter(getReadParams().getChapterIndex() + 1)) {
            loadAdjacentChapter(true);
        }
    }

    /**
     * Shows the chapter at a position and starts its text; out of range or with no catalog it does
     * nothing. Free books read the text from the loader on this thread and render at once. Net
     * books stop on a null entry, render status -7 when load status is 0 and there is no network,
     * and otherwise set loading and ask the listener to fetch. progress only reaches
     * ReadParams.progress as text.
     */
    private void loadPageAt(int chapterIndex, final float progress) {
        if(chapterList == null  || chapterIndex < 0 || chapterIndex >= book.getChapterCount()) {
            return;
        }
        chapterIndex = mapChapterIndex(chapterIndex);
        ChapterInfo chapterInfo = null;
        // A slot past the catalog end leaves chapterInfo null: free books then show the fallback
        // text below, net books return.
        if (chapterIndex < chapterList.size()) {
            chapterInfo = chapterList.get(chapterIndex);
        }
        showChapterPage(chapterIndex, chapterInfo, progress);

        if (isFreeBook(book)) {
            String chapterContent;
            if (chapterInfo != null) {
                chapterContent = bookLoader.getChapterText(chapterInfo);
            } else {
                chapterContent = "内容加载失败";
            }
            book.getReadParams().setContent(chapterContent);
            reload();
        } else {
            if (chapterInfo == null) {
                return;
            }
            boolean isNetworkAvailable = DensityUtil.isNetworkAvailable();
            // With load status 0 and no network no fetch is asked for; status -7, one of the codes
            // isLoadFailed counts, is rendered instead.
            if (chapterInfo.getLoadStatus() == 0 && !isNetworkAvailable) {
                book.getReadParams().setStatus(String.valueOf(-7));
                reload();
                return;
            }
            Logger.info(log, "loadChapter----->" + chapterInfo.getId()
                    + ", " + chapterInfo.getName()
                    + "--->" + chapterInfo.getLoadStatus());
            // Blocks page turns through isPageTurnEnabled until reload clears it.
            loading = true;
            pageTurner.onComplete();
        }
    }

    /**
     * Like loadPageAt with progress 0, but it only updates ReadParams and the cursor: nothing is
     * rendered or fetched. A request for the chapter already in ReadParams is ignored, compared
     * before mapping.
     */
    public void gotoPage(int chapterIndex) {
        if(chapterList == null  || chapterIndex < 0 || chapterIndex >= book.getChapterCount()) {
            return;
        }
        if (chapterIndex == getReadParams().getChapterIndex()) {
            return;
        }
        chapterIndex = mapChapterIndex(chapterIndex);
        ChapterInfo chapterInfo = null;
        if (chapterIndex < chapterList.size()) {
            chapterInfo = chapterList.get(chapterIndex);
        }
        showChapterPage(chapterIndex, chapterInfo, 0);
    }

    /**
     * Points ReadParams and the cursor at the given entry, taking the position from the entry's
     * own index (mapped for free books); nothing is rendered or fetched.
     */
    public void gotoChapter(ChapterInfo chapterInfo) {
        if (chapterInfo == null || chapterInfo.getIndex() < 0 || chapterInfo.getIndex() >= book.getChapterCount()) {
            return;
        }
        int chapterIndex = mapChapterIndex(chapterInfo.getIndex());

        showChapterPage(chapterIndex, chapterInfo, 0);
    }

    /**
     * Copies the chapter into ReadParams. For free books the chapter id becomes the mapped index
     * as text and the status is "1", which isChapterUnlocked reads as unlocked. For other books
     * the status field holds the chapter's load status as text (1 when its text is stored).
     */
    private void showChapterPage(int chapterIndex, ChapterInfo chapterInfo, float progressPercent) {
        // A null entry leaves ReadParams and the cursor untouched.
        if (chapterInfo == null) {
            return;
        }
        ReadParams readParams = book.getReadParams();
        // The free-book branch takes the start from getStartOffset and sets the chapter length
        // from page bytes. The net branch uses getStartPos and leaves the length as it was.
        if (isLocalBook()) {
            readParams.setChapterId(String.valueOf(chapterIndex));
            readParams.setStatus(String.valueOf(1));
            readParams.setChapterName(chapterInfo.getName());
            readParams.setChapterIndex(chapterIndex);
            readParams.setStartOffset(chapterInfo.getStartOffset());
            readParams.setChapterLength(chapterInfo.getPageBytes());
        } else {
            readParams.setChapterId(chapterInfo.getId());
            readParams.setChapterName(chapterInfo.getName());
            readParams.setStartOffset(chapterInfo.getStartPos());
            readParams.setStatus(String.valueOf(chapterInfo.getLoadStatus()));
            readParams.setChapterIndex(chapterIndex);
        }

        // Stored as text: 0 becomes "0.0", and a readIndex of 37 from jumpTo becomes "37.0".
        readParams.setProgress(progressPercent + "");
        // Cursor and ReadParams take the mapped index here.
        updateCursor(chapterIndex);
    }

    /**
     * The only place that moves the cursor, so cursor and ReadParams' chapter index always change
     * together.
     */
    private void updateCursor(int chapterIndex) {
        pageCursor.setIndex(chapterIndex);
        book.getReadParams().setChapterIndex(chapterIndex);
    }

    @Override
    public void release() {
        if (pageView != null) {
            pageView.refresh();
        }
        commitReadProgress();
        saveLastReadPosition();
    }

    /**
     * Writes nothing: for book.isLocal() it deletes the file named by the book id under the
     * storage base path, if present.
     */
    private void saveLastReadPosition() {
        if (book.isLocal()) {
            String lastReadPositionPath = StoragePaths.getBasePath() + "/" + book.getBookId();
            if(FileUtils.exists(lastReadPositionPath)) {
                FileUtils.delete(lastReadPositionPath);
            }
        }
    }

    /**
     * Sends the position to the server only for a signed-in user id other than "0", with a network
     * connection, for non-free books and when a line is visible. Any Throwable is caught so that
     * release always goes on to saveLastReadPosition.
     */
    private void commitReadProgress() {
        try {
            if (UserSession.getUserId().equals("0")) {
                return;
            }

            if (!NetworkUtil.isConnected()) {
                return;
            }

            if (isFreeBook(book)) {
                return;
            }
            if (pageView.getCurVisibileFirstLine() == null) {
                return;
            }
            // Carries the user id, book id, the ReadParams chapter id, and the first visible
            // line's scroll offset and chapter word count, both as text.
            WebWrapper.CommitReadProgressReq req = new WebWrapper.CommitReadProgressReq(
                    UserSession.getUserId(),
                    book.getBookId(), book.getReadParams().getChapterId(),
                    String.valueOf(pageView.getCurVisibileFirstLine().getScrollOffset()),
                    String.valueOf(pageView.getCurVisibileFirstLine().getChapter().getWordCount()));
            WebWrapper.commitReadProgress(req, new WebWrapper.CommitReadProgressCb() {
                @Override
                public void onCommitReadProgress(int rc, WebWrapper.CommitReadProgressRsp rsp) {
                    Logger.info(log, "uploadProgress----->upload read progress success");
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before any method that touches the view.
     */
    public void setPageView(PageView pageView) {
        this.pageView = pageView;
    }


    /**
     * Shows or hides the info (title and time bar) and lays out the strips around the page with its
     * up-down padding; the up-down view takes both from ReadSettings.
     */
    @Override
    public void setPageLayout(Activity activity, boolean hideInfo, float padding) {
        pageView.setInfoBarVisibility(!hideInfo);
        pageView.setUpDownSpace((int) padding);
    }

    @Override
    public void applyScreenSettings(Activity activity, boolean useSystemBrightness, float progress) {
        ReadSettings.getInstance().setBrightness((int) progress);
        ReadSettings.getInstance().setUseSystemLight(useSystemBrightness);
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        if (useSystemBrightness) {
            layoutParams.screenBrightness = -1;
        } else {
            if (progress <= 0) {
                layoutParams.screenBrightness = 0.1f;
            } else {
                layoutParams.screenBrightness = (progress * 1.0f / 100);
            }
        }
        activity.getWindow().setAttributes(layoutParams);
    }

    @Override
    public void applyBookInfo(String fontPath, String title, String sFontDirectory) {
        if (!FileUtils.exists(fontPath)) {
            if(!"".equals(fontPath) && !"xtzt".equals(sFontDirectory)) {
                ToastUtil.show(title + "已损坏，切换到系统字体");
            }
            ReadSettings.getInstance().setFontPath("system");
            ReadSettings.getInstance().setFontFileName("系统字体");
            ReadSettings.getInstance().setFontShortName("xtzt");
        } else {
            ReadSettings.getInstance().setFontPath(fontPath);
            ReadSettings.getInstance().setFontFileName(title);
            ReadSettings.getInstance().setFontShortName(sFontDirectory);
        }
        pageView.clearPage();
    }

    /** Stored for the page mode; the up-down list turns by its upper and lower parts alike. */
    @Override
    public void applyBold(boolean leftHandMode) {
        ReaderSettings.getInstance().setLeftHandMode(leftHandMode);
    }

    @Override
    public void applyLoading(boolean volumeKeyPage) {
        setVolumeKeyPaging(volumeKeyPage);
    }

    @Override
    public void applySettingsVisible(boolean keepScreenOn) {
        setKeepScreenOn(keepScreenOn);
    }

    @Override
    public void setVolumeKeyPaging(boolean enabled) {
        ReadSettings.getInstance().setVolumeKeyPage(enabled);
    }

    @Override
    public void setKeepScreenOn(boolean enabled) {
        if (enabled) {
            ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        ReadSettings.getInstance().setScreenOn(enabled);
    }


    @Override
    public void applyAutoBrightness(boolean enabled) {
        ReadSettings.getInstance().setShowBookEdge(enabled);
        pageView.setLeftRightSpace(0);
    }

    @Override
    public void applyTtsEnabled(boolean showStatusBar) {
        if (showStatusBar) {
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        ReadSettings.getInstance().setScreenOrientationPortrait(showStatusBar);
        pageView.setScreenDirection(showStatusBar);
    }

    @Override
    public void applyFullScreen(boolean showStatusBar) {
        pageView.setInfoBarVisibility(showStatusBar);
    }

    public void setImmersiveMode(boolean isImmersive) {
        setImmersive(isImmersive);
    }

    private void setImmersive(boolean isImmersive) {
        if (isImmersive) {
            ImmersiveHelper.getInstance().applyImmersive(context, ((Activity)context).getWindow());
        } else {
            ImmersiveHelper.getInstance().applyImmersive(context, ((Activity)context).getWindow());
        }

    }

    @Override
    public void applyTtsVolume(int value) {
        Activity activity = ((Activity)context);
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        if (ReadSettings.getInstance().isUseSystemBrightness()) {
            layoutParams.screenBrightness = -1;
        } else {
            ReadSettings.getInstance().setDayBrightness(value);
            if (value < 4) {
                layoutParams.screenBrightness = 0.04f;
            } else {
                layoutParams.screenBrightness = (value * 1.0f / 100);
            }
        }
        activity.getWindow().setAttributes(layoutParams);
    }

    @Override
    public void applyBrightness(int progress) {
        Activity activity = ((Activity)context);
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        if (ReadSettings.getInstance().isUseSystemBrightness()) {
            layoutParams.screenBrightness = -1;
        } else {
            ReadSettings.getInstance().setNightBrightness(progress);
            if (progress < 4) {
                layoutParams.screenBrightness = 0.04f;
            } else {
                layoutParams.screenBrightness = (progress * 1.0f / 100);
            }
        }
        activity.getWindow().setAttributes(layoutParams);
    }

    @Override
    public void applyPageMode(boolean isAutoBrightness, int brightness) {
        Activity activity = ((Activity)context);
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        if (isAutoBrightness) {
            layoutParams.screenBrightness = -1;
        } else {
            if (brightness < 4) {
                layoutParams.screenBrightness = 0.04f;
            } else {
                layoutParams.screenBrightness = (brightness * 1.0f / 100);
            }
        }
        activity.getWindow().setAttributes(layoutParams);
        ReadSettings.getInstance().setUseSystemBrightness(isAutoBrightness);
    }

    @Override
    public void applyBackgroundColor(int themeIndex) {
        ReadSettings.getInstance().setThemeIndex(themeIndex);
        pageView.setTheme(themeIndex);
        applyTheme(themeIndex, true);
    }

    @Override
    public void applyOptions(boolean isNightMode, boolean isUpdateTheme) {
        Logger.debug(log, "changeNightMode--->isNightMode: " + isNightMode);
        ReadSettings.getInstance().setNightModeEnabled(isNightMode);

        // applyTheme calls back here only with isUpdateTheme false, so the two never recurse past
        // one level.
        if(isUpdateTheme) {
            applyTheme(ReadSettings.getInstance().getCurrentMode(), false);
        }
        pageView.setTheme(ReadSettings.getInstance().getCurrentMode());
    }

    /**
     * The stored fixed-layout flag selects the night branch. When isNightMode is true and the flag
     * is set, it is cleared first through applyOptions(false, false), so the day branch below
     * is taken.
     */
    private void applyTheme(int themeMode, boolean isNightMode) {
        if (isNightMode && ReadSettings.getInstance().isNightModeEnabled()) {
            applyOptions(false, false);
        }

        String mark;
        // The night branch uses the system or the stored night brightness and a fixed event name;
        // the day branch uses the system or the stored day brightness, with the name taken from
        // the theme table.
        if (ReadSettings.getInstance().isNightModeEnabled()) {
            if (ReadSettings.getInstance().isUseSystemBrightness()) {
                WindowManager.LayoutParams layoutParams = ((Activity)context).getWindow().getAttributes();
                // The cast gives -1 or 0 for a window brightness in [-1, 1). With true,
                // applyPageMode does not use that value.
                applyPageMode(true, (int) layoutParams.screenBrightness);
            } else {
                applyBrightness(ReadSettings.getInstance().getNightBrightness());
            }
            mark = "read_bg_night";
        } else {
            if (ReadSettings.getInstance().isUseSystemBrightness()) {
                WindowManager.LayoutParams layoutParams = ((Activity)context).getWindow().getAttributes();
                applyPageMode(true, (int) layoutParams.screenBrightness);
            } else {
                applyTtsVolume(ReadSettings.getInstance().getDayBrightness());
            }
            // themeMode must be a valid index into DrawMode.THEME_BG_NAMES, or this throws.
            mark = DrawMode.THEME_BG_NAMES[themeMode];
        }

        // A null table entry sends no analytics event.
        if (mark != null) {
            UmengAnalytics.onEvent(context, mark);
        }
    }

    @Override
    public void applyTtsSpeed(int fontSize) {
        ReadSettings.getInstance().setFontSize(fontSize);
        pageView.setLineSpace(fontSize);
    }

    /**
     * Lays the text out again with the spacing now set (the menus' spacing presets).
     */
    @Override
    public void reloadChapter() {
        pageView.recycle();
    }

    @Override
    public void refreshContent() {
        reloadChapter();
    }

    @Override
    public void applyFontSize(int lineSpace) {
        ReadSettings.getInstance().setLineSpacing(lineSpace);
        pageView.setParagraphSpace(lineSpace);
    }

    @Override
    public void applyLineSpacing(int upDownSpace) {
        ReadSettings.getInstance().setUpDownSpacing(upDownSpace);
        pageView.setUpDownSpace(upDownSpace);
    }

    @Override
    public void applyPageIndex(int leftRightSpace) {
        ReadSettings.getInstance().setLeftRightSpacing(leftRightSpace);
        pageView.setLeftRightSpace(leftRightSpace);
    }

    @Override
    public void applyTextColor(int paragraphSpace) {
        ReadSettings.getInstance().setParagraphSpacing(paragraphSpace);
        pageView.setTextSize(paragraphSpace);
    }

    @Override
    public void saveProgress() {
        if (pageView.getCurVisibileFirstLine() == null) {
            return;
        }
        try {
            String bookType = book.getType();
            Entity.BookMarkInfo bookMarkInfo = new Entity.BookMarkInfo();
            if ("net".equals(bookType)) {
                // For status -4, -10 or a failure code (-7, -6, -1, -2), both fields are stored as
                // 0.
                if (isPurchaseRequired() || isLoadFailed() || isVipRequired()) {
                    bookMarkInfo.reaProgress = String.valueOf(0);
                    bookMarkInfo.chapterContentLength = String.valueOf(0);
                } else {
                    bookMarkInfo.reaProgress = String.valueOf(pageView.getCurVisibileFirstLine().getScrollOffset());
                    bookMarkInfo.chapterContentLength = String.valueOf(pageView.getCurVisibileFirstLine().getChapter().getWordCount());
                }
                bookMarkInfo.bookId = book.getBookId();
                bookMarkInfo.chapterId = book.getReadParams().getChapterId();
                bookMarkInfo.chapterName = book.getReadParams().getChapterName();
                // Net books use type "1"; the branch below takes its type from DensityUtil.typeOf.
                bookMarkInfo.type = "1";
                bookMarkInfo.flag = "2";
                AppManager.getInstance().commitBookMark(bookMarkInfo);
                return;
            }
            if (DensityUtil.isSpecialType(bookType)) {
                bookMarkInfo.bookId = String.valueOf(0);
                bookMarkInfo.reaProgress = String.valueOf(pageView.getCurVisibileFirstLine().getScrollOffset());
                bookMarkInfo.chapterContentLength = String.valueOf(pageView.getCurVisibileFirstLine().getChapter().getWordCount());
                bookMarkInfo.fileName = book.getFilePath();
                bookMarkInfo.chapterId = book.getReadParams().getChapterId();
                bookMarkInfo.chapterName = book.getReadParams().getChapterName();
                bookMarkInfo.type = DensityUtil.typeOf(bookType);
                bookMarkInfo.flag = "2";
                AppManager.getInstance().commitBookMark(bookMarkInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as saveProgress.
     */
    public void syncProgress() {
        saveProgress();
    }

    @Override
    public void setBookInfo(BookInfo book) {
        this.book = book;
    }


    /**
     * When DensityUtil.isErrorCode accepts the status the answer is false. Otherwise the status is
     * parsed and compared with -10; text that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    public boolean isVipRequired() {
        String bookStatus = book.getReadParams().getStatus();
        if (DensityUtil.isErrorCode(bookStatus)) {
            return false;
        }
        int errorCode = Integer.parseInt(bookStatus);
        return -10 == errorCode;
    }

    /**
     * Same parse as isVipRequired; -7 (set by loadPageAt when offline), -6, -1 and -2 count as
     * failed.
     */
    public boolean isLoadFailed() {
        String bookStatus = book.getReadParams().getStatus();
        if (DensityUtil.isErrorCode(bookStatus)) {
            return false;
        }
        int errorCode = Integer.parseInt(bookStatus);
        return -7 == errorCode
                || -6 == errorCode
                || -1 == errorCode
                || -2 == errorCode;
    }

    /**
     * Same parse; only -4 counts.
     */
    public boolean isPurchaseRequired() {
        String bookStatus = book.getReadParams().getStatus();
        if (DensityUtil.isErrorCode(bookStatus)) {
            return false;
        }
        int errorCode = Integer.parseInt(bookStatus);
        return -4 == errorCode;
    }

    /**
     * False for free books; otherwise true when the current catalog entry's load status is not 1.
     */
    public boolean shouldShowPurchase() {
        if (DensityUtil.isFreeBook(book)) {
            return false;
        }
        return isNeedDownload();
    }

    /**
     * Uses the catalog slot from getCurrentChapterIndex; an empty catalog or a slot past its end
     * gives false.
     */
    private boolean isNeedDownload() {
        int chapterIndex = getCurrentChapterIndex();
        if (!isChaptersEmpty() && pageCursor != null && chapterIndex < chapterList.size()) {
            Logger.debug(log, "isNeedDownload------------->" + chapterList.get(chapterIndex).getLoadStatus() + ", " + chapterList.get(chapterIndex).getName());
            return chapterList.get(chapterIndex).getLoadStatus() != 1;
        }
        return false;
    }

    /**
     * True only for status 1. showChapterPage sets that for free books, and for net chapters whose
     * load status is 1.
     */
    public boolean isChapterUnlocked() {
        String bookStatus = book.getReadParams().getStatus();
        if (DensityUtil.isErrorCode(bookStatus)) {
            return false;
        }
        int errorCode = Integer.parseInt(bookStatus);
        return errorCode == 1;
    }

    @Override
    public boolean canTurnChapter() {
        return chapterList != null && chapterList.size() > 1;
    }

    /**
     * Reads the "control" JSON from the "configuration" preferences, using the built-in default
     * when it is absent, and keeps only its ChapterEndLink. Free books never build it, so
     * getReaderState returns null for them. If building fails, the Throwable is caught and
     * chapterEndInfo stays null.
     */
    private void loadReadConfig() {
        if (isLocalBook()) {
            return;
        }
        if(chapterEndInfo == null) {
            try {
                // Mode 0 is Context.MODE_PRIVATE.
                SharedPreferences sp = context.getSharedPreferences("configuration", 0);

                String controlStr = sp.getString("control",
                        "{\"Personcenter\":[{\"title\":\"\u5145\u503c\",\"analyticFlag\":\"6_center_a10\",\"englishName\":\"recharge\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#F71212\",\"url\":\"http://android.novelapp.example/Acount/ChongZhi\",\"needLogin\":\"true\"},"
                        + "{\"title\":\"\u7b7e\u5230\",\"analyticFlag\":\"6_center_a7\",\"englishName\":\"sign\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelapp.example/Acount/QianDaoRule?stat_page=6_sign_p1\",\"needLogin\":\"true\"},"
                        + "{\"title\":\"\u6211\u7684\u52cb\u7ae0\",\"analyticFlag\":\"6_center_a16\",\"englishName\":\"usermedal\",\"hint\":\"\u5982\u4f55\u70b9\u4eae\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelapp.example/Acount/LevelRule\",\"needLogin\":\"false\"},"
                        + "{\"title\":\"\u6211\u7684\u4e66\u8bc4\",\"analyticFlag\":\"6_center_a9\",\"englishName\":\"userbookcomment\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelapp.example/Acount/UserReview\",\"needLogin\":\"true\"},"
                        + "{\"title\":\"\u5305\u6708\u4e13\u533a\",\"analyticFlag\":\"6_center_a11\",\"englishName\":\"baoyuezhuanqu\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelapp.example/Member/BaoYue\",\"needLogin\":\"true\"},"
                        + "{\"title\":\"\u5956\u52b1\",\"analyticFlag\":\"6_center_a12\",\"englishName\":\"award\",\"hint\":\"\u5143\u5b9d/\u4f53\u9a8c\u5e01\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelapp.example/Acount/MyTiyanbi\",\"needLogin\":\"true\"},"
                        + "{\"title\":\"\u6d88\u8d39\u8bb0\u5f55\",\"analyticFlag\":\"6_center_a13\",\"englishName\":\"consumerecord\",\"hint\":\"\u7ae0\u8282\u8ba2\u9605/\u7279\u4ef7\u5168\u4e66/\u4e3aTa\u52a0\u6cb9\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelapp.example/Acount/XiaoFei\",\"needLogin\":\"true\"}],"
                        + "\"Setting\":[{\"title\":\"\u624b\u673a\u7ed1\u5b9a\",\"analyticFlag\":\"6_setting_a2\",\"englishName\":\"bindnumber\",\"hint\":\"\",\"url\":\"http://android.novelapp.example/Acount/PhoneBinding\",\"needLogin\":\"true\"},"
                        + "{\"title\":\"\u5bc6\u7801\u4fee\u6539\",\"analyticFlag\":\"6_setting_a3\",\"englishName\":\"changepassword\",\"hint\":\"\",\"url\":\"http://android.novelapp.example/Acount/UpdatePassword\",\"needLogin\":\"true\"},"
                        + "{\"title\":\"\u81ea\u52a8\u8ba2\u9605\",\"analyticFlag\":\"6_setting_a4\",\"englishName\":\"autosubscribe\",\"hint\":\"\",\"url\":\"http://.novelapp.example/Member/AutoSubscribe\",\"needLogin\":\"true\"},"
                        + "{\"title\":\"\u5efa\u8bae/\u5ba2\u670d\",\"analyticFlag\":\"6_setting_a5\",\"englishName\":\"suggest\",\"hint\":\"\",\"url\":\"http://android.novelapp.example/Acount/UserSuggest\",\"needLogin\":\"true\"},"
                        + "{\"title\":\"\u5173\u4e8e\u6211\u4eec\",\"analyticFlag\":\"6_setting_a6\",\"englishName\":\"abouts\",\"hint\":\"\",\"url\":\"http://android.novelapp.example/Acount/About\",\"needLogin\":\"false\"}],"
                        + "\"Splash\":{\"timer\":5,\"timesAday\":1,\"imgUrl\":\"http://images.novelapp.example/mnovelapp/androidcover_750x1334.png\",\"jumpUrl\":\"normal\",\"imgVersion\":\"1.0\",\"visible\":\"false\"},"
                        + "\"ReadRecommend\":{\"state\":1,\"pageState\":0,\"url\":\"file:///android_asset/read_no_next_chapter.html\",\"localRecommend\":\"file:///android_asset/read_no_next_chapter.html\"},"
                        + "\"Skins\":[{\"Name\":\"\u7c89\u8272\",\"EnglishName\":\"pink.apk\",\"Level\":1,\"ApkVersion\":\"4.72\",\"SkinVersion\":\"1.1\",\"UseTheme\":\"6_userinfo_a9\",\"HintLevel\":\"6_userinfo_a10\",\"DownloadUrl\":\"http://android.novelapp.example/AppTheme/pink/pink.apk\",\"CoverUrl\":\"http://android.novelapp.example/AppTheme/pink/pink_cover.png\",\"Length\":\"432K\",\"DisplayUrl\":\"http://android.novelapp.example/AppTheme/pink/pink_dis_1.png,http://android.novelapp.example/AppTheme/pink/pink_dis_2.png,http://android.novelapp.example/AppTheme/pink/pink_dis_3.png,http://android.novelapp.example/AppTheme/pink/pink_dis_4.png,http://android.novelapp.example/AppTheme/pink/pink_dis_5.png\"},"
                        + "{\"Name\":\"\u5c0f\u840c\u9e21\",\"ApkVersion\":\"4.72\",\"SkinVersion\":\"1.1\",\"EnglishName\":\"chicken.apk\",\"Level\":1,\"UseTheme\":\"6_userinfo_a13\",\"HintLevel\":\"6_userinfo_a14\",\"DownloadUrl\":\"http://android.novelapp.example/AppTheme/chicken/chicken.apk\",\"CoverUrl\":\"http://android.novelapp.example/AppTheme/chicken/chicken_cover.png\",\"Length\":\"302K\",\"DisplayUrl\":\"http://android.novelapp.example/AppTheme/chicken/chicken_dis_1.png,http://android.novelapp.example/AppTheme/chicken/chicken_dis_2.png,http://android.novelapp.example/AppTheme/chicken/chicken_dis_3.png,http://android.novelapp.example/AppTheme/chicken/chicken_dis_4.png,http://android.novelapp.example/AppTheme/chicken/chicken_dis_5.png\"}],"
                        + "\"EnableThirdPartyLoginMark\":\"false\",\"NickNameUrl\":\"http://android.novelapp.example/Acount/NickNameSet\",\"OfficialDownloadUrl\":\"http://android.novelapp.example/download/novelapp.apk?version=\",\"ChannelDownloadUrl\":\"http://down.novelapp.example\",\"AndroidPatchDownloadUrl\":\"http://android.novelapp.example/AppPatch/novelapp_android_patch.zip?version=\",\"IsNetHttps\":\"false\",\"IsApiHttps\":\"false\",\"ReadCheerTxt\":\"\","
                        + "\"ChapterEndLink\":{\"state\":1,\"huodongState\":0,\"title\":\"\u6295\u6708\u7968\",\"url\":\"http://android.novelapp.example/Info/Jiayou?bookid=\",\"content\":\"\u6295\u6708\u7968\u6da8\u7c89\u4e1d\u503c\uff0c\u652f\u6301\u4f5c\u8005\u4e48\u4e48\u54d2\uff0c\u53bb\u6295\u7968>\",\"iconUrl\":\"\",\"pageHeadState\":1}}");

                Gson gson = new Gson();
                // TypeToken keeps the generic type for Gson; malformed JSON throws and lands in
                // the catch below.
                Entity.ExpanderItemList ctlElements = gson.fromJson(controlStr, new TypeToken<Entity.ExpanderItemList>(){}.getType());

                Entity.ChapterEndLink chapterEndLink = ctlElements.ChapterEndLink;

                // A missing ChapterEndLink gives null here, so the next line throws
                // NullPointerException. chapterEndInfo stays null, and the next getReaderState
                // tries again.
                chapterEndInfo = buildChapterEndInfo(chapterEndLink);

                chapterEndInfo.status = book.getStatus();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public ReaderState getReaderState() {
        loadReadConfig();
        return chapterEndInfo;
    }

    /**
     * The chapter-end link the end-link row opens (ReadViewActions.onBuyClick).
     */
    @Override
    public ReaderState getState() {
        return getReaderState();
    }

    /**
     * Copies the chapter-end link into ReaderState fields and appends the book id to the url. For
     * example, "a?x=1" becomes "a?x=1&bookid=42", "a?bookid=" becomes "a?bookid=42", and "a"
     * becomes "a?bookid=42".
     */
    private ReaderState buildChapterEndInfo(Entity.ChapterEndLink chapterEndLink) {
        if(chapterEndLink == null) {
            return null;
        }
        ReaderState readerState = new ReaderState();

        // Field names do not line up: content goes to coverPath, huodongState to charging, iconUrl
        // to author, pageHeadState to level, state to mode, title to path, and the finished url to
        // title.
        readerState.coverPath = chapterEndLink.content;
        readerState.charging = chapterEndLink.huodongState;
        readerState.author = chapterEndLink.iconUrl;

        readerState.level = chapterEndLink.pageHeadState;
        readerState.mode = chapterEndLink.state;
        readerState.path = chapterEndLink.title;
        // A null url throws NullPointerException on the next line, which the catch in
        // loadReadConfig takes.
        String url = chapterEndLink.url;
        // The first test wins: "a?bookid=" contains "?" but ends with "bookid=", so only the id is
        // appended.
        if (url.endsWith("bookid=")) {
            url = url + book.getBookId();
        } else if (url.contains("?")) {
            url = url + "&bookid=" + book.getBookId();
        } else {
            url = url + "?bookid=" + book.getBookId();
        }
        readerState.title = url;
        return readerState;
    }

    /**
     * Catalog slot for the cursor: free books look it up in chapterIndexArray, others use the
     * cursor as is. With the array traced in buildChapterIndexArray, cursor 3 gives slot 2; -1
     * means no cursor.
     */
    public int getCurrentChapterIndex() {
        if (pageCursor == null) {
            return -1;
        }
        if (isFreeBook(book) && chapterIndexArray != null && pageCursor.getIndex() < chapterIndexArray.length) {
            return chapterIndexArray[pageCursor.getIndex()];
        }
        return pageCursor.getIndex();
    }

    @Override
    public boolean isLocalBook() {
        return DensityUtil.isFreeBook(book);
    }

    public boolean isFreeBook(BookInfo book) {
        return DensityUtil.isFreeBook(book);
    }

    @Override
    public BookInfo getBookInfo() {
        return book;
    }

    @Override
    public float getReadProgress() {
        float progress = 0;
        TextPage textPage = pageView.getCurVisibileFirstLine();
        if(textPage != null) {
            float line = textPage.getScrollOffset();
            int totalLine = textPage.getChapter().getWordCount();
            if(totalLine > 0) {
                progress = line * 100 / totalLine;
            }
        }
        // The menu's bar shows the place in the book: the chapter's share of it, then the part read.
        int count = book.getChapterCount();
        // Chapter index 2 of 10 with offset 50 of 200 gives 25, then (2 + 0.25) * 100 / 10 = 22.5.
        // With no chapters the chapter percent alone is returned.
        return count > 0 ? (getReadParams().getChapterIndex() + progress / 100) * 100 / count : progress;
    }

    public String getBookId() {
        return book.getBookId();
    }

    /**
     * Local books: shows the chapter onLoad positioned, at the offset of the read params. It runs
     * on the loader thread, so the view is touched on the UI thread.
     */
    @Override
    public void onReady() {
        // Status 1 makes isChapterUnlocked true before the render.
        book.getReadParams().setStatus(String.valueOf(1));
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }

    @Override
    public ReadParams getReadParams() {
        return book.getReadParams();
    }

    public List<ChapterInfo> getChapterList() {
        return chapterList;
    }

    @Override
    public ChapterInfo getChapterAt(int index) {
        if (!isChaptersEmpty() && index >= 0 && index < chapterList.size()) {
            return chapterList.get(index);
        } else {
            return null;
        }

    }

    public int getChapterCount() {
        return (chapterList != null) ? chapterList.size() : 0;
    }

    @Override
    public boolean isValid() {
        if (bookLoader != null) {
            return true;
        }
        String bookType = book.getType();
        String bookPath = book.getFilePath();
        if("txt".equals(bookType)) {
            bookLoader = new ContentRequest(bookPath, book.getReadParams().getChapterSource());
        } else if("umd".equals(bookType)) {
            bookLoader = new UmdBookParser(bookPath, book.getReadParams().getChapterSource());
        } else if("epub".equals(bookType)) {
            bookLoader = new EpubBookLoader(bookPath, book.getReadParams().getChapterId());
        }
        return bookLoader.load();
    }

    @Override
    public BookLoader getBookLoader() {
        return bookLoader;
    }

    @Override
    public void onLoad() {
        int chapterSize = 0;

        if (bookLoader.getChapters() != null) {
            chapterSize = bookLoader.getChapters().size();
        }

        Logger.verbose(log, "setLocalBookCatalogList------>chapter count: " + chapterSize);
        if (chapterSize == 0) {
            String filePath = book.getFilePath();
            if("txt".equals(book.getType())) {
                LoaderManager.getInstance().clearChapterCache(filePath);
            }
            // Counted again after the cache clear, and 0 is raised to 1, so the array always has
            // at least one position.
            int itemsCount = bookLoader.getChapters() != null ? bookLoader.getChapters().size() : 0;
            if (itemsCount <= 0) {
                itemsCount = 1;
            }
            book.setChapterCount(itemsCount);
            chapterIndexArray = new int[itemsCount];
            buildChapterIndexArray();
        } else {
            book.setChapterCount(chapterSize);
            chapterIndexArray = new int[chapterSize];
            buildChapterIndexArray();
        }
        bookLoader.release();
    }

    /**
     * Entries with a negative index are dropped. A local chapter is always stored (load status
     * 1). The chapter url is the href an EPUB chapter is read by.
     */
    private ChapterInfo toChapterInfo(ReadParams chapter) {
        if(chapter == null  || chapter.getChapterIndex() < 0) {
            return null;
        }
        ChapterInfo mChapter = new ChapterInfo();
        mChapter.setName(chapter.getChapterName());
        mChapter.setChapterUrl(chapter.getChapterUrl());
        mChapter.setCached(1);
        mChapter.setIndex(chapter.getChapterIndex());
        mChapter.setStartPos(chapter.getStartOffset());
        // The chapter's end offset is stored as its length.
        mChapter.setLength(chapter.getEndOffset());
        return mChapter;
    }

    /**
     * Converts the loader's chapters, dropping null ones and negative indexes. With none but a
     * positive total, one chapter spans 0 to total minus 1, so a total of 5000 gives length 4999.
     * Otherwise the list is empty.
     */
    private List<ChapterInfo> buildChapterList() {
        List<ChapterInfo> chapterList = new ArrayList<>();
        List<ReadParams> chapters = bookLoader.getChapters();
        if (chapters != null && chapters.size() > 0) {
            Logger.info(log, "getCatalogListFormFactory---->0000000000 size: " + chapters.size());

            for (ReadParams chapter : chapters) {
                ChapterInfo mChapter = toChapterInfo(chapter);
                if (mChapter != null) {
                    chapterList.add(mChapter);

                    Logger.debug(log, "getCatalogListFormFactory----->chapter id,index,name: "
                                    + mChapter.getId() + ", " + mChapter.getIndex() + ", "
                                    + mChapter.getName() + "---"
                                    + mChapter.getSource()
                    );
                }
            }
        } else if(bookLoader.getTotalNumber() > 0) {
            // No catalog: treat the whole file as a single chapter
            ChapterInfo chapter = new ChapterInfo();
            chapter.setId(String.valueOf(0));
            chapter.setIndex(0);
            chapter.setName("第一章");
            chapter.setStartPos(0L);
            chapter.setLength(bookLoader.getTotalNumber()-1);
            chapterList.add(chapter);

            Logger.debug(log, "getCatalogListFormFactory----->chapter id,index,name: "
                            + chapter.getId() + ", " + chapter.getIndex() + ", "
                            + chapter.getName() + "---"
                            + chapter.getSource()
            );
        }

        return chapterList;
    }

    private void buildChapterIndexArray() {
        chapterList = buildChapterList();
        if (chapterList != null && chapterList.size() > 0) {
            // Each position up to a chapter's index maps to that chapter's slot in the list
            int cid = 0;
            int aid = 0;
            // Trace: entries at indexes 0, 2 and 5 with 7 positions give [0,1,1,2,2,2,3].
            // Positions after the last entry get the list size, one past the end, which
            // getChapterAt and loadPageAt read as no entry.
            for (ChapterInfo chapter : chapterList) {
                // Entry indexes must rise along the list and stay below the chapter count, or this
                // writes past the array.
                while (aid <= chapter.getIndex()) {
                    chapterIndexArray[aid++] = cid;
                }
                cid++;
                aid = chapter.getIndex() + 1;
            }
            while (aid < book.getChapterCount()) {
                chapterIndexArray[aid++] = cid;
            }
        }

        // For free books the stored chapter id is a position, as showChapterPage writes it; a null
        // id starts at 0, and a non-numeric one throws NumberFormatException.
        int currentChapterIndex = 0;
        if (book.getReadParams().getChapterId() != null) {
            currentChapterIndex = Integer.parseInt(book.getReadParams().getChapterId());
        }

        Logger.debug(log, "setLocalBookCatalogItemIndexArray----->chapter id: " + currentChapterIndex);
        // The cursor takes the raw position here, not the mapped slot.
        updateCursor(currentChapterIndex);
        // The name comes from the mapped slot only when both the position and the slot are in
        // range.
        if (currentChapterIndex < chapterIndexArray.length) {
            if (chapterIndexArray[currentChapterIndex] < chapterList.size()) {
                if (!isChaptersEmpty()) {
                    book.getReadParams().setChapterName(chapterList.get(chapterIndexArray[currentChapterIndex]).getName());
                }
            }
        }
    }

    private boolean isChaptersEmpty() {
        return chapterList == null || chapterList.isEmpty();
    }

    /**
     * Last catalog size seen by setNetBookCatalogList; used only to log size changes.
     */
    private int lastChapterCount = 0;

    public void setNetBookCatalogList(List<ChapterInfo> list) {
        // Installs a net catalog. A stored id of the form -N is turned into a real id first. Then,
        // only when no catalog existed yet, the cursor moves to the entry with the stored id;
        // later catalogs replace the list without moving it. The chapter count follows the list
        // size, 0 for null.
        if (list != null && !list.isEmpty()) {
            resolveChapterId(book.getReadParams().getChapterId(), list);
        }

        if (chapterList == null && !isFreeBook(book) && list != null && !list.isEmpty()) {
            Logger.debug(log, "setNetBookCatalogList---->111111111------>");
            int chapterCount = list.size();
            String chapterId = book.getReadParams().getChapterId();
            for (int i = 0; i < chapterCount; i++) {
                // A null chapterId becomes "null" through String.valueOf, so it matches only an
                // entry whose id is that text.
                if (list.get(i).getId().equals(String.valueOf(chapterId))) {
                    updateCursor(i);
                    break;
                }
            }
        }
        chapterList = list;
        int chapterSize = (chapterList != null) ? chapterList.size() : 0;
        book.setChapterCount(chapterSize);
        Logger.debug(log, "setNetBookCatalogList---->2222222------>size: " + chapterSize);
        if (chapterSize > 0) {
            if (lastChapterCount != chapterSize) {
                Logger.debug(log, "setNetBookCatalogList---->3333333------>size: " + chapterSize);
                lastChapterCount = chapterSize;
            }
        }
    }

    // A chapter id of the form "-N" points at the N-th entry of the catalog
    private void resolveChapterId(String chapterId, List<ChapterInfo> chapterList) {
        if (TextUtils.isEmpty(chapterId) || !chapterId.startsWith("-")) {
            return;
        }
        int chapterSize = chapterList.size();

        String shiftNum = chapterId.substring(1);

        // -1 stays when the rest is not a number, and "-0" gives 0; both fail shift > 0, so the id
        // is left alone.
        int shift = -1;
        try {
            shift = Integer.valueOf(shiftNum);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (shift > 0) {
            ChapterInfo destChapterInfo;

            // In a 10-entry list, "-3" takes the id of list.get(3), and "-25" takes the last
            // entry's id.
            if (shift < chapterSize) {
                destChapterInfo = chapterList.get(shift);
            } else {
                destChapterInfo = chapterList.get(chapterSize - 1);
            }
            chapterId = destChapterInfo.getId();
            book.getReadParams().setChapterId(chapterId);
        }
    }

    public int mapChapterIndex(int chapterIndex) {
        // Free books only: positions inside the array become catalog slots. 0, negatives and
        // positions past the array pass through unchanged; a built array holds 0 at position 0
        // anyway.
        if (isFreeBook(book) && chapterIndexArray != null && chapterIndex < chapterIndexArray.length && chapterIndex > 0) {
            return chapterIndexArray[chapterIndex];
        }
        return chapterIndex;
    }

    public int getChapterIndex() {
        return getReadParams().getChapterIndex();
    }

    /**
     * No bounds check; callers test the result with jumpChapter.
     */
    @Override
    public int getChapter(boolean isNextChapter) {
        return isNextChapter ? getReadParams().getChapterIndex() + 1 : getReadParams().getChapterIndex() - 1;
    }

    @Override
    public boolean jumpChapter(int chapterIndex) {
        return (chapterIndex < book.getChapterCount() && chapterIndex >= 0);
    }

    public void setPageReady(boolean isPageReady) {
        // Only false does anything: the view is asked to lay out again.
        if (!isPageReady) {
            pageView.requestLayout();
        }
    }

    @Override
    public void setListener(BookReadListener pageListener) {
        pageTurner = pageListener;
    }

    @Override
    public BookReadListener getListener() {
        return pageTurner;
    }
    @Override
    public void onPreviousChapter() {
        int chapterIndex = getChapter(false);
        if(jumpChapter(chapterIndex)) {
            loadPageAt(chapterIndex, 0);
        } else {
            pageTurner.onError();
        }
    }
    @Override
    public void onNextChapter() {
        int chapterIndex = getChapter(true);
        if(jumpChapter(chapterIndex)) {
            loadPageAt(chapterIndex, 0);
        } else {
            pageTurner.onStateChanged(true);
        }
    }

    @Override
    public void jumpToPercent(float progress) {
        if(isVipRequired() || isLoadFailed() || isPurchaseRequired()) {
            return;
        }
        pageView.setProgress(progress);
    }

    @Override
    public void jumpTo(int newChapter, int readIndex) {
        Logger.debug(log, "onJumpChapter----->chapterId, progress: " + newChapter  + ", " + readIndex);
        if (!isChaptersEmpty()) {
            int newChapterIndex = findChapterIndex(String.valueOf(newChapter));
            if(jumpChapter(newChapterIndex)) {
                loadPageAt(newChapterIndex, readIndex);
            } else if(newChapterIndex < pageCursor.getIndex()) {
                pageTurner.onError();
            } else if(newChapterIndex > pageCursor.getIndex()) {
                pageTurner.onStateChanged(true);
            }
        } else {
            loading = true;
            pageTurner.onComplete();
        }
    }

    private void saveBookMark(Entity.BookMarkInfo bookMarkInfo) {
        // Adds a manual bookmark for the signed-in user unless AppManager already has it; a toast
        // reports saved or existing, and none shows when addBookMark returns 0 or less. A
        // non-numeric user id makes Integer.valueOf throw, which addBookMark catches.
        if (bookMarkInfo == null) {
            showToast("添加书签失败");
            return;
        }
        bookMarkInfo.userId = Integer.valueOf(UserSession.getUserId());

        if (!AppManager.getInstance().isBookMarkExist(bookMarkInfo)) {
            long res = AppManager.getInstance().addBookMark(bookMarkInfo);
            if (res > 0) {
                showToast("书签保存成功");
            }
        } else {
            showToast("书签已存在！");
        }
    }

    @Override
    public void addBookMark() {
        if (pageView.getCurVisibileFirstLine() == null) {
            return;
        }
        try {
            String bookType = book.getType();
            Entity.BookMarkInfo bookMarkInfo = new Entity.BookMarkInfo();
            if ("net".equals(bookType)) {
                if (isPurchaseRequired() || isLoadFailed() || isVipRequired()) {
                    ToastUtil.show("当前页面不支持添加书签");
                    return;
                }
                bookMarkInfo.reaProgress = String.valueOf(pageView.getCurVisibileFirstLine().getScrollOffset());
                bookMarkInfo.chapterContentLength = String.valueOf(pageView.getCurVisibileFirstLine().getChapter().getWordCount());
                bookMarkInfo.bookId = book.getBookId();
                bookMarkInfo.chapterId = book.getReadParams().getChapterId();
                bookMarkInfo.chapterName = book.getReadParams().getChapterName();
                bookMarkInfo.reference = pageView.getCurVisibileFirstLine().getText();

                bookMarkInfo.type = "6";
                bookMarkInfo.flag = "1";
                saveBookMark(bookMarkInfo);
                return;
            }
            if (DensityUtil.isSpecialType(bookType)) {
                bookMarkInfo.bookId = String.valueOf(0);
                bookMarkInfo.reaProgress = String.valueOf(pageView.getCurVisibileFirstLine().getScrollOffset());
                bookMarkInfo.chapterContentLength = String.valueOf(pageView.getCurVisibileFirstLine().getChapter().getWordCount());
                bookMarkInfo.fileName = book.getFilePath();
                bookMarkInfo.chapterId = book.getReadParams().getChapterId();
                bookMarkInfo.chapterName = book.getReadParams().getChapterName();
                bookMarkInfo.reference = pageView.getCurVisibileFirstLine().getText();

                bookMarkInfo.type = DensityUtil.typeOf(bookType);
                bookMarkInfo.flag = "1";
                saveBookMark(bookMarkInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Load status of the current chapter in the catalog: 1 once its text is stored.
     */
    @Override
    public void setState(int state) {
        if (chapterList == null || chapterList.isEmpty()) {
            return;
        }
        if (getCurrentChapterIndex() < chapterList.size()) {
            chapterList.get(getCurrentChapterIndex()).setCached(state);
        }
    }

    public int findChapterIndex(String cid) {
        // Linear search with TextUtils.equals, so a null id matches a null cid; returns the first
        // match or -1.
        if (!isChaptersEmpty()) {
            int chapterSize = chapterList.size();
            for (int i = 0; i < chapterSize; i++) {
                if (TextUtils.equals(chapterList.get(i).getId(), cid)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void onLoginSuccess() {
        if(!isChaptersEmpty()) {
            jumpToChapterIndexInternal(getReadParams().getChapterIndex());
        } else {
            loading = true;
            pageTurner.onComplete();
        }

    }

    private void jumpToChapterIndexInternal(int chapterIndex) {
        // In range it loads from the start. Out of range, a target below the cursor calls onError,
        // one above calls onStateChanged(false), and one equal to the cursor does nothing.
        if(jumpChapter(chapterIndex)) {
            loadPageAt(chapterIndex, 0);
        } else if(chapterIndex < pageCursor.getIndex()) {
            pageTurner.onError();
        } else if(chapterIndex > pageCursor.getIndex()) {
            pageTurner.onStateChanged(false);
        }
    }

    @Override
    public void onPause() {
        updateReadTime();
    }

    /**
     * Settings may change while no chapter is being fetched.
     */
    @Override
    public boolean isPageTurnEnabled() {
        return !loading;
    }

    @Override
    public void setPageTurnMode(PageTurnMode pageTurnMode) {

    }

    public void setPageTurnAnimation(boolean isEnable) {

    }

    public boolean isPreloading() {
        return false;
    }

    public void setAutoTurning(boolean isAutoTurn) {

    }

    public boolean isAutoTurning() {
        // False when no view is set.
        return pageView != null && pageView.isAutoTurning();
    }

    @Override
    public void onResume() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Time off screen is not counted: leaving counts the interval so far, coming back starts a
     * new one.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            startTime = System.currentTimeMillis();
        } else {
            updateReadTime();
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public boolean isLoadingState() {
        return isLocalBook();
    }

    @Override
    public ChapterInfo getCurrentChapter() {
        return getChapterAt(getCurrentChapterIndex());
    }

    @Override
    public ChapterInfo getCurrentPage() {
        return getCurrentChapter();
    }

    /**
     * The directory of a net book as the database holds it, made into the catalog: a chapter
     * counts as stored (load status 1) when its cache file exists.
     */
    @Override
    public void setChapterList(List<Entity.Chapter> chapters) {
        List<ChapterInfo> list = new ArrayList<>();
        if (chapters != null) {
            for (Entity.Chapter chapter : chapters) {
                ChapterInfo info = new ChapterInfo();
                // Indexes follow list position, 0, 1, 2 and so on, so each one equals its slot.
                info.setIndex(list.size());
                info.setBookId(chapter.BookId);
                info.setId(chapter.Id);
                info.setName(chapter.Title);
                info.setVip(chapter.IsVip);
                info.setDiscount(chapter.DisCount);
                info.setCached(FileUtils.exists(UrlConstants.CHAPTER_CACHE_PREFIX + chapter.BookId + "/" + chapter.Id) ? 1 : 0);
                list.add(info);
            }
        }
        setNetBookCatalogList(list);
    }

    /**
     * Loads the chapter at this index again, after a purchase or a retry.
     */
    @Override
    public void setPageMargin(int chapterIndex) {
        jumpToChapterIndexInternal(chapterIndex);
    }

    /**
     * Draws the current chapter again; a fetch under way still ends in reload.
     */
    @Override
    public void setPageMode(ChapterLoadMode position, boolean repaginate) {
        pageView.renderPage();
    }

    @Override
    public void refreshPage() {
        pageView.refresh();
    }

    /**
     * Jumps to the chapter at a fraction (0..1) of the book and returns the fraction shown.
     */
    @Override
    public float setBrightnessLevel(float fraction) {
        int count = book.getChapterCount();
        if (count <= 0 || isChaptersEmpty()) {
            return 0;
        }
        // A fraction of 0.35 over 10 chapters gives index 3 and returns 0.3. A fraction of 1.0 is
        // clamped to 9 and returns 0.9, and negative fractions give 0.
        int chapterIndex = Math.max(0, Math.min(count - 1, (int) (fraction * count)));
        // Asking for the chapter already shown only returns its fraction.
        if (chapterIndex != getReadParams().getChapterIndex()) {
            loadPageAt(chapterIndex, 0);
        }
        return chapterIndex / (float) count;
    }

    @Override
    public void applyTtsLoop(boolean showStatusBar) {
        ReadSettings.getInstance().setStatusBarVisible(showStatusBar);
        if (showStatusBar) {
            ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * The id of the next (true) or previous chapter, or null past either end. It does not move:
     * the voice service the menu starts next asks ReadActivity for the chapter turn.
     */
    @Override
    public String getPageText(boolean next) {
        int chapterIndex = getChapter(next);
        if (!jumpChapter(chapterIndex)) {
            return null;
        }
        // A local chapter's id is its position, as showChapterPage keeps it.
        return isLocalBook() ? String.valueOf(chapterIndex) : getChapterAt(chapterIndex).getId();
    }

    @Override
    public boolean isTextAvailable(String text) {
        return text != null;
    }

    /**
     * The menu's chapter buttons without a voice service: turns to the previous chapter, and the
     * listener hears of it when there is none.
     */
    @Override
    public void notifyNoPrevChapter() {
        onPreviousChapter();
    }

    @Override
    public void notifyNoNextChapter() {
        onNextChapter();
    }

    /**
     * The up-down reader shares a selection through SelectionOverlayView; there is no page image.
     */
    @Override
    public Bitmap getShareBitmap() {
        return null;
    }

    @Override
    public ReaderSettings getSettings() {
        return ReaderSettings.getInstance();
    }

    @Override
    public BookReadModel getReader() {
        return this;
    }


    /**
     * Shared by all instances; the tag is the class's simple name.
     */
    static protected final Logger.LogConfig log = new Logger.LogConfig() {
        @Override
        public String tag() {
            return ReadPresenter.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * What the presenter needs from the scrolling view. Several setters receive other settings
     * than their names say: setTextSize gets paragraph spacing, setParagraphSpace line spacing,
     * setLineSpace the font size. Follow the callers, not the names.
     */
    public interface PageView {
        void refresh();

        void setProgress(float progressPercent);

        void recycle();

        void renderPage();

        void clearPage();

        void requestLayout();

        /**
         * First visible line, or null when nothing is shown. Its scroll offset and chapter word
         * count are the position stored by saveProgress, addBookMark and commitReadProgress.
         */
        TextPage getCurVisibileFirstLine();

        boolean isAutoTurning();

        void setInfoBarVisibility(boolean isFullScreen);

        void setTheme(int themeIndex);

        void setLeftRightSpace(int leftRightSpace);

        void setLineSpace(int lineSpace);

        void setParagraphSpace(int paragraphSpace);

        void setScreenDirection(boolean isFullScreen);

        void setTextSize(int textSize);

        void setUpDownSpace(int upDownSpace);
    }
}
