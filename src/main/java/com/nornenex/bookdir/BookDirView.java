/*
 * Shows a book's chapter directory in a pull-to-refresh list, fills it from the local database and
 * the web service, and opens a tapped chapter in the reader. firstLoad shows any stored chapters
 * at once and then requests the directory; web responses are handed to the hosting activity as
 * messages, and saveChapters and reloadFromCache refill the shared chapters list and redraw it
 * through updateList. Tapping a chapter goes through loadContent, which opens it from cache, asks
 * for login or subscription, or fetches it, and goToRead then records the book and launches the
 * reader. The chapters list, its sort direction and currentIndex are shared by the sort buttons,
 * the adapter and the locate methods, with currentIndex kept as a position in ascending order.
 */
package com.nornenex.bookdir;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.webservice.Entity.Book;
import com.nornenex.app.webservice.Entity.BookMarkInfo;
import com.nornenex.app.webservice.Entity.Chapter;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookread.page.BookMarkController;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookshelf.views.HistoryShelfView;
import com.nornenex.login.LoginAccountActivity;
import com.nornenex.online.ChapterSubscribeDialog;
import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.ActivityTransition;
import com.nornenex.view.autolayout.BottomListDialog;
import com.nornenex.view.autolayout.ConfirmDialog;
import com.nornenex.view.autolayout.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class BookDirView implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Log settings for this class: the tag is the simple class name and the level value is passed
     * on as is.
     */
    private static final Logger.LogConfig LOG_TAG = new Logger.LogConfig() {

        @Override
        public String tag() {
            return BookDirView.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private Activity activity;
    private Book book;
    /**
     * Chapters in the order currently displayed; after setChapters the adapter holds this same
     * list object, so reversing it reorders the adapter too.
     */
    private ArrayList<Chapter> chapters;
    /**
     * Chapter to highlight; set by the constructor and replaced by the bookmark's chapter in
     * locateReadChapter.
     */
    private String currentChapterId;
    /**
     * Position of the current chapter counted in ascending order, or -1 when none was found;
     * descending display converts it with size - 1 - index.
     */
    private int currentIndex = -1;
    /**
     * True once the book's directory is in the database (firstLoad) or a chapter has been opened
     * (goToRead); decides whether directory results go to the database or only to memory.
     */
    private boolean isCached = false;
    private DatabaseHelper bookManager;
    private View rootView;
    private ChapterAdapter adapter;
    private ListView listView;
    private ImageView sortDescView;
    private ImageView sortAscView;
    /**
     * Sort direction shown; onClick flips it together with reversing chapters, so the two must
     * always change together.
     */
    private boolean isAscending = true;
    private SwipeRefreshLayout refreshLayout;
    LoadingDialog progressDialog = null;

    /**
     * Codes for handler: 0 shows the progress dialog with the String in obj, 1 dismisses it.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_BUSY = 1;

    /**
     * Directory message codes are MSG_BASE plus 1 to 5, e.g. MSG_DIR_LOADED is MSG_BASE + 1.
     */
    private static final int MSG_BASE = 0x04010000;
    public static final int MSG_DIR_LOADED = MSG_BASE + 1;
    public static final int MSG_DIR_ERROR = MSG_BASE + 2;
    public static final int MSG_DIR_EXTRA = MSG_BASE + 3;
    public static final int MSG_DIR_NOTICE = MSG_BASE + 4;
    public static final int MSG_DIR_SYNC = MSG_BASE + 5;

    /**
     * Set by a pull refresh of a cached book so saveChapters replaces the stored chapters instead
     * of adding to them; failure paths and onLoadFinished clear it.
     */
    private boolean isPullRefresh = false;
    /**
     * Built with the default constructor, so messages run on the looper of the thread that created
     * this view; the chapter request callback uses it to dismiss the dialog.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STATE_IDLE:
                    showProgressMessage((String) msg.obj);
                    break;

                case STATE_BUSY:
                    cancelProgressDialog();
                    break;
            }
        }
    };

    /**
     * Keeps the activity and book, inflates the directory layout, then finds views before binding
     * listeners to them and creating the adapter; nothing is loaded until firstLoad is called.
     */
    public BookDirView(Activity activity, Book book, String chapterId) {
        Logger.log(LOG_TAG, "Oncreate: BookDirView.");

        this.activity = activity;
        currentChapterId = chapterId;
        this.book = book;
        this.bookManager = AppManager.getWeakHandler();

        // Fields start null, so this always creates the empty list here.
        if (chapters == null) {
            chapters = new ArrayList<Chapter>();
        }

        rootView = LayoutInflater.from(activity).inflate(R.layout.directory_layout,null);
        findViews();
        bindListeners();
        initSwipeAdapter();

    }

    public View getRootView() {
        return rootView;
    }

    private void findViews() {
        sortDescView = (ImageView) rootView.findViewById(R.id.booksort_des);
        sortAscView = (ImageView) rootView.findViewById(R.id.booksort_asc);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.dir_swipe_refresh);
        listView = (ListView) rootView.findViewById(R.id.dir_listview);
    }

    private void bindListeners() {
        sortDescView.setOnClickListener(this);
        sortAscView.setOnClickListener(this);
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setOnItemLongClickListener(this);
        refreshLayout.setOnRefreshListener(this);

    }

    private void showUpdatingTip() {
        showProgress(R.string.updating_dir);
    }

    /**
     * Creates the loading dialog on first use and reuses it afterwards.
     */
    private void showProgress(int message) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(activity);
        }
        progressDialog.show(message);
    }

    /**
     * Same shared dialog as showProgress but with plain text; handler code 0 routes here.
     */
    private void showProgressMessage(String message) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(activity);
        }
        progressDialog.show(message);
    }

    /**
     * Cancels only a dialog that exists and is showing, so repeated calls or calls before any
     * dialog was made do nothing.
     */
    private void cancelProgressDialog() {
        Logger.log(LOG_TAG, "cancel progress dialog------");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    private boolean isProgressShowing() {
        if (progressDialog != null) {
            return progressDialog.isShowing();
        }
        return false;
    }

    /**
     * A null obj drops the message entirely.
     */
    private void sendMsg2(int what, Object msg) {
        if (handler != null && msg != null) {
            Message message = handler.obtainMessage();
            message.what = what;
            message.obj = msg;

            handler.sendMessage(message);
        }
    }

    /**
     * Posts the toast to the UI thread so web callbacks may call it from any thread; a null
     * activity shows nothing.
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

        } catch (Exception e) {
            e.printStackTrace();
        }

	}

	/**
	 * Each sort button flips isAscending and reverses the shared list in place; currentIndex stays
	 * an ascending position, so the adapter's highlight still lands on the same chapter. Scrolling
	 * to the top is posted so it runs after the redraw.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.booksort_asc:
			Logger.log(LOG_TAG, "book sort asc");
			sortDescView.setVisibility(View.VISIBLE);
			sortAscView.setVisibility(View.GONE);
			isAscending = true;
			Collections.reverse(chapters);
			adapter.setChapters(chapters);
			adapter.notifyDataSetChanged();
			listView.post(new Runnable() {
				public void run() {
					listView.setSelection(0);
				}
			});
			break;
		case R.id.booksort_des:
			Logger.log(LOG_TAG, "book sort des");
			sortDescView.setVisibility(View.GONE);
			sortAscView.setVisibility(View.VISIBLE);
			isAscending = false;
			Collections.reverse(chapters);
			adapter.setChapters(chapters);
			adapter.notifyDataSetChanged();
			listView.post(new Runnable() {
				public void run() {
					listView.setSelection(0);
				}
			});
			break;
		}
	}

	private void goLogin() {
		Intent intent = new Intent(activity, LoginAccountActivity.class);
		activity.startActivity(intent);
		ActivityTransition.applyOpenAnimation(activity);
	}

	/**
	 * Set by a tap before loadContent and cleared on every path out of it, so only one chapter
	 * load runs at a time.
	 */
	private boolean isLoadingContent = false;

    /**
     * Chooses between four outcomes: login for a signed-out VIP tap, opening a cached chapter, a
     * network toast, or a web request; the web path clears isLoadingContent in its callback, all
     * others before returning.
     */
    private void loadContent(final Chapter chapter) {
        Logger.log(LOG_TAG, "loadContent------");

        if (chapter == null) {
            isLoadingContent = false;
            showToast("加载失败");
            return;
        }

        // 对vip章节未登陆
        String userId = UserSession.getUserId(activity);

        final String chapterId = chapter.Id;
        // A user id of "0" on a VIP chapter sends the user to login instead of loading.
        if ("0".equals(userId) && chapter.IsVip == 1) {
            isLoadingContent = false;
            goLogin();
            return;
        }
        //章节已经缓存
        if (bookManager.isChapterCached(book.Id, chapterId)) {

            isLoadingContent = false;
            goToRead(chapter);

        } else if (!NetworkUtil.isNetworkAvailable()) {

            isLoadingContent = false;
            showToast("亲，网络不给力哦");

        } else if (activity != null && !activity.isFinishing()) {

            showProgressMessage("正在加载章节");
            WebWrapper.getChapteDetail(new WebWrapper.GetChapteDetailReq(userId, chapterId, null, "0"), new WebWrapper.GetChapteDetailCb() {

				@Override
				public void onGetChapteDetail(int resultCode,
						final WebWrapper.GetChapteDetailRsp result) {

					// Cleared first so a later tap can proceed whatever the result.
					isLoadingContent = false;

					// When the activity is closing, only the dialog is dismissed, through the
					// handler.
					if (activity.isFinishing()) {
						handler.sendEmptyMessage(STATE_BUSY);
						return;
					}

					Logger.log(LOG_TAG, "loadContent---onGetChapteDetail: resut: " + resultCode);

					if (resultCode == 0 && result != null) {
						Logger.log(LOG_TAG,
								"loadContent------->chapter: " + result.Attachments + "   "
										+ activity + "  " + result.Data);

						// Attachments picks the outcome: 0 carries the chapter, 2 asks for login,
						// 3 asks for a subscription, 4 carries a message to show, anything else is
						// only logged.
						switch (result.Attachments) {

						case 0:
							Chapter data = result.Data;
							if (data == null) {
								showToast("加载失败");
								Logger.log(LOG_TAG, "loadContent-----chapter is null");
								break;
							}

							// The fetched chapter is stored before the reader opens.
							bookManager.updateChapter(data);
							goToRead(data);

							break;
						case 2:
							// 2未登陆
							goLogin();
							break;

						case 3:
							// 3订阅
							Logger.log(LOG_TAG, "loadContent---->订阅");
							try {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										
										// On a successful purchase the dialog closes, a toast
										// shows and loadContent runs again for the same chapter.
										final ChapterSubscribeDialog dialog = new ChapterSubscribeDialog();
										dialog.setPurchaseListener(new ChapterSubscribeDialog.PurchaseListener() {
											
											@Override
											public void onSuccess() {
												Logger.log(LOG_TAG, "loadContent----purchaseSuccess");
												activity.runOnUiThread(new Runnable() {
													public void run() {
														if(dialog != null) {
															dialog.close();
														}

														showToast("订阅成功");

														//重新加载订阅的章节
														loadContent(chapter);
													}
												});
												Logger.log(LOG_TAG, "loadContent222222----purchaseSuccess");
											}
											
											@Override
											public void onFailure() {
												Logger.log(LOG_TAG, "loadContent33333333----purchaseSuccess");
											}
										});
										
										dialog.showSubscribeDialog(activity, book.Id, chapterId);
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						case 4:
							if (result != null && result.Message != null) {
								Logger.warn(LOG_TAG,
										result.Message.toString());
								showToast(result.Message.toString());
							}
							break;

						default:
							if (result != null && result.Message != null) {
								Logger.warn(LOG_TAG,
										result.Message.toString());
							}
							break;
						}

					} else {
						// Transport failures 9996 to 9999 each get a toast; any other code shows
						// nothing.
						switch (resultCode) {
						case 9996:
							showToast("网络异常");
							break;
						case 9997:
							showToast("网络超时");
							break;
						case 9998:
							showToast("网络异常");
							break;
						case 9999:
							showToast("未知错误");
							break;
						}
					}

					// Dismisses the loading dialog through the handler once any result has been
					// handled.
					if (isProgressShowing()) {
						handler.sendEmptyMessage(STATE_BUSY);
					}
				}
			});

        } else {
            Logger.log(LOG_TAG, "loadContent---Activity is finished");
            isLoadingContent = false;
        }
    }

    /**
     * Marks the book as cached, makes sure the book row and its chapter list are in the database,
     * then starts ReadActivity with a ReadParams and the book; with a null chapter, activity or
     * book it only logs.
     */
    private void goToRead(final Chapter chapter) {
        if (chapter != null && activity != null && book != null) {
            // 启动阅读页面
            isCached = true;
            Book book2 = bookManager.getBook(book.Id);

            if (book2 == null) {

                // Inserting a new book parses the session user id with Integer.valueOf, so it must
                // be numeric text or a NumberFormatException is thrown.
                int userId = Integer.valueOf(UserSession
                        .getUserId(activity)).intValue();

                bookManager.insertBook(book, userId);

            } else {
                // An existing row replaces the passed-in book, so the reader gets the stored copy.
                book = book2;
            }
            bookManager.updateBook(book, book.Id);
            // The in-memory chapter list is written only when the book has none stored yet.
            if (!bookManager.hasChapters(book.Id)) {
                Logger.error(LOG_TAG, "goToRead-------catalog not exist");
                bookManager.insertBookChapters(book, chapters);
            }

            HistoryShelfView.sTestMode = true;
            BookMarkInfo markInfo = BookMarkController.getBookMarkByArgs(book.Id, "1", UserSession.getCurrentUserId());

            Intent intent = new Intent();
            // Starts at the top unless the bookmark points at this same chapter: with a bookmark
            // on chapter "12", tapping "12" resumes at its saved progress while tapping "13"
            // starts at "0".
            String progress = "0";
            String chapterContentLength = "1";
            if (markInfo != null && chapter.Id != null && chapter.Id.equals(markInfo.chapterId)) {
                progress = markInfo.reaProgress;
                chapterContentLength = markInfo.chapterContentLength;
            }

            ReadParams params = new ReadParams();
            params.setBookId(book.Id);
            params.setBookName(book.Title);
            params.setAuthor(book.Author);
            params.setChapterId(chapter.Id);
            params.setChapterName(chapter.Title);
            params.setProgress(progress);
            params.setContentLength(chapterContentLength);
            params.setSource("net");

            Bundle bundle = new Bundle();
            bundle.putSerializable("params", params);
            bundle.putSerializable("book", book);

            intent.putExtras(bundle);
            intent.putExtra("synchronize_read_progress", false);
            // FLAG_ACTIVITY_CLEAR_TOP reuses a ReadActivity already in the task, clearing
            // activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(activity, ReadActivity.class);

            activity.startActivity(intent);

            ActivityTransition.applyOpenAnimation(activity);

            return;
        }

        Logger.log(LOG_TAG, "goToRead--------failed");
    }

    /**
     * Drops taps within CLICK_INTERVAL ms of the last accepted one with a toast, and silently
     * ignores taps while a chapter is loading. E.g. an accepted tap at 5000 ms and another at
     * 5600: 600 is not over 1000, so the toast shows and lastClickTime stays 5000.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        // 防止快速点击
        public static final int CLICK_INTERVAL = 1000;
        private long lastClickTime = 0;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastClickTime > CLICK_INTERVAL) {
                lastClickTime = currentTime;
                try {

                    if (!isLoadingContent) {

                        isLoadingContent = true;
                        Chapter chapter = chapters.get(position);
                        Logger.log(LOG_TAG, "onItemClick----chapter id: " + chapter.Id);
                        loadContent(chapter);
                    }

                } catch (Exception ex) {
                    // An exception, such as a position outside chapters, clears the flag so later
                    // taps still work.
                    isLoadingContent = false;
                    ex.printStackTrace();
                }

            } else {

                showToast("亲，您点击太快了哦");
            }
        }

    }

    /**
     * Item ids are plain positions in chapterList.
     */
    class ChapterAdapter extends BaseAdapter {
        private ArrayList<Chapter> chapterList = new ArrayList<Chapter>();

        public Object getItem(int position) {
            return getChapter(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public Chapter getChapter(int position) {
            return chapterList.get(position);
        }

        public int getCount() {
            return chapterList.size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ChapterViewHolder viewHolder;

            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.directory_item,null);
                viewHolder = new ChapterViewHolder();
                viewHolder.contentView = (TextView) convertView
                        .findViewById(R.id.bookdirectory_item_content);
                viewHolder.downloadView = (TextView) convertView
                        .findViewById(R.id.bookdirectory_item_download);
                viewHolder.vipView = (TextView) convertView.findViewById(R.id.bookdirectory_item_vip);
                viewHolder.modifyView = (TextView) convertView.findViewById(R.id.bookdirectory_item_modify);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ChapterViewHolder) convertView.getTag();
            }

            Chapter chapter = getChapter(position);

            // Row text is the string resource filled with the volume id and then the title.
            String content = String.format(activity
                            .getString(R.string.show_dir_volid),
                    chapter.VolumeId, chapter.Title);

            viewHolder.contentView.setText(content);
            // Only one badge shows: modified wins over downloaded, which wins over VIP; downloaded
            // is checked against the database for each row drawn.
            if (chapter.IsChanging == 1) {// 已经更新
                viewHolder.modifyView.setVisibility(View.VISIBLE);
                viewHolder.downloadView.setVisibility(View.GONE);
                viewHolder.vipView.setVisibility(View.GONE);
            } else {
                viewHolder.modifyView.setVisibility(View.GONE);
                if (bookManager.isChapterCached(chapter.BookId, chapter.Id)) {
                    // 章节已经下载
                    viewHolder.downloadView.setVisibility(View.VISIBLE);
                    viewHolder.vipView.setVisibility(View.GONE);
                } else {
                    viewHolder.downloadView.setVisibility(View.GONE);
                    if (chapter.IsVip == 1) {
                        // vip章节
                        viewHolder.vipView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.vipView.setVisibility(View.GONE);
                    }
                }
            }

            // currentIndex is ascending, so descending lists convert it: with 10 chapters and
            // currentIndex 7, descending highlights row 10 - 7 - 1 = 2.
            if (isAscending) {
                if (position == currentIndex) {
                    viewHolder.contentView.setTextColor(activity.getResources().getColor(R.color.brown));
                } else {
                    viewHolder.contentView.setTextColor(activity.getResources().getColor(R.color.black_333));
                }
            } else {
                Logger.log(LOG_TAG, "mCurrentReadChapterIndex:" + currentIndex);
                if (position == chapterList.size() - currentIndex - 1) {
                    viewHolder.contentView.setTextColor(activity.getResources().getColor(R.color.brown));
                } else {
                    viewHolder.contentView.setTextColor(activity.getResources().getColor(R.color.black_333));
                }
            }
            return convertView;
        }

        /**
         * Keeps the given list itself, not a copy; null is ignored and the previous list stays.
         */
        public void setChapters(ArrayList<Chapter> chapters) {
            if (chapters != null)
                this.chapterList = chapters;
        }
    }

    public class ChapterViewHolder {
        TextView contentView;
        TextView downloadView;
        TextView vipView;
        TextView modifyView;
    }

    /**
     * Always returns true so the long press is not also taken as a tap. Only when the chapter's
     * cache file exists is a bottom list dialog built, with deleting this chapter's file or
     * clearing the whole book's cache.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        final Chapter chapter = chapters.get(position);

        if (chapter == null) {
            return true;
        }

        // Cache path is BOOK_CACHE_DIR + book id + "/" + chapter id; the whole-book path below
        // drops the chapter part.
        final String s = UrlConstants.BOOK_CACHE_DIR + chapter.BookId + "/" + chapter.Id;
        if (FileUtils.exists(s)) {
			String[] itemStr = new String[] { "删除缓存", "清空缓存" };
			final BottomListDialog dialog = new BottomListDialog(activity, itemStr, false, -1);
			dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
					case 0: {
						// 删除该章内容
						if (FileUtils.deleteFile(s) && adapter != null) {
							// Marks the chapter as not downloaded and redraws; the row badge
							// itself comes from the database check in getView.
							chapter.isDownload = 0;
							adapter.notifyDataSetChanged();
						} else {
							ToastUtil.show("删除失败");
						}
						dialog.cancel();
						break;
					}
					case 1:
						dialog.cancel();
						// 清空所有内容
						final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
						confirmDialog.setTitle(R.string.title_dialog);
						confirmDialog.setMessage(R.string.ensure_clear_download);
						confirmDialog.setPositiveButton(R.string.certain, new View.OnClickListener() {
							public void onClick(View v) {
								// The book directory is deleted off the UI thread; onPostExecute
								// runs back on it and closes the confirm dialog only if the
								// directory is gone, otherwise it shows a failure toast and leaves
								// the dialog open.
								final String s = UrlConstants.BOOK_CACHE_DIR
										+ chapter.BookId;
								// 在后台线程删除磁盘文件
								new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(Void... params) {
										FileUtils.delete(s);
										return null;
									}
									
									@Override
									protected void onPostExecute(Void result) {
										if (!FileUtils.exists(s)) {
											confirmDialog.cancel();
											adapter.notifyDataSetChanged();
										} else {
											ToastUtil.show("删除失败");
										}
									}
								}.execute();
								
							}
						});
						confirmDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								confirmDialog.cancel();
							}
						});
						confirmDialog.show();
						break;
					default:
						break;
				}
				}
			});
		
		}
		
		return true;// 消费长按事件，不再触发点击
	}
	
	/**
	 * Without a connection the spinner stops at once. Both branches request the whole directory
	 * with a null time; for a cached book isPullRefresh makes saveChapters replace the stored
	 * chapters.
	 */
	@Override
	public void onRefresh() {

		if (!NetworkUtil.isNetworkConnected()) {
			ToastUtil.show(R.string.net_error);
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(false);
			}
			return;
		}
		
        if (isCached) {
            isPullRefresh = true;
            loadDirectory(null);
        } else {
            loadDirectory(null);
        }
    }
	
	/**
	 * Passes lastUpdateTime as given: null from refresh and uncached loads, the stored time from
	 * firstLoad. Results go to the activity's sendMsg, so activity must be an XXSYBookDirActivity
	 * or the cast throws.
	 */
	public void loadDirectory(final String lastUpdateTime) {
        Logger.log(LOG_TAG, "lastUpdateTime:" + lastUpdateTime);

        WebWrapper.getBookDirectory(new WebWrapper.GetBookDirectoryReq(
                book.Id, lastUpdateTime, UserSession.getUserId(activity)),
                new WebWrapper.GetBookDirectoryCb() {
                    @Override
                    public void onGetBookDirectory(int resut, WebWrapper.GetBookDirectoryRsp result) {

                        Logger.log(LOG_TAG, "onGetBookDirectory: resut: " + resut);

                        if (resut == 0 && result != null) {
                            // Code 0 hands on the whole response; other codes pass the server's
                            // message text.
                            if (result.Code == 0) {
                                ((XXSYBookDirActivity) activity).sendMsg(MSG_DIR_LOADED, result);
                            } else {
                                // 其他结果
                                isPullRefresh = false;
                            	Logger.warn(LOG_TAG, result.Message.toString());
                                ((XXSYBookDirActivity) activity).sendMsg(MSG_DIR_ERROR,
                                        (result.Message.toString()));
                            }
                        } else {
                            // Transport results are forwarded under fixed numeric codes with no
                            // payload; any other failure gets MSG_DIR_ERROR with a generic text.
                            // Each failure path clears isPullRefresh.
                            if (resut == 9998) {
                                isPullRefresh = false;
                                ((XXSYBookDirActivity) activity)
                                        .sendMsg(16777217, null);
                            } else if (resut == 9997) {
                                isPullRefresh = false;
                                ((XXSYBookDirActivity) activity).sendMsg(
                                        16777218, null);
                            } else if (resut == 9996) {
                                isPullRefresh = false;
                                ((XXSYBookDirActivity) activity).sendMsg(
                                        16777219, null);
                            } else {
                                isPullRefresh = false;
                                ((XXSYBookDirActivity) activity).sendMsg(MSG_DIR_ERROR, "请求失败，稍后重试");
                            }
                        }
                    }
                });
	}

    /**
     * Does nothing until firstLoad has run. Maps the bookmark's chapter id to an ascending
     * position and scrolls to it; a missing bookmark uses "0", and when no id matches,
     * currentIndex keeps its old value.
     */
    public void locateReadChapter() {
		if (!isFirstLoad) {
			BookMarkInfo info = BookMarkController.getBookMarkByArgs(book.Id, "1", UserSession.getUserId(activity));

			currentChapterId = info == null ? "0" : info.chapterId;
			for (int i = 0; i < chapters.size(); i++) {
				if (chapters.get(i).Id.equals(currentChapterId)) {
					// In a descending list of 10, a match at i = 2 is stored as 10 - 1 - 2 = 7.
					currentIndex = isAscending ? i : chapters.size() - 1 - i;
					break;
				}
			}
			adapter.notifyDataSetChanged();
			listView.post(new Runnable() {
				public void run() {
					if (currentIndex != -1) {
						// Converted back to a display position, e.g. 10 - 1 - 7 = 2; posted so it
						// runs after the list has laid out.
						listView.setSelection(isAscending ? currentIndex : chapters.size() - 1 - currentIndex);
					}
				}
			});
		}
	}

    /**
     * Ends any loading UI, rebinds the shared list, and searches for currentChapterId only for a
     * cached book with no index yet, so an index already found is kept.
     */
    public void updateList() {
        onLoadFinished();
        adapter.setChapters(chapters);
        // The adapter is attached to the list only here; the constructor just creates it.
        listView.setAdapter(adapter);
        if (isCached) {
            if (currentIndex == -1) {
                for (int i = 0; i < chapters.size(); i++) {
                    if (chapters.get(i).Id.equals(currentChapterId)) {
                        currentIndex = isAscending ? i : chapters.size() - 1 - i;
                        break;
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
        listView.post(new Runnable() {
            public void run() {
                if (currentIndex != -1) {
                    listView.setSelection(isAscending ? currentIndex : chapters.size() - 1 - currentIndex);
                }
            }
        });
    }

    /**
     * An empty list shows the book_sold_out string toast; then the pull flag, spinner and loading
     * dialog are all cleared.
     */
    public void onLoadFinished() {
        if (chapters.size() == 0){
            ToastUtil.show(R.string.book_sold_out);
        }

        isPullRefresh = false;

        refreshLayout.setRefreshing(false);

        cancelProgressDialog();
    }

	/**
	 * For a cached book, a normal load adds each received chapter to the database and a pull
	 * refresh deletes the book's chapters and inserts the list; both then reload from the
	 * database. For an uncached book the list replaces chapters only in memory, reversed when
	 * descending.
	 */
	public void saveChapters(ArrayList<Chapter> chapterList) {
		Logger.log(LOG_TAG, "bInsertDatabase:" + isCached
				+ "; mIsPullRefresh:" + isPullRefresh);

		// 已缓存该书内容
		if (isCached) {
			// 章节表新增
			if (!isPullRefresh) {
				for (Chapter chapter : chapterList) {
					bookManager.insertChapter(chapter);
				}

			} else {
				// 重新写入
				isPullRefresh = false;
				bookManager.deleteChapters(book.Id);
				bookManager.insertChapters(chapterList);
			}
			reloadFromCache();
		} else {
			isPullRefresh = false;
			chapters.clear();
			chapters.addAll(chapterList);
			if (!isAscending) {
				Collections.reverse(chapters);
			}
			updateList();
		}
	}

	/**
	 * Replaces chapters with a new list from the database, which updateList passes to the adapter;
	 * a null result becomes empty, which onLoadFinished then reports.
	 */
	public void reloadFromCache() {
		chapters.clear();
		chapters = bookManager.getChapters(book.Id);
		if (chapters == null) {
			chapters = new ArrayList<Chapter>();
		}

		if (!isAscending) {
			Collections.reverse(chapters);
		}

		updateList();
	}

    /**
     * Runs once. A book with stored chapters is shown from the database at once and then requested
     * with its stored last update time; otherwise the whole directory is requested with isCached
     * false.
     */
    public void firstLoad() {
        Logger.log(LOG_TAG, "firstLoad:" + isFirstLoad);
        if (isFirstLoad) {
            isFirstLoad = false;
            showUpdatingTip();
            if (bookManager.hasChapters(book.Id)) {
                isCached = true;
                reloadFromCache();
                loadDirectory(bookManager.getLastUpdateTime(book.Id));
            } else {
                isCached = false;
                loadDirectory(null);
            }
        }
    }

    /**
     * Cleared by firstLoad; until then locateReadChapter does nothing.
     */
    private boolean isFirstLoad = true;

    /**
     * 初始化下拉更新
     */
    private void initSwipeAdapter() {

        // 设置进度动画的颜色
        refreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        // Sort clicks and locateReadChapter rely on this adapter existing before any data arrives.
        adapter = new ChapterAdapter();
    }

}
