/*
 * A shared base for bookshelf pages that inflates one layout holding a grid and a list, each
 * inside its own pull-to-refresh container, and routes taps, long presses and refreshes to hooks
 * that subclasses fill in. The constructor inflates the layout, looks up the views, attaches
 * listeners and then picks grid or list mode from the saved "bookshelf_grid_mode" setting, in that
 * order, because each step uses views found by the one before. Opening a book goes from openBook
 * through an asynchronous chapter directory request to goToReadActivity. The shared
 * hasChapterCache flag tells the response callback whether the reader was already opened from
 * stored data or still waits behind the loading dialog. A bottom dialog shown on long press fills
 * the detail view fields that bindBookItem later writes into.
 */
package com.nornenex.bookshelf.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.FileUtils;
import com.nornenex.account.StoragePaths;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.UserSession;
import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.webservice.Entity.Book;
import com.nornenex.app.webservice.Entity.BookMarkInfo;
import com.nornenex.app.webservice.Entity.Chapter;
import com.nornenex.app.webservice.Entity.ShelfRecommend;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.app.webservice.WebWrapper.GetBookDirectoryReq;
import com.nornenex.app.webservice.WebWrapper.GetBookDirectoryRsp;
import com.nornenex.bookread.page.BookMarkController;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookshelf.BookShelfAdapter2;
import com.nornenex.bookshelf.BookshelfAdapter;
import com.nornenex.bookshelf.adapter.ClickBookAdapter;
import com.nornenex.bookshelf.adapter.ClickBookAdapter.ViewHolder;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.view.autolayout.BaseDialog;
import com.nornenex.view.autolayout.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseShelfView implements OnRefreshListener, OnClickListener,
        OnItemClickListener, OnItemLongClickListener {

    /**
     * Log settings for this class, tagged with the simple class name and passed to each Logger
     * call here.
     */
    private static final Logger.LogConfig LOG = new Logger.LogConfig() {

        @Override
        public String tag() {
            return BaseShelfView.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Shelf type codes. Each public value is this private base plus a distinct offset from 1 to
     * 10, so all of them are different.
     */
    private static final int SHELF_BASE_TYPE = 67108864;
    public static final int SHELF_HISTORY_TYPE = 67108865;
    public static final int SHELF_RECENT_TYPE = 67108868;
    public static final int SHELF_SORT_TYPE = 67108872;
    public static final int SHELF_OTHER_TYPE = 67108870;
    public static final int SHELF_TAG_TYPE = 67108874;
    public static final int SHELF_CUSTOM_TYPE = 67108873;
    public static final int SHELF_FAV_TYPE = 67108866;
    public static final int SHELF_SEARCH_TYPE = 67108867;
    public static final int SHELF_LOCAL_TYPE = 67108869;
    public static final int SHELF_DOWNLOAD_TYPE = 67108871;


    protected Activity activity;
    protected SharedPreferences preferences;
    protected View rootView;
    /**
     * Starts as true, but updateViewMode overwrites it in the constructor with the stored
     * preference, which defaults to false (list mode).
     */
    protected boolean isGridMode = true;
    protected boolean isEditing;
    protected DatabaseHelper bookManager;
    protected ArrayList<Book> selectedBooks;
    /**
     * Count of books ticked in editing mode. It is changed in steps by changeSelectedBooksCount or
     * set directly through setSelectedBooksCount, and has no lower bound.
     */
    private int selectedBooksCount = 0;
    /**
     * 50dp converted to pixels for the current screen, for example 100 px at density 2.0.
     * updateViewMode uses it as the height of the recommendation bar.
     */
    protected int footerHeight;
    /**
     * Holds the constructor's type argument. setTabRefreshable and the login button handler
     * compare it with 0, 1 and 2.
     */
    protected int selectedIndex;
    protected RelativeLayout contentLayout;
    protected SwipeRefreshLayout gridSwipeRefresh;
    protected SwipeRefreshLayout listSwipeRefresh;
    protected ListView shelfListView;
    protected GridView shelfGridView;
    protected FrameLayout notLoginLayout;
    protected TextView notLoginButton;
    protected LinearLayout onlineErrorLayout;
    protected TextView favNullHint;
    protected BookshelfAdapter bookShelfHelper;
    protected LinearLayout recommendContentLayout;
    protected TextView recommendContentText;
    protected BookShelfAdapter2 shelfLoader;
    protected ClickBookAdapter clickBookAdapter;
    protected ListView clickBookList;
    protected TextView moreBooksButton;
    protected ImageView bookCoverImage;
    protected TextView bookNameText;
    protected TextView bookTypeText;
    protected TextView bookAuthorText;
    protected TextView lastReadChapterText;
    protected boolean isRecommendHidden;
    /**
     * Written by openBook and read by its asynchronous callback. It is true when a stored source
     * URL let the reader open at once. Each path through the callback resets it to false except
     * the early return on a finishing activity.
     */
    private boolean hasChapterCache = false;

    /**
     * The activity must be the main activity class, because changeSelectedBooksCount and openBook
     * cast it to that type. The view stays detached until a caller adds the result of getView to a
     * parent.
     */
    public BaseShelfView(Activity activity, int type) {
        this.activity = activity;
        selectedIndex = type;
        preferences = this.activity.getSharedPreferences("setting",
                Context.MODE_PRIVATE);
        isRecommendHidden = preferences.getBoolean("bookshelf_recommend", false);
        rootView = LayoutInflater.from(this.activity).inflate(R.layout.bookshelf_base_grid_layout,
                null);
        bookManager = AppManager.getWeakHandler();
        shelfLoader = new BookShelfAdapter2(this.activity, bookManager);
        bookShelfHelper = new BookshelfAdapter(this.activity);
        footerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.activity.getResources()
                .getDisplayMetrics());
        // initViews must run before bindListeners, which attaches listeners to the views it finds,
        // and before refreshShelfLayout, which toggles their visibility.
        initViews();
        bindListeners();
        refreshShelfLayout();

    }

    /**
     * Finds every view in the inflated root and gives both refresh containers the same four-colour
     * spinner.
     */
    private void initViews() {

        contentLayout = (RelativeLayout) rootView.findViewById(R.id.content_layout);
        gridSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        listSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.listView_swipe_refresh);
        notLoginLayout = (FrameLayout) rootView.findViewById(R.id.not_login);
        notLoginButton = (TextView) rootView.findViewById(R.id.not_login_btn);
        onlineErrorLayout = (LinearLayout) rootView.findViewById(R.id.online_error_layout);
        favNullHint = (TextView) rootView.findViewById(R.id.fav_null_hint);
        recommendContentLayout = (LinearLayout) rootView.findViewById(R.id.recommend_content_layout);
        recommendContentText = (TextView) rootView.findViewById(R.id.recommend_content);
        gridSwipeRefresh.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        listSwipeRefresh.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        shelfListView = (ListView) rootView.findViewById(R.id.shelf_list_view);
        // The footer holding the "more books" button is added only to the list view, so grid mode
        // has no such button.
        View footView = LayoutInflater.from(activity).inflate(R.layout.shelft_footview, null);
        moreBooksButton = (TextView) footView.findViewById(R.id.more_books);
        moreBooksButton.setOnClickListener(this);
        shelfListView.addFooterView(footView);
        shelfGridView = (GridView) rootView.findViewById(R.id.shelf_grid_view);
    }

    private void bindListeners() {

        // Pauses image loading while the grid or list is scrolled or flung, so covers load only
        // once scrolling stops.
        shelfGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true,
                true));
        shelfListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true,
                true));
        notLoginButton.setOnClickListener(this);
        onlineErrorLayout.setOnClickListener(this);
        shelfGridView.setOnItemClickListener(this);
        shelfGridView.setOnItemLongClickListener(this);
        shelfListView.setOnItemClickListener(this);
        shelfListView.setOnItemLongClickListener(this);
        gridSwipeRefresh.setOnRefreshListener(this);
        listSwipeRefresh.setOnRefreshListener(this);
        recommendContentLayout.setOnClickListener(this);
    }

    private void refreshShelfLayout() {

        updateViewMode();
        setTabRefreshable();
    }

    public View getView() {

        Logger.d(LOG, "getView: mSelectedIndex: " + selectedIndex);
        return rootView;
    }

    /**
     * Converts 10dp and 27dp side margins to pixels; at density 3.0 they become 30 and 81 px.
     * Shows only the container that matches the stored mode, and gives the recommendation bar the
     * matching margins with a height of footerHeight.
     */
    protected void updateViewMode() {

        int listViewMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity
                .getResources().getDisplayMetrics());
        int gridViewMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, activity
                .getResources().getDisplayMetrics());
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, footerHeight);
        isGridMode = preferences.getBoolean("bookshelf_grid_mode", false);
        if (isGridMode) {
            gridSwipeRefresh.setVisibility(View.VISIBLE);
            listSwipeRefresh.setVisibility(View.GONE);
            params.setMargins(gridViewMargin, 0, gridViewMargin, 0);
        } else {
            gridSwipeRefresh.setVisibility(View.GONE);
            listSwipeRefresh.setVisibility(View.VISIBLE);
            params.setMargins(listViewMargin, 0, listViewMargin, 0);
        }
        recommendContentLayout.setLayoutParams(params);
    }

    /**
     * Shelf types 0 and 2 turn off pull-to-refresh in both containers, type 1 turns it on, and any
     * other type keeps the layout's default.
     */
    private void setTabRefreshable() {

        Logger.d(LOG, "setTabRefreshable:" + selectedIndex);
        switch (selectedIndex) {
            case 0:
            case 2:
                gridSwipeRefresh.setEnabled(false);
                listSwipeRefresh.setEnabled(false);
                break;
            case 1:
                gridSwipeRefresh.setEnabled(true);
                listSwipeRefresh.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * Both refresh containers land here, and the call is passed to onShelfUpdated, which does
     * nothing unless a subclass overrides it.
     */
    @Override
    public void onRefresh() {

        onShelfUpdated();
    }

    protected abstract void onBookClicked(View target, int position);

    protected abstract void onBookLongClicked(View target, int position);

    protected void onShelfUpdated() {

    }

    /**
     * Called by clicking more books button
     */
    protected abstract void onMoreBooksClick();

    protected void onLoginClick() {

    }

    protected void onRetryClick() {

    }

    /**
     * Called when a row in the long-press dialog is tapped, with the book and group index taken
     * from that row's view holder.
     */
    protected void onBookSelected(View target, int position, Book book, int groupIndex) {

    }

    public int getSelectedBooksCount() {

        return selectedBooksCount;
    }

    public void setSelectedBooksCount(int count) {

        this.selectedBooksCount = count;
    }

    /**
     * Adds or removes one from the selected count without bounds checks, then passes the new total
     * to the host activity for display.
     */
    protected void changeSelectedBooksCount(boolean isSelect) {

        Logger.i(LOG, "changeSelectedBooksCount---->isAdd:" + isSelect);
        if (isSelect) {
            selectedBooksCount++;
        } else {
            selectedBooksCount--;
        }
        ((XXSYMainActivity) activity).updateSelectedCount(selectedBooksCount);
    }

    /**
     * Shows the loading dialog with the "loading chapter" text. openBook calls it when no source
     * URL is stored.
     */
    private void onHideLoading() {

        showLoadingDialog(R.string.loading_chapter);
    }

    LoadingDialog loadingDialog;

    /**
     * Creates the dialog once, on first use, and reuses it after that. onLoadError cancels it.
     */
    private void showLoadingDialog(int resId) {

        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.show(resId);
    }

    private void showLoadingDialog(String message) {

        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.setMessage(message);
    }

    /**
     * Cancels the loading dialog if it is showing. The work is posted to the UI thread because it
     * is also called from the chapter directory callback.
     */
    private void onLoadError() {
        Logger.i(LOG, "cancel progress dialog------");
        final BaseShelfView shelf = BaseShelfView.this;
        try {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (shelf.loadingDialog != null) {
                            if (shelf.loadingDialog.isShowing()) {
                                shelf.loadingDialog.cancel();
                            }
                        }
                    }
                });
            }

        }catch (Exception e){
            e.printStackTrace();
        }


    }

    private boolean onEmptyState() {

        if (loadingDialog != null) {
            return loadingDialog.isShowing();
        }
        return false;
    }

    /**
     * Posts the toast to the UI thread so it can be called from network callbacks. Exceptions from
     * posting are printed and ignored.
     */
    public void showToast(final String message) {
        try {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(message);
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.not_login_btn:

                // The login hook runs only on shelf type 1. On other shelves the button does
                // nothing.
                if (selectedIndex == 1) {
                    onLoginClick();
                }

                break;
            case R.id.more_books:

                onMoreBooksClick();
                break;
            case R.id.online_error_layout:

                onRetryClick();
                break;
            // Expects the bar's tag to hold a ShelfRecommend set before any click. Its jump URL is
            // passed to the detail activity under "web_activity_url".
            case R.id.recommend_content_layout:
                Logger.i(LOG, "toBookDetailActivity");
                ShelfRecommend recommend = (ShelfRecommend) v.getTag();
                Intent intent = new Intent(activity, XXSYBookDetailActivity.class);
                String link = recommend.JumpUrl;
                intent.putExtra("web_activity_url", link);
                intent.putExtra("use_txt_close", true);
                activity.startActivity(intent);
                ActivityTransition.applyForwardAnim(activity);
                break;

        }
    }

    /**
     * Long presses are ignored in editing mode, yet true is still returned in every case, so the
     * press is always consumed and no ordinary click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (!isEditing) {

            onBookLongClicked(view, position);
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.i(LOG, "onItemClick---->position: " + position);
        onBookClicked(view, position);
    }

    /**
     * The dialog shows itself from its constructor, so this one call both builds and displays it.
     */
    protected void showBookLongClickDialog() {
        new BookLongClickDialog(activity);
    }

    /**
     * Bottom sheet shown on long press. Its onCreate fills the outer class's detail view fields,
     * so bindBookItem works only once this dialog has been shown.
     */
    class BookLongClickDialog extends BaseDialog {

        public BookLongClickDialog(Context context) {
            super(context);
            this.setCancelable(true);
            this.setCanceledOnTouchOutside(true);
            // The dialog is shown only while the activity is alive, and any failure while showing
            // is printed rather than thrown.
            try {
                if (activity != null && !activity.isFinishing()) {
                    show();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected View createContentView() {

            return View.inflate(activity, R.layout.pop_book_longclick, null);
        }

        /**
         * Runs on first show. It places the window at the left edge with y set to the screen
         * height and gives it the full display width. Errors there are swallowed so the view
         * lookups below still run.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {

            final BookLongClickDialog dialog = this;
            super.onCreate(savedInstanceState);
            try {
                Window window = this.getWindow();
                WindowManager manager = activity.getWindowManager();

                window.setWindowAnimations(R.style.Animation_menuAnim);
                final Display display = manager.getDefaultDisplay();
                WindowManager.LayoutParams wl = this.getWindow()
                        .getAttributes();
                wl.x = 0;
                wl.y = manager.getDefaultDisplay().getHeight();
                wl.width = display.getWidth();

                this.getWindow().setAttributes(wl);
            } catch (Exception e) {
            }


            bookCoverImage = (ImageView) findViewById(R.id.click_book_img);
            bookNameText = (TextView) findViewById(R.id.click_book_name);
            bookTypeText = (TextView) findViewById(R.id.click_book_type);
            bookAuthorText = (TextView) findViewById(R.id.click_book_author_name);
            lastReadChapterText = (TextView) findViewById(R.id.click_book_read_chapter);
            clickBookList = (ListView) findViewById(R.id.click_book_list);
            // 点击书籍弹出Dialog的Item被点击
            clickBookList.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // Each row's tag is the adapter's ViewHolder, which carries the row's book and
                    // group index. The dialog closes after the hook runs.
                    ViewHolder holder = (ViewHolder) view.getTag();
                    Book book = holder.book;
                    onBookSelected(view, position, book, holder.groupIndex);
                    dialog.dismiss();
                }
            });
        }

    }


    /**
     * Fills the long-press dialog for one book. clickBookAdapter must be set beforehand, because
     * it becomes the dialog list's adapter.
     */
    protected void bindBookItem(Book book) {

        String bookCover = NetworkUtil.getCoverUrl(book.Id);
        try {
            ImageLoader.getInstance().displayImage(bookCover, bookCoverImage);
        } catch (Exception e) {
            Logger.e(LOG, "Display image failed");
        }
        bookNameText.setText(book.Title);
        // Looks up the bookmark using the literal "1" and the user token. With no bookmark, the
        // last-read line is left empty.
        BookMarkInfo bookMarkInfo = BookMarkController.getBookMarkByArgs(book.Id, "1",
                UserSession.getUserToken(activity));
        String lastReadChapter = bookMarkInfo == null ? "" : bookMarkInfo.chapterName;
        lastReadChapterText.setText(lastReadChapter);
        // A missing category is replaced with the default type string on the Book object itself,
        // so the change persists for later users of that object.
        if (TextUtils.isEmpty(book.ClassName)) {
            book.ClassName = activity.getString(R.string.init_type);
        }
        bookTypeText.setText(book.ClassName);
        bookAuthorText.setText(book.Author);
        clickBookList.setAdapter(clickBookAdapter);
    }

    /**
     * Same as the full overload, with isFromSearchActivity passed as false.
     */
    protected void openBook(final View view, final int position, final Book book,
                            final boolean isAnim, final boolean isOpenBookAnim, final int groupIndex) {
        openBook(view, position, book, isAnim, isOpenBookAnim, groupIndex, false);
    }


    /**
     * A null book or an empty id returns without feedback. The open animation plays only when the
     * caller asks for it and the "open_anim" setting, on by default, allows it.
     */
    protected void openBook(final View view, final int position, final Book book,
                            final boolean isAnim, final boolean isOpenBookAnim, final int groupIndex, final boolean isFromSearchActivity) {
        if (book == null) {
            return;
        }
        final boolean enabledBookAnim = preferences.getBoolean("open_anim", true);
        final String bookId = book.Id;
        if (TextUtils.isEmpty(bookId)) {
            Logger.i(LOG, "bookid is null");
            return;
        }
        String sourceLink = "";
        if (bookManager != null) {
            sourceLink = bookManager.getBookSourceUrl(bookId);
        }
        // A stored source URL counts as cached chapter data, so the reader opens at once and the
        // directory request below only refreshes it. Without the URL, the loading dialog is shown
        // and the reader opens only after the request succeeds.
        if (sourceLink != null && sourceLink.length() > 0) {
            hasChapterCache = true;
            if (isOpenBookAnim && enabledBookAnim) {
                ((XXSYMainActivity) activity).startOpenBookAnim(view, position,
                        book, isAnim, groupIndex);
            } else {
                goToReadActivity(position, book);
            }
        } else {
            hasChapterCache = false;
            onHideLoading();
        }
        // The request is always sent, with an empty source URL when the database helper is
        // missing. The callback may arrive after the user has left, so it stops early when the
        // activity is finishing.
        WebWrapper.getBookDirectory(new GetBookDirectoryReq(bookId, sourceLink, UserSession.getUserToken(activity)),
                new WebWrapper.GetBookDirectoryCb() {
                    @Override
                    public void onGetBookDirectory(int errCode, GetBookDirectoryRsp rsp) {
                        Logger.i(LOG, "" + errCode);
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (errCode == 0 && rsp != null) {
                            if (rsp.Code == 0) {
                                List<Chapter> chaptersList = rsp.Data;
                                // An empty chapter list in the cached case is ignored, because the
                                // reader is already open. In the uncached case the dialog is
                                // cancelled and the server's message is shown.
                                if (chaptersList == null || chaptersList.size() <= 0) {
                                    if (!hasChapterCache) {
                                        Logger.i(LOG, "");
                                        onLoadError();
                                        //加载失败
                                        showToast(rsp.Message);
                                    }
                                    hasChapterCache = false;

                                    return;
                                }

                                // Cached books have each returned chapter saved one by one.
                                // Uncached books have their stored chapters deleted and the new
                                // list inserted, and only then is the reader opened on the UI
                                // thread.
                                if (hasChapterCache) {
                                    for (Chapter chapter : chaptersList) {
                                        bookManager.saveChapter(chapter);
                                    }
                                } else {
                                    bookManager.deleteChapters(bookId);
                                    bookManager.insertChapters(chaptersList, bookId);
                                    try {
                                        if (activity != null) {

                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isOpenBookAnim && enabledBookAnim) {
                                                        ((XXSYMainActivity) activity).startOpenBookAnim(view, position,
                                                                book, isAnim, groupIndex);
                                                    } else {
                                                        goToReadActivity(position, book);
                                                    }
                                                }

                                            });

                                        }


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        } else if (!hasChapterCache) {
                            switch (errCode) {
                                case 9996:
                                    showToast("");
                                    break;
                                case 9997:
                                    showToast("");
                                    break;
                                case 9998:
                                    showToast("");
                                    break;
                                case 9999:
                                    showToast("");
                                    break;
                            }
                        }
                        // Every uncached path cancels the loading dialog here, including a
                        // successful load, where goToReadActivity cancels it as well. A non-zero
                        // response code in a successful transport reaches this point with no
                        // toast.
                        if (!hasChapterCache) {
                            onLoadError();
                        }
                        hasChapterCache = false;
                    }
                });
    }

    /**
     * Cancels any loading dialog, sets static fields on the history and favourites shelf classes,
     * and saves a reading record before starting the reader.
     */
    protected void goToReadActivity(int position, Book book) {
        onLoadError();
        HistoryShelfView.sTestMode = true;
        if (bookManager.isFavorite(UserSession.getUserId(), book.Id)) {
            FavShelfView.listItemClicked = true;
        }
        bookManager.saveBookRecord(book, book.Id);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        ReadParams params = new ReadParams();
        // With a bookmark for the user id, the reader resumes at its chapter, progress and content
        // length.
        BookMarkInfo bookMarkInfo = BookMarkController.getBookMarkByArgs(book.Id, "1",
                UserSession.getUserId());
        if (bookMarkInfo != null) {
            params.setChapterName(bookMarkInfo.chapterName);
            params.setChapterId(bookMarkInfo.chapterId);
            params.setReadProgress(bookMarkInfo.reaProgress);
            params.setChapterContentLength(bookMarkInfo.chapterContentLength);
        } else {
            // Without a bookmark, the reader starts at the first chapter file the database lists
            // that also exists under the book's local folder. For example, if the first listed
            // file is missing and the second exists, the second one's id is used.
            String bookPath = StoragePaths.getBookRootDir() + "/" + book.Id;
            if (FileUtils.exists(bookPath)) {
                List filesList;
                try {
                    filesList = bookManager.queryBookFiles(book.Id);
                    Logger.i(LOG, "goToReadActivity---file is exist");
                    String firstChapterId = null;
                    // 判断是否有目录，有目录以目录中的第一个为阅读的起点
                    if (filesList != null) {
                        for (int i = 0; i < filesList.size(); i++) {
                            if (FileUtils.exists(bookPath + "/"
                                    + filesList.get(i))) {
                                firstChapterId = "" + filesList.get(i);
                                break;
                            }
                        }
                    }
                    // If the query throws, these lines are skipped and the parameters keep only
                    // the book id, title and source set below.
                    params.setChapterId(firstChapterId);
                    params.setReadProgress("0");
                    params.setChapterContentLength("1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logger.i(LOG, "goToReadActivity---file is not exist");
                // With no local folder, a null chapter id is passed with progress "0" and length
                // "1".
                params.setChapterId(null);
                params.setReadProgress("0");
                params.setChapterContentLength("1");
            }
        }
        params.setBookId(book.Id);
        params.setBookName(book.Title);
        params.setSource("net");
        // The parameters and the book are both passed as Serializable extras under "params" and
        // "book".
        bundle.putSerializable("params", params);
        bundle.putSerializable("book", book);
        intent.putExtras(bundle);
        intent.setClass(activity, ReadActivity.class);
        activity.startActivity(intent);
        ActivityTransition.applyEnterAnim(activity);
    }

}
