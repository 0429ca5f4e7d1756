/*
 * Shows one book's bookmarks in a pull-to-refresh list and lets the user open, delete or clear
 * them. The constructor inflates the layout and wires the listeners. loadBookmarks queries
 * DatabaseHelper on a worker thread, swaps the shared bookmarks list on the UI thread and posts
 * MSG_BOOKMARKS_LOADED through AppManager; the list reaches the screen only when refreshView is
 * then called, which this class does not do itself. Tapping a row opens ReadActivity, first
 * fetching the book's directory from WebWrapper when the book is not stored locally. A long press
 * offers deleting one bookmark or clearing all of them.
 */
package com.nornenex.bookdir;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookshelf.views.HistoryShelfView;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.ActivityTransition;
import com.nornenex.view.autolayout.BottomListDialog;
import com.nornenex.view.autolayout.ConfirmDialog;
import com.nornenex.view.autolayout.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;

public class BookmarkView  implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {


    /**
     * Logger settings for this class: entries are tagged with the class's simple name and use log
     * level 0.
     */
    private static final Logger.LogConfig LOG_CONFIG = new Logger.LogConfig() {

        @Override
        public String tag() {
            return BookmarkView.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Base for the public message codes below, which are consecutive offsets 1 to 3 above it.
     */
    private static final int MSG_BOOKMARK_BASE = 67239936;

    public static final int MSG_BOOKMARKS_LOADED = MSG_BOOKMARK_BASE + 1;

    public static final int MSG_BOOKMARK_DELETED = MSG_BOOKMARK_BASE + 2;
    public static final int MSG_BOOKMARK_CLEARED = MSG_BOOKMARK_BASE + 3;

    private Activity activity;
    private View rootView;

    private ListView listView;
    private LinearLayout noBookmarkHint;
    private SwipeRefreshLayout swipeRefresh;

    private Entity.Book book;

    /**
     * Starts true so the first loadBookmarks call queries the database. loadBookmarks clears it
     * before starting a worker, so repeated calls start no second load until onRefresh sets it
     * again.
     */
    private boolean needsReload = true;

    /**
     * Backing list for the adapter, which reads this field on every call. It is replaced or
     * changed only on the UI thread.
     */
    private ArrayList<Entity.BookMarkInfo> bookmarks;

    private BookmarkAdapter bookmarkAdapter;
    private DatabaseHelper bookmarkManager;
    /**
     * Created lazily by showProgressDialog and reused for every later prompt.
     */
    LoadingDialog progressDialog = null;
    /**
     * findViews must run before initListeners and initSwipeRefresh, because both use the views it
     * looks up. initSwipeRefresh also creates the adapter that the item listeners depend on.
     */
    public BookmarkView(Activity activity, Entity.Book book) {
        Logger.log(LOG_CONFIG, "Oncreate: BookmarkView.");
        this.activity = activity;
        this.book = book;

        bookmarkManager = AppManager.getWeakHandler();

        if (bookmarks == null) {
            bookmarks = new ArrayList<Entity.BookMarkInfo>();
        }

        // Inflated with no parent; the caller gets the view from getRootView and attaches it.
        rootView = LayoutInflater.from(activity).inflate(R.layout.bookmark_layout, null);
        findViews();

        initListeners();
        initSwipeRefresh();
    }

	/**
	 * Shows the delete_bookmarking prompt. It is also used while bookmarks load and while a
	 * directory is fetched.
	 */
	private void showDeletingProgress() {
        showProgressDialog(R.string.delete_bookmarking);
    }

    /**
     * Both overloads share the lazily created dialog, so a second prompt replaces the first rather
     * than stacking.
     */
    private void showProgressDialog(int prompt) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(activity);
        }
        progressDialog.show(prompt);
    }

