/*
 * Shows the signed-in user's favourite books as a grid or a list, where some entries are folders
 * that open a panel listing their own books. FavShelfPresenter loads and sorts the data and
 * reports back through onBooksLoaded and onBookGroupsLoaded. Those callbacks fill books2 for the
 * main shelf and ungroupedBooks, folders, bookFolders and folderBookMap for selection, counting
 * and deletion. In edit mode each tap flips a Book's isChecked flag, and each folder entry keeps a
 * selectedSize badge. collectSelectedBooks turns those flags into selectedBooks just before a
 * delete or move is sent to the main activity. Deletion goes through DeleteHintDialog and then a
 * background thread, and the volatile canDelete flag keeps a second delete dialog from opening
 * while one runs.
 */
package com.nornenex.bookshelf.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.account.ActivityTransition;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.Entity.Book;
import com.nornenex.app.webservice.Entity.BookFolder;
import com.nornenex.app.webservice.Entity.BookMarkInfo;
import com.nornenex.app.webservice.Entity.User;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookdir.XXSYBookDirActivity;
import com.nornenex.bookread.page.BookMarkController;
import com.nornenex.bookshelf.adapter.ClickBookAdapter;
import com.nornenex.bookshelf.BookListAdapter;
import com.nornenex.bookshelf.BookListAdapter2;
import com.nornenex.bookshelf.adapter.BookShelfAdapter2;
import com.nornenex.bookshelf.adapter.BookShelfAdapter2.ItemViewHolder;
import com.nornenex.bookshelf.adapter.BookShelfAdapter2.OnCoverClickListener;
import com.nornenex.bookshelf.BookShelfAdapter3;
import com.nornenex.bookshelf.BookShelfAdapter3.ItemHolder;
import com.nornenex.bookshelf.BookShelfAdapter3.OnFolderClickListener;
import com.nornenex.bookshelf.FavShelfPresenter;
import com.nornenex.bookshelf.XXSYBookShelfFragment;
import com.nornenex.download.XXSYBookDownloadActivity;
import com.nornenex.login.LoginAccountActivity;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.thirdplatform.share.ShareDialog;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavShelfView extends BaseShelfView implements
        OnCoverClickListener, OnFolderClickListener, BookshelfListener {

    /**
     * Logger settings used by every log call in this class, with the simple class name as tag and
     * a log level of 0.
     */
    private static final Logger.LogConfig LOG2 = new Logger.LogConfig() {

        @Override
        public String tag() {
            return FavShelfView.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Refreshed from UserSession by onShelfUpdated and checkLoginState, or set by onUserLoaded;
     * its Id keys folder lookups, the folder cache and the server delete request.
     */
    private Entity.User user;
    private BookShelfAdapter2 gridAdapter;
    private BookShelfAdapter3 listAdapter;
    /**
     * Top-level shelf entries, where folders appear as Books with isFolder set; click positions
     * index into this list, and onBooksLoaded replaces it as a whole.
     */
    private ArrayList<Entity.Book> books2 = new ArrayList<Entity.Book>();
    private int sortType;
    /**
     * Folder entries as Books; batchSelectAll2 matches each Title against folderBookMap to set the
     * badge count.
     */
    private ArrayList<Entity.Book> folders = new ArrayList<Entity.Book>();
    private ArrayList<Entity.Book> ungroupedBooks = new ArrayList<Entity.Book>();
    /**
     * Folder records whose folderName and childCount decide which folderBookMap lists are walked;
     * several methods reload it from bookManager before use.
     */
    private List<Entity.BookFolder> bookFolders = new ArrayList<Entity.BookFolder>();
    /**
     * Maps a folder name to the books inside it; renaming, counting and selection all reach folder
     * books through this map.
     */
    private HashMap<String, ArrayList<Entity.Book>> folderBookMap = new HashMap<String, ArrayList<Entity.Book>>();
    private LinearLayout folderPanel;
    /**
     * Static, so it is shared by every instance; openBook sets it, and refreshFavList and
     * handleBackPressed read it to learn that a book was opened from this shelf.
     */
    public static boolean isReading = false;
    private FavShelfPresenter presenter;
    /**
     * 延迟弹出分享对话框
     */
	@SuppressLint("HandlerLeak")
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only a message with what 0 and a Book in obj opens the share dialog; onBookSelected
            // case 5 posts such messages.
            if (msg.what == 0 && msg.obj != null) {
                Book book = (Book) msg.obj;
                Logger.log(LOG2, "handleMessage bookId,bookTitle: "+book.Id + ", " + book.Title);
                new ShareDialog(activity, book.Id, book.Title);
            }
        }
    };
    private BookListAdapter folderGridAdapter;
    /**
     * Last tapped cell in the folder grid; resetHolderState hides its update marker and then
     * clears it.
     */
    private BookListAdapter.BookGridHolder gridBookHolder = null;
    private GridView categoryGrid;
    private ListView categoryList;
    private BookListAdapter2 folderListAdapter;
    private BookListAdapter2.BookListHolder listBookHolder = null;
    /**
     * Sort key given to presenter.sortBooks whenever a folder panel is opened or re-sorted.
     */
    private int sortOrder = 0;
    /**
     * Menu labels for the long-press dialog; onBookSelected reads its position argument as an
     * index into this array.
     */
    private String[] longClickItems;
    /**
     * Set and read only by DeleteHintDialog through the static accessors below.
     */
    private TextView deleteOkButton;
    private TextView deleteCancelButton;
    private int screenHeight;
	/**
	 * Static flag set true when a book is opened from the main grid or the folder list.
	 */
	public static boolean listItemClicked = false;

	/**
	 * Last main-grid cell tapped, which is either a book (onBookClicked) or a folder cover
	 * (onCoverClick); folder badge updates and resetHolderState work on it.
	 */
	private ItemViewHolder currentGridHolder = null;
    private ItemHolder currentListHolder = null;
    /**
     * The book most recently marked by the long-press menu; the next menu action unmarks it so
     * that only one menu-marked book carries isChecked.
     */
    Book lastCheckedBook = null;
    private ArrayList<Book> currentFolderBooks = new ArrayList<Book>();
    /**
     * Title of the open folder; refreshCurrentFolder, changeSortOrder and handleBackPressed use it
     * to find that folder again after the data reloads.
     */
    private String currentFolderName = null;

    private final int initialMode;
    private RelativeLayout categoryEditLayout;
    private EditText categoryTitleEdit;
    private TextView editSureButton;
    private TextView categoryTitle;
    private View cancelCategoryView;
    /**
     * Starts true and turns false once refreshFavorites runs; onResumeRefresh redraws only after
     * that.
     */
    private boolean canRefresh = true;
    /**
     * Volatile because the delete worker thread writes it while the UI thread reads it in
     * showDeleteDialog.
     */
    private volatile boolean canDelete;

    /**
     * Package-level static accessors that let DeleteHintDialog reach the private button fields;
     * each setter returns the button it stored.
     */
    static TextView setDeleteOkButton(FavShelfView view, TextView button) {
        view.deleteOkButton = button;
        return button;
    }

    static TextView setDeleteCancelButton(FavShelfView view, TextView button) {
        view.deleteCancelButton = button;
        return button;
    }

    static TextView getDeleteOkButton(FavShelfView view) {
        return view.deleteOkButton;
    }

    static TextView getDeleteCancelButton(FavShelfView view) {
        return view.deleteCancelButton;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    /**
     * The super call must run first because rootView, bookManager and selectedBooks all come from
     * BaseShelfView.
     */
    public FavShelfView(Activity activity, int shelfType) {
        super(activity, shelfType);
        initialMode = 0;
        canDelete = true;
        screenHeight = NetworkUtil.getScreenHeight();

        presenter = new FavShelfPresenter(this, activity);
        folderPanel = (LinearLayout) rootView.findViewById(R.id.fav_category_layout);
        categoryGrid = (GridView) rootView.findViewById(R.id.fav_category_grid_view);
        cancelCategoryView = rootView.findViewById(R.id.cancel_fav_category_view);
        categoryList = (ListView) rootView.findViewById(R.id.fav_category_list_view);
        categoryTitle = (TextView) rootView.findViewById(R.id.fav_category_title);
        categoryEditLayout = (RelativeLayout) rootView.findViewById(R.id.fav_category_edit_layout);
        categoryTitleEdit = (EditText) rootView.findViewById(R.id.fav_category_title_edit);
        editSureButton = (TextView) rootView.findViewById(R.id.fav_edit_sure);
        longClickItems = activity.getResources().getStringArray(R.array.fav_book_long_click_item);
        // The superclass may already have created the list, so a new one is made only when it is
        // null.
        if (selectedBooks == null) {
            selectedBooks = new ArrayList<Book>();
        }

        gridAdapter = new BookShelfAdapter2(this.activity, bookManager);
        gridAdapter.setOnCoverClickListener(this);
        listAdapter = new BookShelfAdapter3(this.activity, bookManager);
        listAdapter.setOnFolderClickListener(this);
        // The folder grid and list are both sized to half the screen height, multiplied before the
        // integer division; a 1921-pixel screen gives 960.
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, screenHeight * 1 / 2);
        categoryGrid.setLayoutParams(params1);
        // Image loading pauses while the folder views scroll or fling.
        categoryGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        folderGridAdapter = new BookListAdapter(this.activity, bookManager);

        categoryList.setLayoutParams(params1);
        categoryList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        folderListAdapter = new BookListAdapter2(this.activity, bookManager);
        categoryTitle.setOnClickListener(this);
        editSureButton.setOnClickListener(this);
        cancelCategoryView.setOnClickListener(this);
        // Must run after the folder views and categoryTitleEdit are found, because the listeners
        // are attached to them.
        setupListeners();
    }

    public void refreshFavorites(boolean resetScrolled) {
        // Marks that a refresh was asked for, which lets onResumeRefresh redraw from books2 later.
        canRefresh = false;
        presenter.refreshFavorites(resetScrolled);
    }

    public void loadFavorites() {
        presenter.loadFavData();
    }

    /**
     * Offline, this falls back to presenter.refreshFavorites(true) instead of a network load.
     */
    public void refreshShelfLayout() {
        // With a connection the presenter syncs from the server; without one it falls back to a
        // local refresh that resets the scroll position.
        if (NetworkUtil.isNetworkConnected()) {
            presenter.syncFavorites();
        } else {
            refreshFavorites(true);
        }
    }

    @Override
    public void onUserLoaded(User user) {
        this.user = user;
        // A signed-in user hides the login prompt and starts both refresh spinners. Any open
        // rename layout or folder panel is closed one level through handleBackPressed.
        notLoginLayout.setVisibility(user.bLogin ? View.GONE : View.VISIBLE);
        if (user.bLogin) {
            startRefreshing();
        }
        if (isEditPanelShowing()) {
            handleBackPressed();
        }
    }

    @Override
    public void onBooksLoaded(ArrayList<Book> books2) {
        // Stops every loading indicator and allows deleting again before rebinding. The same
        // method is reused as a plain redraw by handleBackPressed, onResumeRefresh and reloadAll.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        if (gridSwipeRefresh != null && gridSwipeRefresh.isRefreshing()) {
            gridSwipeRefresh.setRefreshing(false);
        }
        if (listSwipeRefresh != null && listSwipeRefresh.isRefreshing()) {
            listSwipeRefresh.setRefreshing(false);
        }
        canDelete = true;

        this.books2 = books2;

        // Only the adapter for the current mode gets the data and is attached; the other keeps its
        // old list until the mode changes and reloadAll runs.
        if (isGridMode) {
            gridAdapter.setBooks(this.books2, isEditing);
            shelfGridView.setAdapter(gridAdapter);
            gridAdapter.notifyDataSetChanged();
        } else {
            listAdapter.setBooks(this.books2, isEditing);
            shelfListView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
        }
        presenter.onResume();
        // Rebinds an open folder panel so that it shows the freshly loaded folder contents.
        refreshCurrentFolder();
    }

    @Override
    public void onBookGroupsLoaded(ArrayList<Book> favBooks,
            ArrayList<Book> otherBooks, List<BookFolder> bookFolders,
            HashMap<String, ArrayList<Book>> bookFavoritesMap) {
        // The lists are stored as given, so later isChecked and selectedSize changes made here act
        // on the presenter's Book objects.
        this.bookFolders = bookFolders;
        ungroupedBooks = otherBooks;
        folders = favBooks;
        this.folderBookMap = bookFavoritesMap;
    }

    @Override
    public void onShowLoading() {
        ((XXSYMainActivity) activity)
                .sendMessage(XXSYBookShelfFragment.MSG_GET_BOOKCASE, null);
    }

    @Override
    public void onHideLoading() {
        // Shows the online error layout; onRetryClick hides it again.
        onlineErrorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadError() {
        // Stops both spinners after a failed load so neither keeps spinning.
        gridSwipeRefresh.setRefreshing(false);
        listSwipeRefresh.setRefreshing(false);
    }

    public void startRefreshing() {
        gridSwipeRefresh.setRefreshing(true);
        listSwipeRefresh.setRefreshing(true);
    }

    @Override
    protected void onShelfUpdated() {
        // Only a signed-in user who is not editing and has a connection gets a sync and a
        // recommendation request. Each of the three other paths shows a toast and stops both
        // spinners.
        user = UserSession.getUser();
        if (user == null || !user.bLogin) {
            ToastUtil.show(R.string.login_first);
            gridSwipeRefresh.setRefreshing(false);
            listSwipeRefresh.setRefreshing(false);
            return;
        }
        if (!isEditing) {
            if (activity != null && NetworkUtil.isNetworkConnected()) {
                presenter.syncFavorites();
                ((XXSYMainActivity) activity)
                        .sendMessage(XXSYBookShelfFragment.MSG_SHELF_RECOMMEND, null);
            } else {
                ToastUtil.show(R.string.net_error);
                gridSwipeRefresh.setRefreshing(false);
                listSwipeRefresh.setRefreshing(false);
            }
        } else {
            ToastUtil.show("请先取消编辑状态，再刷新");
            gridSwipeRefresh.setRefreshing(false);
            listSwipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected void onLoginClick() {
        Logger.log(LOG2, "FavShelfView implement Login.");
        Intent intent = null;
        intent = new Intent(activity, LoginAccountActivity.class);
        activity.startActivity(intent);
        ActivityTransition.applyTransition(activity);
    }

    @Override
    protected void onRetryClick() {
        // Offline, the error layout stays visible and nothing is requested.
        if (!NetworkUtil.isNetworkConnected()) {
            ToastUtil.show(R.string.net_error);
            return;
        }

        onlineErrorLayout.setVisibility(View.GONE);
        presenter.syncFavorites();
        gridSwipeRefresh.setRefreshing(true);
        listSwipeRefresh.setRefreshing(true);
    }

    @Override
    protected void onMoreBooksClick() {
        // In edit mode the book city tab stays closed and a toast is shown instead.
        if (!isEditing) {
            openBookCityTab();
        } else {
            ToastUtil.show("批量操作状态下不可使用该功能");
        }
    }

    private void openBookCityTab() {
        ((XXSYMainActivity) activity).onTabChanged("bookcity");
        ((XXSYMainActivity) activity).selectBookCityTab();
        UmengAnalytics.onEvent(activity, "collect_more");
    }

    public void refreshFavList() {
        try {
            // After a book was opened from this shelf only the tapped cell's markers are reset,
            // not the whole shelf; otherwise the favourites reload.
            if (isReading) {
                resetHolderState();
            } else {
                presenter.loadFavData();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the update marker on the last tapped cells and, in list mode, rewrites the reading
     * progress text from the stored bookmark. Each holder is set to null afterwards so that a
     * later call cannot change a recycled view. Grid mode never reloads here; list mode reloads
     * only when no main list row was tapped.
     */
    private void resetHolderState() {
        Logger.log(LOG2, "mFavCategoryBookItemHolder:" + gridBookHolder
                + "; holder:" + currentGridHolder);
        if (isGridMode) {
            if (gridBookHolder != null) {
                if (gridBookHolder.update.getVisibility() == View.VISIBLE) {
                    gridBookHolder.update.setVisibility(View.GONE);
                }
                gridBookHolder = null;
            }
            if (currentGridHolder == null) {
                Logger.log(LOG2,
                        "refreshFav------holder is null");
            } else {
                Logger.log(LOG2,
                        "refreshFav------holder is not null");
                if (currentGridHolder.updateIcon.getVisibility() == View.VISIBLE) {
                    currentGridHolder.updateIcon.setVisibility(View.GONE);
                }
                currentGridHolder = null;
            }
        } else {
            if (listBookHolder != null) {
                if (listBookHolder.update.getVisibility() == View.VISIBLE) {
                    listBookHolder.update.setVisibility(View.GONE);
                }
                // Without a bookmark the row shows the not-started text; otherwise it shows the
                // bookmarked chapterName.
                BookMarkInfo bookmarkInfo1 = BookMarkController
                        .getBookMarkByArgs(listBookHolder.book.Id, "1",
                                UserSession.getUserId(activity));
                String text = "";
                if (null == bookmarkInfo1) {
                    text = "刚开始读";
                } else {
                    text = "阅读至：" + bookmarkInfo1.chapterName;
                }
                listBookHolder.bookRecord.setText(text);
                listBookHolder = null;
            }
            if (currentListHolder == null) {
                Logger.log(LOG2,
                        "refreshFav------listHolder is null");
                presenter.loadFavData();
            } else {
                Logger.log(LOG2,
                        "refreshFav------listHolder is not null");
                if (currentListHolder.update.getVisibility() == View.VISIBLE) {
                    currentListHolder.update.setVisibility(View.GONE);
                }
                BookMarkInfo bookmarkInfo = BookMarkController
                        .getBookMarkByArgs(currentListHolder.book.Id, "1",
                                UserSession.getUserId(activity));
                String text = "";
                if (null == bookmarkInfo) {
                    text = "刚开始读";
                } else {
                    text = "阅读至：" + bookmarkInfo.chapterName;
                }
                currentListHolder.bookRecord.setText(text);
                currentListHolder = null;
            }
        }
    }

    /**
     * Folder cells return at once because onCoverClick and onFolderClick open them. In
     * grid mode, a position at or past books2.size() is a cell after the last book, which opens
     * the book city tab outside edit mode. Exceptions are swallowed, so a failed click does
     * nothing visible.
     */
    @Override
    protected void onBookClicked(View view, int pos) {
        try {
	        Logger.info(LOG2, "Fav onItemClick pos:" + pos);
	        if (isGridMode) {
	            // The tag is the adapter's ItemViewHolder; keeping it lets resetHolderState and
	            // the folder badge code update this cell later.
	            currentGridHolder = (ItemViewHolder) view.getTag();
	            if (currentGridHolder.book.isFolder) {
	                return;
	            }
                if (pos < books2.size()) {
	                if (isEditing) {
	                    currentGridHolder.checkBox.toggle();
	                    Logger.log(LOG2,
	                            "favBook: onItemClick: editState:"
	                                    + isEditing
	                                    + ",box checkState:"
	                                    + currentGridHolder.checkBox.isChecked());
	                    // The check state is copied onto the Book because the views are recycled;
	                    // the cover shadow is selected while the book is unchecked and the check
	                    // image while it is checked.
	                    currentGridHolder.book.isChecked = currentGridHolder.checkBox
	                            .isChecked();
	                    currentGridHolder.coverShadow
	                            .setSelected(!currentGridHolder.checkBox
	                                    .isChecked());
	                    currentGridHolder.checkImg
	                            .setSelected(currentGridHolder.checkBox
	                                    .isChecked());
	                    // The base-class selection count is moved first, then the select-all
	                    // control is recomputed from all Book flags.
	                    changeSelectedBooksCount(currentGridHolder.checkBox
	                            .isChecked());
	                    updateSelectAllState();
                    } else if (books2 == null || books2.size() <= 0 || pos >= books2.size()) {
                        ToastUtil.show("操作错误，请下拉刷新后重试！");
                    } else {
		                listItemClicked = true;
		                Book book = books2.get(pos);
		                // The last argument is footerHeight only while the recommendation bar is
		                // visible, and 0 otherwise.
		                openBook(view, pos, book, false,
		                        true,
                                recommendContentLayout.getVisibility() == View.VISIBLE
                                        ? footerHeight : 0
		                );
	                }
	            } else {
	                if (isEditing) {
	                    ToastUtil.show("批量操作状态下不可使用该功能");
	                } else {
	                    openBookCityTab();
	                }
	            }
	        } else {
	            // The list has no cell after the last book, so a position out of range falls
	            // through to the refresh toast below.
	            currentListHolder = (ItemHolder) view.getTag();
	            if (currentListHolder.book.isFolder) {
	                return;
	            }
                if (isEditing) {
                    currentListHolder.checkBox.toggle();
                    Logger.log(LOG2,
                            "favBook: onItemClick: editState:" + isEditing
                                    + ",box checkState:"
                                    + currentListHolder.checkBox.isChecked());
                    currentListHolder.book.isChecked = currentListHolder.checkBox
                            .isChecked();
                    changeSelectedBooksCount(currentListHolder.checkBox
                            .isChecked());
                    updateSelectAllState();
                } else if (books2 == null || books2.size() <= 0 || pos >= books2.size()) {
                    ToastUtil.show("操作错误，请下拉刷新后重试！");
                } else {
                    Book book = books2.get(pos);
	                openBook(view, pos, book, false,
	                        true,
                            recommendContentLayout.getVisibility() == View.VISIBLE
                                    ? footerHeight : 0);
	            }
	        }
        } catch (Exception e) {
        }
    
    }

    @Override
    protected void onBookLongClicked(View view, int pos) {
    	// A position equal to books2.size() is the extra cell after the last book, which has no
    	// menu.
    	if (pos == books2.size()) {
            return;
        }
    	Book book;
    	if (isGridMode) {
    		ItemViewHolder holder = (ItemViewHolder) view.getTag();
    		book = holder.book;
    	} else {
    		ItemHolder holder = (ItemHolder) view.getTag();
    		book = holder.book;
    	}
    	// Folders and empty holders get no menu. The adapter is built after the dialog is shown,
    	// and bindBookItem then fills it for this book.
    	if (book != null && !book.isFolder) {
            showBookLongClickDialog();
            clickBookAdapter = new ClickBookAdapter(activity,
                    longClickItems, book, pos);
            bindBookItem(book);
    	}
    }

    @Override
    protected void onBookSelected(View parent, int position, Book currentBook,
            int currentId) {
        Logger.log(LOG2, "name click: " + longClickItems[position]);
        Intent intent = new Intent();
        switch (position) {
        case 0:
            // A user id of "0" is treated as logged out here, as in onResumeRefresh, so the
            // download page opens only for a signed-in user.
            if ("0".equals(UserSession.getUserId(activity))) {
                Intent intenf = new Intent(
                        activity,
                        LoginAccountActivity.class);
                activity.startActivity(intenf);
                ActivityTransition.applyTransition(activity);
            } else {
                Intent intenf = new Intent(activity, XXSYBookDownloadActivity.class);
                intenf.putExtra("web_activity_url", UrlConstants.DOWNLOAD_URL + currentBook.Id + "&stat_page=6_download_p502");
                intenf.putExtra("bookName", currentBook.Title);
                intenf.putExtra("bookId", currentBook.Id);
                activity.startActivity(intenf);
                ActivityTransition.applyTransition(activity);
            }
            break;
        case 1: // 书籍详情
            intent.putExtra("web_activity_url", UrlConstants.DETAIL_URL
                    + currentBook.Id + "&stat_page=6_detail_p502");
            intent.setClass(activity, XXSYBookDetailActivity.class);
            intent.putExtra("use_txt_close", true);
            ((XXSYMainActivity) activity).startActivity(intent);
            ActivityTransition.applyTransition(activity);
            break;
        case 2: // 章节目录
            BookMarkInfo bookmarkInfo = BookMarkController.getBookMarkByArgs(
                    currentBook.Id, "1", UserSession.getUserId(activity));
            intent.putExtra("bookid", currentBook.Id);
            intent.putExtra("bookname", currentBook.Title);
            // Without a bookmark the chapter list opens with chapter id "0".
            intent.putExtra("currentchapterid", (bookmarkInfo != null) ? bookmarkInfo.chapterId : "0");
            intent.putExtra("type", 0);
            intent.setClass(activity, XXSYBookDirActivity.class);
            ((XXSYMainActivity) activity).startActivity(intent);
            ActivityTransition.applyTransition(activity);
            break;
        case 3:
            // Moves the single menu mark to this book so that collectSelectedBooks picks it up
            // when the main activity acts on the message.
            if (lastCheckedBook != null) {
                lastCheckedBook.isChecked = false;
            }
            currentBook.isChecked = true;
            ((XXSYMainActivity) activity).sendMessage(
                    67108872, null);
            lastCheckedBook = currentBook;
            break;
        // Marks the book and opens the confirmation; if the user confirms, deleteSelectedBooks
        // finds the mark through collectSelectedBooks.
        case 4: // 删除书籍
            if (lastCheckedBook != null) {
                lastCheckedBook.isChecked = false;
            }
            currentBook.isChecked = true;
            showDeleteDialog();
            lastCheckedBook = currentBook;
            break;
        case 5:
            // The Book rides in msg.obj; eventHandler opens the share dialog when the 300 ms delay
            // ends.
            Message msg = eventHandler.obtainMessage();
            msg.what = 0;
            msg.obj = currentBook;
            eventHandler.sendMessageDelayed(msg, 300);
            break;
        }
    }
    
    public boolean isEditPanelShowing() {
        // True while either the rename layout or the folder panel is on screen.
        return (categoryEditLayout != null
                && categoryEditLayout.getVisibility() == View.VISIBLE)
                || (folderPanel != null && folderPanel.getVisibility() == View.VISIBLE);
    }

    public void handleBackPressed() {
        // Closes one layer per call: the rename layout first, with the keyboard hidden, and only
        // then the folder panel.
        if (categoryEditLayout != null
                && categoryEditLayout.getVisibility() == View.VISIBLE) {
            categoryEditLayout.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } else if (folderPanel != null
                && folderPanel.getVisibility() == View.VISIBLE) {
            folderPanel.setVisibility(View.GONE);
            // In edit mode the folder badge is rebuilt from the check flags of its books before
            // the shelf redraws; with 3 of 5 books checked, selectedSize becomes 3.
            if (isEditing) {
            	isReading = false;
            	Book currentBook = null;
            	// The folder entry is found by matching its Title against currentFolderName; if
            	// none matches, the count is skipped.
            	for (Book b : books2) {
            		if (b.isFolder) {
            			if (currentFolderName != null && currentFolderName.equals(b.Title)) {
            				currentBook = b;
            				break;
            			}
            		}
            	}
            	if (currentBook != null) {
            		currentBook.selectedSize = 0;
            	}
            	if (currentFolderBooks != null && currentFolderBooks.size() > 0) {
            		for (Book book : currentFolderBooks) {
            			if (book.isChecked) {
            				if (currentBook != null) {
            					currentBook.selectedSize++;
            				}
            			}
            		}
            	}
            	onBooksLoaded(books2);
            } else if (isReading) {
                isReading = false;
                presenter.loadFavData();
            }

        }
    }

    /**
     * Rejects any typed insert that contains a space. Only inserts that make the text longer are
     * checked, and the inserted slice is taken as the length difference counted from start. For
     * example, with "ab" and " c" typed at 2, the difference is 2 and substring(2, 4) is " c", so
     * the text goes back to "ab" with the caret at 2. The setText call re-enters this watcher with
     * shorter text, which the length check lets through.
     */
    private void setupListeners() {
        categoryTitleEdit.addTextChangedListener(new TextWatcher() {
            // Filled by beforeTextChanged, which runs before onTextChanged for each edit, so it
            // holds the text as it was before the insert.
            private String previousText = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                String newText = s.toString();
                int subTextLength = s.length() - previousText.length();
                if (subTextLength > 0) {
                    char[] chars = newText.substring(start, subTextLength + start)
                            .toCharArray();
                    boolean containSpaces = false;
                    for (char ch : chars) {
                        if (ch == ' ') {
                            containSpaces = true;
                            break;
                        }
                    }
                    if (containSpaces) {
                        categoryTitleEdit.setText(previousText);
                        categoryTitleEdit.setSelection(start);
                        ToastUtil.show(R.string.category_space);
                        return;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                previousText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        categoryGrid
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        // Long press opens the book menu only outside edit mode; returning true
                        // consumes the press so no click follows.
                        if (!isEditing) {
                            Book currentBook = ((BookListAdapter.BookGridHolder) view
                                    .getTag()).book;
                            showBookLongClickDialog();
                            clickBookAdapter = new ClickBookAdapter(activity,
                                    longClickItems, currentBook, position);
                            bindBookItem(currentBook);
                        }
                        return true;
                    }
                });
        categoryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (!isEditing) {
                    Book currentBook = ((BookListAdapter2.BookListHolder) view
                            .getTag()).book;
                    showBookLongClickDialog();
                    clickBookAdapter = new ClickBookAdapter(activity,
                            longClickItems, currentBook, position);
                    bindBookItem(currentBook);
                }
                return true;
            }
        });
        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                // A cell without a holder tag cannot be acted on, so a toast is shown and nothing
                // else happens.
                gridBookHolder = (BookListAdapter.BookGridHolder) v.getTag();
                if (gridBookHolder == null) {
                    ToastUtil.show("文件夹已损坏");
                    return;
                }
                if (isEditing) {
                    gridBookHolder.checkBox.toggle();
                    Logger.log(LOG2,
                            "favBook: onItemClick: editState:" + isEditing
                                    + ",box checkState:"
                                    + gridBookHolder.checkBox.isChecked());
                    gridBookHolder.book.isChecked = gridBookHolder.checkBox.isChecked();
                    gridBookHolder.coverShadow
                            .setSelected(!gridBookHolder.checkBox.isChecked());
                    gridBookHolder.checkImg
                            .setSelected(gridBookHolder.checkBox.isChecked());
                    changeSelectedBooksCount(gridBookHolder.checkBox.isChecked());
                    
                    // The folder's badge count lives on the folder cell that onCoverClick
                    // stored in currentGridHolder. It goes up or down with each toggle and is
                    // clamped at 0.
                    if (gridBookHolder.checkBox.isChecked()) {
                        if (currentGridHolder != null) {
                            currentGridHolder.book.selectedSize++;
                        }
                    } else if (currentGridHolder != null) {
                        currentGridHolder.book.selectedSize--;
                        if (currentGridHolder.book.selectedSize < 0) {
                            currentGridHolder.book.selectedSize = 0;
                        }
                    }
                    updateSelectAllState();
                } else {
                    // A holder whose book is null is reported with a toast instead of being
                    // opened.
                    Book currentBook = gridBookHolder.book;
                    if (currentBook != null) {
                        openBook(v, position, currentBook, false, true, 0);
                    } else {
                        ToastUtil.show("该书已下架");
                    }
                }
            }
        });
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                listBookHolder = (BookListAdapter2.BookListHolder) v.getTag();
                if (listBookHolder == null) {
                    ToastUtil.show("文件夹已损坏");
                    return;
                }
                if (isEditing) {
                    listBookHolder.checkBox.toggle();
                    Logger.log(LOG2,
                            "favBook: onItemClick: editState:" + isEditing
                                    + ",box checkState:"
                                    + listBookHolder.checkBox.isChecked());
                    listBookHolder.book.isChecked = listBookHolder.checkBox
                            .isChecked();
                    changeSelectedBooksCount(listBookHolder.checkBox.isChecked());
                    // Same badge bookkeeping as the grid panel, using the folder row that
                    // onFolderClick stored in currentListHolder.
                    if (listBookHolder.checkBox.isChecked()) {
                        if (currentListHolder != null) {
                            currentListHolder.book.selectedSize++;
                        }
                    } else if (currentListHolder != null) {
                        currentListHolder.book.selectedSize--;
                        if (currentListHolder.book.selectedSize < 0) {
                            currentListHolder.book.selectedSize = 0;
                        }
                    }
                    updateSelectAllState();
                } else {
                    Book currentBook = listBookHolder.book;
                    if (currentBook != null) {
                        listItemClicked = true;
                        openBook(v, position, currentBook, false, true, 0);
                    } else {
                        ToastUtil.show("该书已下架");
                    }
                }
            }
        });
    }

    @Override
    public void onCoverClick(View v) {
        // A cover tapped in the main grid shows the folder in grid form and records the folder
        // cell for badge updates.
        categoryList.setVisibility(View.GONE);
        categoryGrid.setVisibility(View.VISIBLE);

        currentGridHolder = (ItemViewHolder) v.getTag();
        Book folder = currentGridHolder.book;
        currentFolderName = folder.Title;
        Logger.log(LOG2, "onFolderClick:" + folder.Title);
        showCategory(folder.Title);
    }

    @Override
    public void onFolderClick(View v) {
        // A folder row tapped in the main list shows the folder in list form and records the row
        // for badge updates.
        categoryList.setVisibility(View.VISIBLE);
        categoryGrid.setVisibility(View.GONE);

        currentListHolder = (ItemHolder) v.getTag();
        Book folder = currentListHolder.book;
        currentFolderName = folder.Title;
        Logger.log(LOG2, "onFolderClick:" + folder.Title);
        showCategory(folder.Title);
    }

    private void showCategory(String folderName) {
        // A name missing from the map counts as an empty folder. An empty folder only shows a
        // toast, and the panel stays closed.
        currentFolderBooks = folderBookMap.get(folderName);
        if (currentFolderBooks == null) {
            currentFolderBooks = new ArrayList<Book>();
        }
        int size = currentFolderBooks.size();
        if (size > 0) {
            // The list is sorted with the current sortOrder and then handed to bindFolderBooks.
            presenter.sortBooks(sortOrder, currentFolderBooks);
            categoryTitle.setText(folderName);
            folderPanel.setVisibility(View.VISIBLE);
            bindFolderBooks();
        } else {
            Logger.error(LOG2,
                    "当前分类没有书籍");
            ToastUtil.show("书籍已下架,刷新再尝试");
        }
    }

    public void refreshCurrentFolder() {
        Logger.log(LOG2, "mCurrentFolderName:" + currentFolderName);
        // Only acts while a panel is showing and a folder has been opened; if that folder is gone
        // or empty after the reload, the panel closes.
        if (isEditPanelShowing() && null != currentFolderName) {
            currentFolderBooks = folderBookMap.get(currentFolderName);
            if (currentFolderBooks != null && currentFolderBooks.size() > 0) {
                if (isGridMode) {
                    // The folder adapters are given edit mode off here, unlike bindFolderBooks,
                    // which passes isEditing.
                    folderGridAdapter.setData(currentFolderBooks, false);
                    categoryGrid.setAdapter(folderGridAdapter);
                    folderGridAdapter.notifyDataSetChanged();
                } else {
                    folderListAdapter.setBooks(currentFolderBooks, false);
                    categoryList.setAdapter(folderListAdapter);
                    folderListAdapter.notifyDataSetChanged();
                }
            } else {
                handleBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; the cases below cover only the folder
        // panel's views.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.cancel_fav_category_view:
            handleBackPressed();
            break;
        case R.id.fav_category_title:
            // The rename field opens empty, with the current folder name shown as its hint.
            if (categoryEditLayout != null
                    && categoryEditLayout.getVisibility() == View.GONE) {
                if (categoryTitleEdit != null && categoryTitle != null) {
                    categoryTitleEdit.setText("");
                    categoryTitleEdit.setHint(categoryTitle.getText()
                            .toString().trim());
                }
                categoryEditLayout.setVisibility(View.VISIBLE);
            }
            break;
        case R.id.fav_edit_sure:
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            String inputTitle = categoryTitleEdit.getText().toString().trim();
            String beforeTitle = categoryTitle.getText().toString().trim();
            BookFolder currentFolder = null;
            // An empty or all-space name just closes the rename layout.
            if (TextUtils.isEmpty(inputTitle)) {
                categoryEditLayout.setVisibility(View.GONE);
                return;
            } else {
                if (inputTitle.equals(categoryTitle.getText().toString())) {
                	ToastUtil.show("文件夹名未改变");
                	return;
                }
                // This name is refused like a name that already exists.
                if ("未分类".equals(inputTitle)) {
                    ToastUtil.show(R.string.menu_rename_floder_exist);
                    return;
                }
                if (bookFolders != null && bookFolders.size() > 0) {
                    int index = 0;
                    // The loop stops on the first folder with the same name, so an index below
                    // size() means the name is taken.
                    for (; index < bookFolders.size(); index++) {
                        if (inputTitle.equals(bookFolders.get(index).folderName)) {
                            break;
                        }
                    }
                    if (index < bookFolders.size()) {
                        ToastUtil.show(R.string.menu_rename_floder_exist);
                        return;
                    }
                }
                categoryEditLayout.setVisibility(View.GONE);
                categoryTitle.setText(inputTitle);
                // Renames the matching in-memory folder record, then moves the open folder's books
                // to the new name in bookManager before renaming the stored folder record.
                for (BookFolder bookFolder : bookFolders) {
                    String folderName = bookFolder.folderName;
                    if (!TextUtils.isEmpty(beforeTitle)) {
                        if (beforeTitle.equals(folderName)) {
                            bookFolder.folderName = inputTitle;
                            currentFolder = bookFolder;
                            break;
                        }
                    }
                }
                if (currentFolderBooks != null && currentFolderBooks.size() > 0) {
                    bookManager.updateBooksFolder(currentFolderBooks,
                            inputTitle);
                }
                if (currentFolder != null && !TextUtils.isEmpty(beforeTitle)) {
                    bookManager.updateFolderName(currentFolder, beforeTitle);
                }

                // Renaming clears the selection count. The folder list is re-read and cached as
                // JSON under the user id, then the favourites reload so the panel and shelf show
                // the new name.
                setSelectedBooksCount(0);
                ((XXSYMainActivity) activity).updateSelectedCount(0);
                currentFolderName = inputTitle;
                bookFolders = bookManager.getFolders(user.Id);
                NetworkUtil.saveToCache(new Gson().toJson(bookFolders),
                        user.Id, "nornenex/folder");
                presenter.loadFavData();
            }
            break;
        }
    }

    public void deleteSelectedBookcase() {
        // Joins the selected ids with commas and drops the trailing one; ids 12 and 34 give
        // "12,34". An empty selection sends no request.
        StringBuilder sb = new StringBuilder();
        if (selectedBooks == null) {
            return;
        }
        for (Book book : selectedBooks) {
            sb.append(book.Id + ",");
        }
        if (sb.toString().length() == 0) {
            return;
        }
        String bookIds = sb.toString().substring(0,
                sb.toString().length() - 1);
        WebWrapper.deleteBookcase(new WebWrapper.DeleteBookcaseReq(user.Id,
                bookIds, 6), new WebWrapper.DeleteBookcaseCb() {
            // The server's response is not acted on.
            @Override
            public void onDeleteBookcase(int code, WebWrapper.DeleteBookcaseRsp rsp) {
            }
        });
    }

    /**
     * Select-all counts as reached only when every ungrouped book and every book in a folder with
     * childCount above 0 is checked; with no books at all it stays true.
     */
    private void updateSelectAllState() {
        boolean isAllSelected = true;

        for (Book book : ungroupedBooks) {
            if (!book.isChecked) {
                isAllSelected = false;
                break;
            }
        }
        if (isAllSelected && bookFolders != null && bookFolders.size() > 0) {
            boolean finished = false;
            for (BookFolder bookFolder : bookFolders) {
                // Stops the outer loop once an unchecked book has been found in an earlier folder.
                if (finished) {
                    break;
                }
                int childCount = bookFolder.childCount;
                if (childCount > 0) {
                    ArrayList<Book> books = folderBookMap
                            .get(bookFolder.folderName);
                    if (books != null && books.size() > 0) {
                        for (Book book : books) {
                        	if (!book.isChecked) {
                        		isAllSelected = false;
                                finished = true;
                                break;
                            }
                        }
                    }
                }

            }
        }
        ((XXSYMainActivity) activity).setSelectAllVisible(isAllSelected);
    }

    // type: 0 全部, 1 未分组的书, 2 文件夹中的书
    private int countBooks(int type) {
        int totalBookCount = 0;
        int ungroupedCount = 0;
        int groupedCount = 0;

        if ((type == 1 || type == 0) && ungroupedBooks != null) {
            ungroupedCount = ungroupedBooks.size();
        }
        if ((type == 2 || type == 0) && bookFolders != null
                && bookFolders.size() > 0) {
            for (int i = 0; i < bookFolders.size(); i++) {
                BookFolder bookFolder = bookFolders.get(i);
                int childCount = bookFolder.childCount;
                if (childCount > 0) {
                    ArrayList<Book> books = folderBookMap
                            .get(bookFolder.folderName);
                    if (books != null && books.size() > 0) {
                        groupedCount += books.size();
                    }
                }
            }
        }
        switch (type) {
        case 0:
            totalBookCount = ungroupedCount + groupedCount;
            break;
        case 1:
            totalBookCount = ungroupedCount;
            break;
        case 2:
            totalBookCount = groupedCount;
            break;
        default:
            break;
        }
        Logger.log(
                LOG2,
                "getCount(): all book count: " + totalBookCount
                        + ";type:" + type);

        return totalBookCount;
    }

    /**
     * Rebuilds selectedBooks in place from the check flags of ungrouped books, then of folder
     * books. The folder records are re-read from bookManager first, so folder books are found by
     * their stored names.
     */
    private void collectSelectedBooks() {
        Logger.log(LOG2, "getAllSelectedBook()");
        if (selectedBooks != null) {
            selectedBooks.clear();
        } else {
            selectedBooks = new ArrayList<Book>();
        }
        if (ungroupedBooks != null && ungroupedBooks.size() > 0) {
            for (Book book : ungroupedBooks) {
                if (book.isChecked) {
                    selectedBooks.add(book);
                }
            }
        }
        
        bookFolders = bookManager.getFolders(user.Id);
        if (bookFolders != null && bookFolders.size() > 0) {
            for (int i = 0; i < bookFolders.size(); i++) {
                BookFolder bookFolder = bookFolders.get(i);
                int childCount = bookFolder.childCount;
                if (childCount > 0) {
                    ArrayList<Book> books = folderBookMap
                            .get(bookFolder.folderName);
                    if (books != null && books.size() > 0) {
                        for (Book book : books) {
                            if (book.isChecked) {
                                selectedBooks.add(book);
                            }
                        }
                    }
                }
            }
        }
        for (Book book : selectedBooks) {
            Logger.info(LOG2,
                    "getAllSelectedBook:" + book.Title + "-"
                            + book.folderName);
        }
    }

    public void changeSortOrder(int sortOrder) {
        // The login toast is only a warning, and sorting continues either way.
        showLoginPromptIfNeeded();
        this.sortOrder = sortOrder;
        presenter.changeSortOrder(sortOrder);
        // An open folder is re-sorted with the new order; if it has become empty, the panel
        // closes.
        if (isEditPanelShowing() && !TextUtils.isEmpty(currentFolderName)) {
            currentFolderBooks = folderBookMap.get(currentFolderName);
            if (currentFolderBooks != null && currentFolderBooks.size() > 0) {
                presenter.sortBooks(this.sortOrder,
                        currentFolderBooks);
                bindFolderBooks();
            } else {
                handleBackPressed();
            }
        }
    }

    public void refreshFavoritesIfLoggedIn(boolean resetScroll) {
        // The toast is only shown; the folder priority is toggled whether or not the user is
        // signed in.
        showLoginPromptIfNeeded();
        presenter.toggleFolderPriority();
    }

    private void showLoginPromptIfNeeded() {
        if (user == null || !user.bLogin) {
            ToastUtil.show(R.string.login_first);
        }
    }

    public void openBook(int position, Book book) {
        Logger.info(LOG2, "Fav: read:" + book.Title);
        // Set before leaving, so that on return refreshFavList and handleBackPressed treat this as
        // coming back from reading.
        isReading = true;
        goToReadActivity(position, book);
    }

	public void resetSelection() {
	        // Unchecks every book in folders with childCount above 0, lets gridAdapter clear the
	        // flags of the shelf entries, then empties selectedBooks.
	        if (bookFolders != null && bookFolders.size() > 0) {
	            Logger.log(LOG2,
	                    "initItemSelected: folders size > 0");
	            for (int i = 0; i < bookFolders.size(); i++) {
	                BookFolder bookFolder = bookFolders.get(i);
	                int childCount =  bookFolder.childCount;
	                    if (childCount > 0) {
	                        ArrayList<Book> books = folderBookMap.get(bookFolder.folderName);
	                        if (books != null && books.size() > 0) {
	                            for (Book book : books) {
	                                book.isChecked = false;
	                            }
	                        }
	                    }
	                }
	            }
	        if (books2 != null && books2.size() > 0) {
	             this.gridAdapter.clearSelection(books2);
	        }
	        selectedBooks.clear();
	}
    
	public void setEditState(boolean isEdit) {
        Logger.log(LOG2,
                "Set editState:" + isEdit + ";bEditState: " + isEditing);
        // Does nothing when the state is unchanged. Otherwise it updates the main adapter for the
        // current mode, and the folder adapter only while its panel is open with books.
        if (isEditing != isEdit) {
        	isEditing = isEdit;
            if (isGridMode) {
                gridAdapter.setEditMode(isEditing);
                gridAdapter.notifyDataSetChanged();
                if (folderPanel != null && folderPanel.getVisibility() == View.VISIBLE
                        && currentFolderBooks != null
                        && currentFolderBooks.size() > 0) {
                    folderGridAdapter.setEditMode(isEditing);
                    folderGridAdapter.notifyDataSetChanged();
                }
            } else {
                listAdapter.setEditMode(isEditing);
                listAdapter.notifyDataSetChanged();
                if (folderPanel != null && folderPanel.getVisibility() == View.VISIBLE
                        && currentFolderBooks != null
                        && currentFolderBooks.size() > 0) {
                    folderListAdapter.setEditMode(isEditing);
                    folderListAdapter.notifyDataSetChanged();
                }
            }
        } 
    }

    public void showDeleteDialog() {
        // Closed for the time between deleteSelectedBooks starting and either its worker finishing
        // or onBooksLoaded running.
        if (canDelete) {
            new DeleteHintDialog(this, activity).show();
        }
    }

    /**
     * The network is checked on the calling thread before any work starts. Everything in run()
     * executes off the UI thread: collect the selection, delete locally, send the server delete,
     * then hand a copy of selectedBooks to the main activity. Workers run one at a time, canDelete
     * is restored when the worker ends, and any Throwable is logged and reported with a toast.
     */
    public void deleteSelectedBooks() {
        if (!NetworkUtil.isNetworkConnected()) {
            ToastUtil.show(R.string.net_error);
            return;
        }
        // Cleared on the UI thread before the worker starts, so the delete dialog cannot open a
        // second time in between.
        canDelete = false;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Locks on the view instance, so a second worker waits until the first has
                // finished its whole sequence.
                synchronized (FavShelfView.this) {
                    try {
                        collectSelectedBooks();
                        bookManager.deleteBooks((List) selectedBooks);
                        deleteSelectedBookcase();
                        ((XXSYMainActivity) activity).sendMessage(
                                67108868, new ArrayList<Book>(selectedBooks));
                    } catch (Throwable t) {
                        Logger.error(LOG2, "deleteSelectedBooks failed: " + t);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.show("操作错误，请下拉刷新后重试！");
                            }
                        });
                    } finally {
                        canDelete = true;
                    }
                }
            }
        }).start();
    }

    public void sendSelectedBooks(BookFolder bookFolder) {
        try {
            // Collects the checked books and hands them to the main activity by message; any
            // failure only prints a stack trace.
            collectSelectedBooks();
            Logger.info(LOG2,
                    "mSelectedBooks.size():" + selectedBooks.size());
            ((XXSYMainActivity) activity).sendMessage(
                    67108871, selectedBooks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void batchSelectAll2() {
        Logger.log(LOG2, "batchSelectAll()");
        // An empty shelf disables select-all and changes nothing else.
        if (books2.size() == 0) {
            ((XXSYMainActivity) activity).setSelectAllEnabled(false);
            return;
        }
        ((XXSYMainActivity) activity).setSelectAllEnabled(true);
        // The count comes from countBooks before any flag is set, so it is the number of books and
        // not of newly checked ones.
        int count = countBooks(0);
        setSelectedBooksCount(count);
        ((XXSYMainActivity) activity).updateSelectedCount(count);
        if (ungroupedBooks != null && ungroupedBooks.size() > 0) {
            for (Book book : ungroupedBooks) {
                if (!book.isChecked) {
                    book.isChecked = true;
                }
            }
        }
        bookFolders = bookManager.getFolders(user.Id);
        if (bookFolders != null && bookFolders.size() > 0) {
            for (int i = 0; i < bookFolders.size(); i++) {
                BookFolder bookFolder = bookFolders.get(i);
                int childCount = bookFolder.childCount;
                if (childCount > 0) {
                    ArrayList<Book> books = folderBookMap
                            .get(bookFolder.folderName);
                    if (books != null && books.size() > 0) {
                        for (Book book : books) {
                            if (!book.isChecked) {
                                book.isChecked = true;
                            }
                        }
                    }
                }
            }
        }
        // Each folder badge becomes the size of its book list; a folder with 3 books shows 3, and
        // one missing from the map shows 0.
        if (folders != null && folders.size() > 0) {
            for (Book book : folders) {
                ArrayList<Book> books = folderBookMap.get(book.Title);
                int size = books != null ? books.size() : 0;
                book.selectedSize = size;
            }
        }

        // Both the main and the folder adapter of the current mode redraw, so an open folder panel
        // shows the new check marks.
        if (isGridMode) {
            gridAdapter.notifyDataSetChanged();
            folderGridAdapter.notifyDataSetChanged();
        } else {
            listAdapter.notifyDataSetChanged();
            folderListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The reverse of batchSelectAll2: the count becomes 0, every flag is cleared, every folder
     * badge is set to 0, and the adapters of the current mode redraw.
     */
    public void batchCancelAll2() {
        Logger.log(LOG2, "batchCancelAll()");
        setSelectedBooksCount(0);
        ((XXSYMainActivity) activity).updateSelectedCount(0);
        if (ungroupedBooks != null && ungroupedBooks.size() > 0) {
            for (Book book : ungroupedBooks) {
                if (book.isChecked) {
                    book.isChecked = false;
                }
            }
        }
        bookFolders = bookManager.getFolders(user.Id);
        if (bookFolders != null && bookFolders.size() > 0) {
            for (int i = 0; i < bookFolders.size(); i++) {
                BookFolder bookFolder = bookFolders.get(i);
                int childCount = bookFolder.childCount;
                if (childCount > 0) {
                    ArrayList<Book> books = folderBookMap
                            .get(bookFolder.folderName);
                    if (books != null && books.size() > 0) {
                        for (Book book : books) {
                            if (book.isChecked) {
                                book.isChecked = false;
                            }
                        }
                    }
                }
            }
        }
        if (folders != null && folders.size() > 0) {
            for (Book book : folders) {
                book.selectedSize = 0;
            }
        }

        if (isGridMode) {
            gridAdapter.notifyDataSetChanged();
            folderGridAdapter.notifyDataSetChanged();
        } else {
            listAdapter.notifyDataSetChanged();
            folderListAdapter.notifyDataSetChanged();
        }
    }

    /*
     * 少于80本时重新加载收藏，否则滚动到顶部
     */
    public void scrollToTop() {
        // When books2 is null this falls through to scrolling. The analytics event is sent only
        // when a reload or scroll actually happens.
        if (books2 != null && books2.size() < 80) {
            loadFavorites();
            UmengAnalytics.onEvent(activity,
                    "bookshelf_fav_go_top");
        } else if (isGridMode) {
            if (shelfGridView != null) {
                shelfGridView.smoothScrollToPosition(0);
                UmengAnalytics.onEvent(activity,
                        "bookshelf_fav_go_top");
            }
        } else {
            if (shelfListView != null) {
                shelfListView.smoothScrollToPosition(0);
                UmengAnalytics.onEvent(activity,
                        "bookshelf_fav_go_top");
            }
        }
    }

    public void onResumeRefresh() {
        checkLoginState();
        // Redraws from the books already held, without a new load, but only for a signed-in user
        // and only after refreshFavorites has run at least once.
        if (activity != null
                && !"0".equals(UserSession.getUserId(activity))
        		&& !canRefresh) {
        	onBooksLoaded(books2);
        }
    }

    /**
     * Re-reads the session user; a logged-out user gets the not-logged-in layout.
     */
    private void checkLoginState() {
        user = UserSession.getUser();
        notLoginLayout.setVisibility(user != null && user.bLogin ? View.GONE : View.VISIBLE);
    }

    public void setRecommendBooks(
            ArrayList<Entity.ShelfRecommend> shelfRecommends) {
        // The stored preference decides visibility; when shown, one recommendation is picked at
        // random.
        isRecommendHidden = preferences.getBoolean("bookshelf_recommend", false);
        recommendContentLayout.setVisibility(isRecommendHidden ? View.GONE
                : View.VISIBLE);
        if (!isRecommendHidden) {
            // The index is the random value times the list size, cut to an int; 0.73 with 4 items
            // gives index 2.
            double d = Math.random();
            int i = shelfRecommends.size();
            int index = (int) (d * i);
            Entity.ShelfRecommend recommend = shelfRecommends.get(index);
            recommendContentText.setText("【" + recommend.SubTitle + "】"
                    + recommend.Title);
            // The chosen recommendation is kept as the layout's tag.
            recommendContentLayout.setTag(recommend);
        }
    }

    /**
     * Redraws the favourites in the grid or list mode now stored in the settings.
     */
    public void reloadAll() {
        // The mode is read from settings first, so onBooksLoaded binds the matching adapter.
        updateViewMode();
        onBooksLoaded(books2);
    }

    public void setRecommendHidden(boolean isRecommendHidden) {
        // Changes only the field and the bar's visibility; setRecommendBooks reads the stored
        // preference again next time.
        this.isRecommendHidden = isRecommendHidden;
        recommendContentLayout.setVisibility(isRecommendHidden ? View.GONE
                : View.VISIBLE);
    }

    /** Shows currentFolderBooks in the folder's grid or list, whichever mode is on. */
    private void bindFolderBooks() {
        if (isGridMode) {
            folderGridAdapter.setData(currentFolderBooks, isEditing);
            categoryGrid.setAdapter(folderGridAdapter);
            folderGridAdapter.notifyDataSetChanged();
        } else {
            folderListAdapter.setBooks(currentFolderBooks, isEditing);
            categoryList.setAdapter(folderListAdapter);
            folderListAdapter.notifyDataSetChanged();
        }
    }
}
