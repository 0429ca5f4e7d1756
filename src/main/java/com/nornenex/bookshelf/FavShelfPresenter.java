/*
 * Loads a signed-in user's favourite books and book folders from a local store and a folder cache,
 * keeps them in sync with the server, and builds a sorted list for display. refreshFavorites loads
 * folders and calls loadFavData, which builds one pseudo-book per non-empty folder plus the
 * ungrouped books. rebuildDisplayList then merges these, sorts them in the background and sends
 * MSG_LOAD_DATABASE, whose handler gives everything to the listener. onResume starts
 * syncFavorites, which uploads pending local favourites, then loadBookcase fetches the server
 * list. Sort order and folder priority persist in the "setting" preferences and are reread on
 * every load.
 */
package com.nornenex.bookshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookshelf.BookFavoriteComparator;
import com.nornenex.bookshelf.BookInsertTimeComparator;
import com.nornenex.bookshelf.BookUpdateComparator;
import com.nornenex.bookshelf.views.BookshelfListener;
import com.nornenex.bookshelf.views.FavShelfView;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Fav shelf logic: loads folders and favourite books, syncs them with the
 * server and sorts them for display.
 */
public class FavShelfPresenter extends BasePresenter implements BookshelfCallback {
    private static final Logger.LogConfig LOG_CONFIG = new Logger.LogConfig() {
        @Override public String tag() { return FavShelfPresenter.class.getSimpleName(); }
        @Override public int logLevel() { return 0; }
    };

    /**
     * Message codes are consecutive offsets from one base, so each step of the load and sync chain
     * has its own what value in handleMessage.
     */
    private final int MSG_INIT = 0x04050000;
    private final int MSG_LOAD_DATABASE = MSG_INIT + 1;
    private final int MSG_SYN_FAV_BOOK = MSG_INIT + 2;
    private final int MSG_NO_FAV_BOOKS = MSG_INIT + 3;
    private final int MSG_NET_FAV_BOOKS = MSG_INIT + 4;

    private BookshelfListener listener;
    private Activity activity;

    /**
     * Final display list given to the listener: folder pseudo-books and/or ungrouped books, in the
     * order rebuildDisplayList produces.
     */
    private ArrayList<Entity.Book> allBooks = new ArrayList<>();
    /**
     * Holds one pseudo-book per folder with at least one book, not the books themselves; see
     * loadFavData.
     */
    private ArrayList<Entity.Book> favBooks = new ArrayList<>();
    private ArrayList<Entity.Book> ungroupedBooks = new ArrayList<>();
    private List<Entity.BookFolder> folders = new ArrayList<>();
    /**
     * Folder name to that folder's books, already sorted by the current sortType.
     */
    private HashMap<String, ArrayList<Entity.Book>> folderBooks = new HashMap<>();

    /**
     * 0 sorts by insert time, 1 by update time, 2 by the favourite comparator; any other value
     * leaves lists in their current order.
     */
    private int sortType = 0;
    /**
     * When true, folders are listed ahead of all ungrouped books; when false, folders and books
     * are sorted together.
     */
    private boolean folderPriority = true;
    protected SharedPreferences prefs = null;
    /**
     * Set by a forced refresh so the next onResume syncs again, even after the first load.
     */
    private boolean needRefresh;
    private boolean firstLoad = true;

    private Entity.User user;

    /**
     * Package-level static accessors let other classes in this package read and replace this
     * presenter's private state.
     */
    static Logger.LogConfig getTag() {
        return LOG_CONFIG;
    }

    static Entity.User getBook(FavShelfPresenter presenter) {
        return presenter.user;
    }

    static ArrayList<Entity.Book> getBookList(FavShelfPresenter presenter) {
        return presenter.allBooks;
    }

    static void setBookList(FavShelfPresenter presenter, ArrayList<Entity.Book> books) {
        presenter.allBooks = books;
    }

    static BookshelfListener getCallback(FavShelfPresenter presenter) {
        return presenter.listener;
    }

    public FavShelfPresenter(BookshelfListener listener, Activity activity) {
        super();
        this.listener = listener;
        this.activity = activity;
        // Sort settings live in this "setting" file; pending sync ids live in a separate
        // "syn_fav_book" file read by synFavBook.
        this.prefs = activity.getSharedPreferences("setting", Activity.MODE_PRIVATE);
    }