    private void showProgressDialog(String prompt) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(activity);
        }
        progressDialog.show(prompt);
    }

    /**
     * Safe to call before any dialog exists; it does nothing then.
     */
    private void cancelProgressDialog() {
        Logger.log(LOG_CONFIG, "cancel progress dialog------");
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }
    
    /**
     * Requests the book's directory and then opens the bookmark. Every UI step is posted through
     * listView.post, so the callback may arrive on any thread. Each outcome dismisses the progress
     * dialog: a failed call or null response toasts a fetch error, a non-zero rsp.Code toasts the
     * server message, and success stores the directory and opens info.
     */
    private void reloadDirectory(String chapterId,  final Entity.BookMarkInfo info){
    	// With no book there is no id to request, so only a toast is shown and the dialog is
    	// dismissed.
    	if(book == null){
    		ToastUtil.show("返回重试");
    		cancelProgressDialog();
    		return;
    	}
    	WebWrapper.GetBookDirectoryReq req = new WebWrapper.GetBookDirectoryReq(book.Id, chapterId, UserSession.getUserId(activity));
    	WebWrapper.getBookDirectory(req, new WebWrapper.GetBookDirectoryCb() {
			
			@Override
			public void onGetBookDirectory(int result, final WebWrapper.GetBookDirectoryRsp rsp) {
				Logger.log(LOG_CONFIG, "onGetBookDirectory: resut: " + result);
				if(result == 0 && rsp != null){
					if(rsp.Code != 0){
						listView.post(new Runnable() {
							@Override
							public void run() {
								ToastUtil.show(rsp.Message.toString());
								cancelProgressDialog();								
							}
						});						
						return;
					}
					
					listView.post(new Runnable() {
						
						@Override
						public void run() {
							// An empty or missing directory is not stored, but the bookmark is
							// still opened.
							if (rsp != null && rsp.Data != null && rsp.Data.size() != 0) {
								bookmarkManager.saveBookmarks(book, rsp.Data);
							}
							
							 openBookmark(info);
							 cancelProgressDialog();
						}
					});
				} else{
					listView.post(new Runnable() {
						@Override
						public void run() {
							ToastUtil.show("拉取目录失败");
							cancelProgressDialog();
						}
					});					
				}
			}
		});
    	
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        Logger.log(LOG_CONFIG, "onItemClick: pos: " + position);
        final Entity.BookMarkInfo info = bookmarkAdapter.getBookmark(position);
        // without a cached directory the book's directory is fetched first
        if(bookmarkManager.findBook(info.bookId) != null){
            openBookmark(info);
        } else{
            showDeletingProgress();
            reloadDirectory(null, info);
        }
        
    }
    
    /**
     * Starts ReadActivity at the bookmark's position. The book field is overwritten with the
     * stored copy for info.bookId, and a reading record is saved before launch. Book name and
     * author come from the hosting activity's intent extras "bookname" and "book_authorname".
     */
    private void openBookmark(Entity.BookMarkInfo info){
    	HistoryShelfView.sTestMode = true;
    	book = bookmarkManager.getBookById(info.bookId);
    	bookmarkManager.saveBookRecord(book, info.bookId);
    	Intent intent = new Intent();
    	Bundle bundle = new Bundle();
    	ReadParams readParams = new ReadParams();
    	// When info is present, its percent, progress, chapter length, chapter id and book id are
    	// passed on. Otherwise reading starts at chapter "0" with progress "0" of length "1".
    	if (info != null) {
    		readParams.setPercent(info.percent);
    		readParams.setReaProgress(info.reaProgress);
    		readParams.setChapterContentLength(info.chapterContentLength);
    		readParams.setChapterId(info.chapterId);
			readParams.setBookId(info.bookId);
    	} else {
    		readParams.setReaProgress("0");
    		readParams.setChapterContentLength("1");
    		readParams.setChapterId("0");
			readParams.setBookId(book.Id);
    	}
    	readParams.setBookName(activity.getIntent().getStringExtra("bookname"));
    	readParams.setAuthor(activity.getIntent().getStringExtra("book_authorname"));
    	readParams.setSource("net");
    	bundle.putSerializable("params",readParams);
    	bundle.putSerializable("book", book);
    	intent.putExtras(bundle);
    	// Forwards the host's synchronize_read_progress flag. It defaults to true when the extra
    	// is absent or there is no intent.
    	if(activity.getIntent() != null) {
    		boolean isSyn = activity.getIntent().getBooleanExtra("synchronize_read_progress", true);
    		intent.putExtra("synchronize_read_progress",isSyn);
    	} else {
    		intent.putExtra("synchronize_read_progress",true);
    	}
    	// CLEAR_TOP brings an existing ReadActivity instance to the top instead of stacking
    	// another on the task.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.setClass(activity, ReadActivity.class);
    	activity.startActivity(intent);
    		ActivityTransition.slideIn(activity);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.log(LOG_CONFIG, "onItemLongClick: pos: " + position);
        showItemMenu(position);
        return true;
    }

    @Override
    public void onRefresh() {
        Logger.log(LOG_CONFIG, "onRefresh.");
        needsReload = true;
        loadBookmarks();
    }

    /**
     * Menu index 0 deletes the pressed bookmark and index 1 clears all of them after a
     * confirmation. info and position are captured when the menu opens.
     */
    private void showItemMenu(final int position) {
        String[] menu = new String[]{activity.getString(R.string.delete_bookmark),
        activity.getString(R.string.clear_bookmark)};
        final Entity.BookMarkInfo info = bookmarkAdapter.getBookmark(position);
        final BottomListDialog dialog = new BottomListDialog(activity, menu, false, -1);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int which, final long id) {
                switch (which) {
                    case 0: {
                        dialog.cancel();
                        // Runs on the UI thread. The database row is deleted first, then the row
                        // at the captured position is removed and the empty hint updated, with no
                        // reload.
                        bookmarkManager.deleteBookmark(info);
                        bookmarks.remove(position);
                        bookmarkAdapter.notifyDataSetChanged();
                        setEmptyHintVisible(bookmarks.size() == 0);

                        break;
                    }
                    case 1: {
                        dialog.cancel();
                        final ConfirmDialog confirm = new ConfirmDialog(activity);
                        confirm.setTitle(R.string.title_dialog);
                        confirm.setMessage(R.string.ensure_clear_bookmark);
                        confirm.setPositiveButton(R.string.certain, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showDeletingProgress();
                                confirm.cancel();
                                // Clearing the database runs off the UI thread. The list is
                                // emptied back on the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The database is cleared off the UI thread and the
                                        // in-memory list on it; the view update is left to the
                                        // MSG_BOOKMARK_DELETED handler.
                                        bookmarkManager.clearBookmarks(info.bookId);
                                        listView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                bookmarks.clear();
                                                bookmarkAdapter.notifyDataSetChanged();
                                                AppManager.sendMessage(MSG_BOOKMARK_DELETED, (Object) null);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        });
                        confirm.setNegativeButton(R.string.cancel, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                confirm.cancel();
                            }
                        });
                        confirm.show();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Must run on the UI thread, because it touches the views. It dismisses the progress dialog,
     * stops the refresh spinner and re-binds the adapter. It then shows the empty hint when the
     * list is empty, for example right after a load returned no rows.
     */
    public void refreshView() {
        cancelProgressDialog();
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        Logger.info(LOG_CONFIG, "Bookmark size:" + bookmarks.size());
        listView.setAdapter(bookmarkAdapter);
        bookmarkAdapter.notifyDataSetChanged();

        setEmptyHintVisible(bookmarks.size() == 0);
    }


    /**
     * The hint is removed with GONE rather than hidden, so it takes no layout space while
     * bookmarks exist.
     */
    private void setEmptyHintVisible(boolean visible) {
        if (visible) {
            noBookmarkHint.setVisibility(View.VISIBLE);
        } else {
            noBookmarkHint.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless needsReload is set. book must be non-null, because the worker reads
     * book.Id.
     */
    public void loadBookmarks() {
        if (needsReload) {
            needsReload = false;
            showDeletingProgress();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread. The list is replaced on the UI thread by the query
                    // result, a null result becomes an empty list, and the order is reversed from
                    // what the query returns.
                    Logger.info(LOG_CONFIG, "书签：bookId:" + book.Id + "; userid:" + UserSession.getUserId(activity));
                    ArrayList<Entity.BookMarkInfo> result = bookmarkManager.queryBookmarks(book.Id, UserSession.getUserId(activity));
                    if (result == null) {
                        result = new ArrayList<Entity.BookMarkInfo>();
                    }
                    // Reversed in place, so the last row the query returned is shown first; for
                    // query order A, B, C the list shows C, B, A.
                    Collections.reverse(result);
                    final ArrayList<Entity.BookMarkInfo> loaded = result;
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            bookmarks.clear();
                            // The old list is emptied, then the field points at the new list. The
                            // adapter reads the field each time, so it sees the new rows once
                            // notified.
                            bookmarks = loaded;
                            AppManager.sendMessage(MSG_BOOKMARKS_LOADED, (Object) null);
                        }
                    });
                }
            }).start();
        }
    }

    public View getRootView() {
        return rootView;
    }


    private void initSwipeRefresh() {
        swipeRefresh.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);
        bookmarkAdapter = new BookmarkAdapter();
    }

    private void initListeners() {
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
    }

    private void findViews() {
        listView = (ListView) rootView.findViewById(R.id.bookmark_listview);
        noBookmarkHint = (LinearLayout) rootView.findViewById(R.id.no_bookmark_hint);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.bookmark_swipe_refresh);
    }

    /**
     * Caches a row's four text views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        private TextView name;
        private TextView content;
        private TextView percentage;
        private TextView time;
    }

    /**
     * Adapter over the outer bookmarks field; its item id is the row position.
     */
    class BookmarkAdapter extends BaseAdapter {

        private BookmarkAdapter() {
        }

        @Override
        public Object getItem(int position) {
            return getBookmark(position);
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        public Entity.BookMarkInfo getBookmark(int position) {
            return bookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when the ListView offers none to recycle; otherwise the
            // holder stored in the tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = activity.getLayoutInflater().inflate(R.layout.bookmark_item, null);

                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.percentage = (TextView) convertView.findViewById(R.id.percentage);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Entity.BookMarkInfo bookMark = bookmarks.get(position);
            holder.name.setText(bookMark.chapterName);
            holder.content.setText(bookMark.reference);
            // Percentage is floor(progress / length * 100) cut to an int. Multiplying by 1.0
            // forces double division, so progress 450 of length 1000 gives 45%, where integer
            // division would give 0.
            int progress = Integer.parseInt(bookMark.reaProgress);
            int contentlength = Integer.parseInt(bookMark.chapterContentLength);
            double f = Math.floor(progress/(contentlength*1.0)*100);
            int b = (int) f;

            holder.percentage.setText(b + "%");
            // A createTime that is null, empty or "0" leaves the time blank. Any other value is
            // parsed as an int and formatted as yyyy-MM-dd HH:mm:ss by NetworkUtil.formatDate.
            if(bookMark.createTime != null && !bookMark.createTime.isEmpty() && !bookMark.createTime.equals("0")) {
                int createTimeInt = Integer.valueOf(bookMark.createTime);
                String createTimeStr = NetworkUtil.formatDate(createTimeInt,"yyyy-MM-dd HH:mm:ss");
                holder.time.setText(createTimeStr);
            } else {
            	holder.time.setText("");
            }

            return convertView;
        }
    }
}