    @Override
    public void refreshFavorites(boolean forceFreshData) {
        Logger.debug(LOG_CONFIG, "fav: bFirstLoadData:" + firstLoad);

        needRefresh = forceFreshData;
        // A reload happens on the first call, on a forced refresh, or after the view flags a list
        // item click; the shared static flag is reset at once, so one click causes one reload.
        if (firstLoad || forceFreshData || FavShelfView.listItemClicked) {
            FavShelfView.listItemClicked = false;
            user = UserSession.getCurrentUser();
            listener.onUserLoaded(user);
            // Folders are only loaded for a logged-in user; loadFavData is still called and
            // applies the same login check.
            if (user != null && user.bLogin == true) {
                // The previous folder list is emptied before the field is pointed at the store's
                // list.
                if (folders != null) {
                    folders.clear();
                }
                folders = AppManager.getInstance().getFolders(user.Id);
                // If the store has no folders, the JSON folder cache is parsed with Gson.
                // Non-empty results are saved to the store and then reread, so the field always
                // holds the store's copy.
                if (folders == null || folders.size() <= 0) {
                    String strBookFolder = NetworkUtil.readCache(user.Id, "nornenex/folder");
                    if (strBookFolder != null && strBookFolder != "") {
                        Type listType = new TypeToken<List<Entity.BookFolder>>() {}.getType();
                        ArrayList<Entity.BookFolder> BookFolderList = new Gson().fromJson(strBookFolder, listType);
                        if (BookFolderList != null && BookFolderList.size() > 0) {
                            AppManager.getInstance().saveFolders(BookFolderList);
                            folders = AppManager.getInstance().getFolders(user.Id);
                        }
                    }
                }
            }
            loadFavData();
        }
    }

    @Override
    public void onResume() {
        // The sync runs only on the first resume or after a forced refresh; both flags are cleared
        // first, so a repeat resume does nothing until the next forced refresh.
        if (firstLoad || needRefresh) {
            firstLoad = false;
            needRefresh = false;
            syncFavorites();
        }
    }

    @Override
    public void changeSortOrder(int sortType) {
        this.sortType = sortType;
        saveSortSettings();
    }

    @Override
    public void toggleFolderPriority() {
        folderPriority = !folderPriority;
        saveSortSettings();
    }

    /**
     * Settings are written with commit, which is synchronous, before the display list is rebuilt
     * with the new order.
     */
    private void saveSortSettings() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("favsorttype", sortType);
        editor.putBoolean("folder_priority", folderPriority);
        editor.commit();
        rebuildDisplayList();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD_DATABASE:
                Logger.debug(LOG_CONFIG, "onHandleMessage: LOAD_DATABASE_RSP");
                // Sends the folder pseudo-books, ungrouped books, folders and per-folder books,
                // then the merged display list.
                listener.onBookGroupsLoaded(favBooks, ungroupedBooks,
                        folders, folderBooks);
                listener.onBooksLoaded(allBooks);
                break;
            case MSG_NO_FAV_BOOKS:
                Logger.debug(LOG_CONFIG, "onHandleMessage: NO_FAV_BOOKS");
                listener.onBooksLoaded(allBooks);
                break;
            // A finished batch upload moves on to fetching the server bookcase, whether or not the
            // upload succeeded.
            case MSG_SYN_FAV_BOOK:
                Logger.debug(LOG_CONFIG, "onHandleMessage: SYN_FAV_BOOK");
                loadBookcase();
                break;
            case MSG_NET_FAV_BOOKS:
                Logger.debug(LOG_CONFIG, "onHandleMessage: NET_FAV_BOOKS");
                final FavShelfPresenter self = this;
                // This worker thread reassigns folders and rewrites the cache while
                // fetchHistoryUpdateTime below starts at the same time; the two have no set order
                // between them.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Entity.Book> books =
                                AppManager.getInstance().getFavBooks(self.user.Id);
                        List<Entity.BookFolder> bookFolders = AppManager.getInstance().getFolders(self.user.Id);
                        if (bookFolders == null) {
                            bookFolders = new ArrayList<>();
                        }
                        boolean bBookFolder;
                        // Each book is matched against the folders' dash-separated id lists. Both
                        // sides are wrapped in dashes so only whole ids match: with bookIds
                        // "12-34", id "34" matches "-12-34-" but id "3" does not. Only the first
                        // matching folder is used; unmatched books get a fixed default folder
                        // name.
                        for (Entity.Book book : books) {
                            bBookFolder = false;
                            for (Entity.BookFolder bookFolder : bookFolders) {
                                if (bookFolder != null && bookFolder.bookIds != null
                                        && ("-" + bookFolder.bookIds + "-").contains("-" + book.Id + "-")) {
                                    AppManager.getInstance().setBookFolder(book, bookFolder.folderName);
                                    bBookFolder = true;
                                    break;
                                }
                            }
                            if (bBookFolder == false) {
                                AppManager.getInstance().setBookFolder(book, "未分类");
                            }
                        }

                        // Each folder's count and id list are rebuilt from its current books:
                        // books 12, 34, 56 give childCount 3 and bookIds "12-34-56". The updated
                        // folders are then reread and written to the cache as JSON.
                        if (bookFolders != null && bookFolders.size() > 0) {
                            for (int i = 0; i < bookFolders.size(); i++) {
                                ArrayList<Entity.Book> folderBooks =
                                        AppManager.getInstance().getBooksInFolder(bookFolders.get(i));
                                if (folderBooks != null && folderBooks.size() > 0) {
                                    String bookIds = folderBooks.get(0).Id;
                                    for (int k = 1; k < folderBooks.size(); k++) {
                                        bookIds += "-" + folderBooks.get(k).Id;
                                    }
                                    Logger.info(LOG_CONFIG, "BooksOfFolder ids:" + bookIds);
                                    bookFolders.get(i).childCount = folderBooks.size();
                                    bookFolders.get(i).bookIds = bookIds;
                                    AppManager.getInstance().updateFolder(bookFolders.get(i));
                                } else {
                                    // A folder with no books is updated with a count of zero and no ids.
                                    bookFolders.get(i).childCount = 0;
                                    bookFolders.get(i).bookIds = "";
                                    AppManager.getInstance().updateFolder(bookFolders.get(i));
                                }
                            }
                            bookFolders = AppManager.getInstance().getFolders(self.user.Id);
                            String jsonCache = new Gson().toJson(bookFolders);
                            NetworkUtil.writeCache(jsonCache, self.user.Id, "nornenex/folder");
                        } else {
                            // With no folders, null is passed as the cache content for the folder
                            // key.
                            NetworkUtil.writeCache(null, self.user.Id, "nornenex/folder");
                        }
                    }
                });
                thread.start();

                // The message object is expected to be the server's list of favourite books.
                ArrayList<Entity.Book> books = (ArrayList<Entity.Book>)msg.obj;
                fetchHistoryUpdateTime(books);
                break;
        }
    }

    /**
     * Joins the ids with commas and drops the trailing one: ids 7 and 9 give "7,9," and then
     * "7,9", sent with the session id.
     */
    private void fetchHistoryUpdateTime(ArrayList<Entity.Book> books) {
        StringBuilder bookIds = new StringBuilder();
        for (Entity.Book book : books) {
            bookIds.append(book.Id + ",");
        }
        String strIds = bookIds.toString().trim();
        strIds = strIds.substring(0, strIds.length() - 1);
        Logger.debug(LOG_CONFIG, "bookids:" + strIds);
        String sessionId = UserSession.getSessionId(activity);
        WebWrapper.GetHistoryUpdateTimeReq req =
                new WebWrapper.GetHistoryUpdateTimeReq(strIds, sessionId);
        // The reply stores the new update times and reloads the shelf from the database.
        WebWrapper.getHistoryUpdateTime(req, new HistoryUpdateTimeCallback(this));
    }

    /**
     * Clears and rebuilds all lists inside a runnable posted to the presenter's handler, so the
     * rebuild runs after work already queued there.
     */
    public void loadFavData() {
        if (user != null && user.bLogin == true) {
            final FavShelfPresenter self = this;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    self.favBooks.clear();
                    self.ungroupedBooks.clear();
                    self.folderBooks.clear();
                    self.allBooks.clear();

                    // Sort settings are reloaded from preferences so the rebuilt lists follow the
                    // last saved choice.
                    self.sortType = self.prefs.getInt("favsorttype", 0);
                    Logger.info(LOG_CONFIG, "initData: mCurrentSortedType:" + self.sortType);
                    self.folderPriority = self.prefs.getBoolean("folder_priority", true);

                    self.folders = AppManager.getInstance().getFolders(self.user.Id);
                    if (self.folders != null && self.folders.size() > 0) {
                        for (int i = 0; i < self.folders.size(); i++) {
                            Entity.BookFolder folder = self.folders.get(i);
                            Logger.debug(LOG_CONFIG, "title:" + folder.folderName + ";count:" + folder.childCount);
                            // Folders with a count of zero get no pseudo-book and no map entry. A
                            // shown folder copies its name and count into a Book with isFolder
                            // set.
                            if (folder.childCount > 0) {
                                Entity.Book book = new Entity.Book();
                                book.Title = folder.folderName;
                                book.isFolder = true;
                                book.size = folder.childCount;
                                ArrayList<Entity.Book> books =
                                        AppManager.getInstance().getBooksInFolder(folder);
                                if (books != null && books.size() > 0) {
                                    // The folder's insert time is taken from its first book after
                                    // sorting by insert time, and its update time from its first
                                    // book after sorting by update time. A last sort leaves the
                                    // contents in the user's chosen order, so the folder can be
                                    // sorted among single books.
                                    self.sortBooks(0, books);
                                    book.InsertTime = books.get(0).InsertTime;
                                    self.sortBooks(1, books);
                                    book.UpdateTime = books.get(0).UpdateTime;
                                    self.sortBooks(self.sortType, books);
                                }
                                self.folderBooks.put(folder.folderName, books);
                                self.favBooks.add(book);
                            }
                        }
                    }

                    self.ungroupedBooks = AppManager.getInstance().getUngroupedBooks(self.user.Id);
                    // With nothing to show, the display list is emptied and MSG_LOAD_DATABASE is
                    // sent directly so the listener still receives empty lists.
                    if ((self.favBooks != null && self.favBooks.size() > 0) ||
                            (self.ungroupedBooks != null && self.ungroupedBooks.size() > 0)) {
                        self.rebuildDisplayList();
                    } else {
                        if (self.allBooks != null) {
                            self.allBooks.clear();
                        } else {
                            self.allBooks = new ArrayList<Entity.Book>();
                        }
                        self.sendMessage(MSG_LOAD_DATABASE, null);
                    }
                }
            });
        }
    }

    public void syncFavorites() {
        // Offline, no upload is attempted. If nothing is shown, the loading indicator is hidden;
        // otherwise a toast is shown and the local data stays on screen.
        if ((activity != null && !NetworkUtil.isNetworkAvailable())) {
            if (ungroupedBooks != null && ungroupedBooks.size() == 0
                    && favBooks != null && favBooks.size() == 0) {
                listener.onHideLoading();
                return;
            } else {
                ToastUtil.show("网络错误，收藏书籍未同步成功");
                return;
            }
        }
        synFavBook();
    }

    /**
     * Pending ids are kept as a comma-separated "syn_book" value, and each id is also a key whose
     * value lists user ids. Only ids whose value contains the current user's id are uploaded. If
     * none qualify, it goes straight to loadBookcase.
     */
    private void synFavBook() {
        try {
            Logger.debug(LOG_CONFIG, "synFavBook executing");
            SharedPreferences prefs =
                    activity.getSharedPreferences("syn_fav_book", Activity.MODE_PRIVATE);
            String bookIds = prefs.getString("syn_book", "");
            Logger.debug(LOG_CONFIG, "synFavBook: bookId:" + bookIds);
            if (TextUtils.isEmpty(bookIds)) {
                loadBookcase();
                return;
            } else {
                String[] books;
                if (bookIds.contains(",")) {
                    books = bookIds.split(",");
                } else {
                    books = new String[] { bookIds };
                }

                StringBuilder synchronBookIds = new StringBuilder();
                for (int i = 0; i < books.length; i++) {
                    String userId = prefs.getString(books[i], "");
                    Logger.debug(LOG_CONFIG,
                            "synBook: bookId:" + books[i] + "; userId:" + userId);
                    if (!TextUtils.isEmpty(userId) && userId.contains(user.Id)) {
                        synchronBookIds.append(books[i] + ",");
                    }
                }
                // Example: "101,102" where only 101's value contains the user id builds "101,",
                // then trims it to "101", then makes a one-element array.
                if (TextUtils.isEmpty(synchronBookIds.toString())) {
                    loadBookcase();
                    return;
                } else {
                    String synStr = synchronBookIds.toString();
                    synStr = synStr.substring(0, synStr.length() - 1);
                    if (synStr.contains(",")) {
                        books = synStr.split(",");
                    } else {
                        books = new String[] { synStr };
                    }

                    // Marked as synced only after the request succeeds.
                    final String[] synBooks = books;
                    final String synUserId = user.Id;
                    final FavShelfPresenter self = this;
                    WebWrapper.batchSetBookcase(
                            new WebWrapper.BatchSetBookcaseReq(user.Id, books, 0),
                            new WebWrapper.BatchSetBookcaseCb() {
                                @Override
                                public void onBatchSetBookcase(boolean flag, String retMsg) {
                                    // On success each uploaded id is marked synced for this user;
                                    // on failure they stay pending for the next sync. In both
                                    // cases MSG_SYN_FAV_BOOK continues the chain.
                                    if (flag) {
                                        for (int i = 0; i < synBooks.length; i++) {
                                            NetworkUtil.markSynced(synBooks[i], synUserId);
                                        }
                                    }
                                    self.sendMessage(MSG_SYN_FAV_BOOK, null);
                                }
                            },
                            new WebWrapper.SetBookcaseCb() {
                                @Override
                                public void onSetBookcase(int retCode, WebWrapper.SetBookcaseRsp rsp) {
                                }
                            }
                    );
                    return;
                }
            }
        } catch (Exception e) {
            // Any error while reading or uploading falls back to loading the server bookcase if
            // the network is up. Otherwise it shows a toast and hides the loading indicator only
            // when nothing is shown.
            if (activity != null && NetworkUtil.isNetworkAvailable()) {
                loadBookcase();
                return;
            } else {
                ToastUtil.show("加载失败，收藏书籍未同步成功");
                if (allBooks == null || allBooks.size() == 0) {
                    listener.onHideLoading();
                }
                return;
            }
        }
    }

    public void loadBookcase() {
        // The user is reread here because this method is also reached from the sync chain. A null
        // user, or one whose id is "0", makes no request.
        user = UserSession.getCurrentUser();
        if (user != null && !"0".equals(user.Id)) {
            final FavShelfPresenter self = this;
            // An empty server list clears the shown favourites. A server error shows the books
            // already stored, with a toast.
            WebWrapper.getBookcaseList(
                    new WebWrapper.GetBookcaseListReq(user.Id, 0, 99999),
                    new BookcaseListCallback(this));
        }
    }

    /**
     * With folder priority, folder pseudo-books go first in their loaded order, and ungrouped
     * books are sorted and appended after them. Without it, both are merged and sorted as one
     * list. Each path ends in MSG_LOAD_DATABASE, sent directly when there is nothing to sort.
     */
    private void rebuildDisplayList() {
        allBooks.clear();
        if (folderPriority) {
            if (favBooks != null && favBooks.size() > 0) {
                allBooks.addAll(favBooks);
            }
            if (ungroupedBooks != null && ungroupedBooks.size() > 0) {
                addUngroupedBooksInBackground(sortType);
            } else {
                sendMessage(MSG_LOAD_DATABASE, null);
            }
        } else {
            if (favBooks != null && favBooks.size() > 0) {
                allBooks.addAll(favBooks);
            }
            if (ungroupedBooks != null && ungroupedBooks.size() > 0) {
                allBooks.addAll(ungroupedBooks);
            }
            if (allBooks != null && allBooks.size() > 0) {
                sortBooksInBackground(sortType);
            } else {
                sendMessage(MSG_LOAD_DATABASE, null);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void sortBooksInBackground(final int sortType) {
        final FavShelfPresenter self = this;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                self.sortBooks(sortType, self.allBooks);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                self.sendMessage(MSG_LOAD_DATABASE, null);
            }
        };
        task.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void addUngroupedBooksInBackground(final int sortType) {
        final FavShelfPresenter self = this;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                self.sortBooks(sortType, self.ungroupedBooks);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                self.allBooks.addAll(self.ungroupedBooks);
                self.sendMessage(MSG_LOAD_DATABASE, null);
            }
        };
        task.execute();
    }

    /**
     * Each case sorts once with its comparator. If that throws, it sets the
     * java.util.Arrays.useLegacyMergeSort system property and sorts again. A second failure leaves
     * the list in whatever order it then has.
     */
    public void sortBooks(int sortType, ArrayList<Entity.Book> books) {
        switch (sortType) {
            case 1:
                try {
                    Collections.sort(books, new BookUpdateComparator());
                } catch (Exception e) {
                    try {
                        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                        Collections.sort(books, new BookUpdateComparator());
                    } catch (Exception e2) {
                        // a second sort failure is ignored
                    }
                }
                break;
            case 0:
                try {
                    Collections.sort(books, new BookInsertTimeComparator());
                } catch (Exception e) {
                    try {
                        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                        Collections.sort(books, new BookInsertTimeComparator());
                    } catch (Exception e2) {
                        // a second sort failure is ignored
                    }
                }
                break;
            case 2:
                try {
                    Collections.sort(books, new BookFavoriteComparator());
                } catch (Exception e) {
                    try {
                        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                        Collections.sort(books, new BookFavoriteComparator());
                    } catch (Exception e2) {
                        // a second sort failure is ignored
                    }
                }
                break;
        }
    }
}
