/*
 * Shows the reading-history shelf: the books in books3 are drawn by shelfLoader in grid mode or by
 * bookShelfHelper in list mode, and each adapter keeps a checked-state map keyed by position in
 * books3. BookshelfLoader is created with this view as its BookCallbacks target and reports back
 * through onBooksChanged, onBooksRemoved, onLoadError, onEmptyState and onRetry. In edit mode,
 * clicks toggle checks and the select-all controls act on those maps; otherwise a click opens a
 * book or, past the list, switches to the book-city tab. Batch and single saves go through
 * bookManager, then hand a list to XXSYMainActivity via sendMessage.
 */
package com.nornenex.bookshelf.views;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.webservice.Entity.Book;
import com.nornenex.app.webservice.Entity.BookMarkInfo;
import com.nornenex.app.webservice.Entity.ShelfRecommend;
import com.nornenex.bookdir.XXSYBookDirActivity;
import com.nornenex.bookread.page.BookMarkController;
import com.nornenex.bookshelf.BookShelfAdapter2;
import com.nornenex.bookshelf.BookshelfAdapter;
import com.nornenex.bookshelf.adapter.ClickBookAdapter;
import com.nornenex.bookshelf.BookshelfLoader;
import com.nornenex.download.XXSYBookDownloadActivity;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.account.R;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.thirdplatform.share.ShareDialog;
import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.StoragePaths;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.ActivityTransition;
import com.nornenex.view.autolayout.BottomAlertDialog;
import com.nornenex.view.autolayout.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * books3 and the active adapter's checked map must stay index-aligned: every removal from books3
 * either drops the matching key or shifts the keys above it down by one.
 */
public class HistoryShelfView extends BaseShelfView implements BookCallbacks{

    /**
     * Created in the constructor with this view as its callback target; initViews, onRetryClick
     * and reloadBooks all start their loads through it.
     */
    private BookshelfLoader loader ;

    /**
     * Supplies the tag and level passed to every Logger call in this class.
     */
    private static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public String tag() {
            return HistoryShelfView.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Long-click menu labels read from a string array resource; onBookSelected indexes this array
     * with selectModeId when logging, so menu indices must stay within it.
     */
    private String[] longClickItems;

    /**
     * Books currently on screen, whose positions are the keys of the adapter checked maps; the
     * reference is replaced by onBooksChanged, onBooksRemoved, onHideLoading and the save thread.
     */
    private ArrayList<Book> books3;

    // Options chosen in the clear-cache dialog
    private boolean clearBookRecord = false;
    /**
     * These match the dialog's starting state, cache deletion on and record removal off, and both
     * are restored after every cancel or confirm so each new dialog starts the same way.
     */
    private boolean clearBookCache = true;

    public static boolean sTestMode = false;
	/**
	 * Passed as the view type to both adapters' setData in onBooksRemoved.
	 */
	private final int viewType = 0;

    /**
     * Bound to the looper of the thread that builds this view; a message with what 0 and a Book in
     * obj opens the share dialog for that book, and any other message is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0 && message.obj != null) {
                Book book = (Book) message.obj;
                Logger.log(logger, "handleMessage bookId,bookTitle: " + book.Id + ", " + book.Title);
                new ShareDialog(activity, book.Id, book.Title);
            }
        }
    };
    
    /**
     * Creates the loader first, then makes sure both lists exist so later methods can call clear,
     * size and add on them directly.
     */
    public HistoryShelfView(Activity context, int type) {
        super(context, type);
        Logger.log(logger, "HistoryShelfView create");
        loader = new BookshelfLoader(this, context);
        if(books3 == null)
        	books3 = new ArrayList<Book>();
        if(selectedBooks == null)
            selectedBooks = new ArrayList<Book>();

        final Resources res = context.getResources();
        longClickItems = res.getStringArray(R.array.his_book_long_click_item);
    }

	/**
	 * Sets the footer button label and starts the first load; results arrive through the callback
	 * methods below.
	 */
	public void initViews() {
		moreBooksButton.setText("+更多好书");
		loader.refresh();
	}
    
    @Override
    protected void onRetryClick() {
        // Only with a network does it show the loading dialog and request recommendations; without
        // one it shows a toast and opens no dialog.
        if (NetworkUtil.isNetworkAvailable()) {
        	showProgress();
            loader.loadRecommend();
        } else {
            ToastUtil.show(R.string.network_error);
        }
    }

	/**
	 * Moves every checked book out of books3 into selectedBooks, then saves each one for the
	 * current user on a background thread.
	 */
	public void bindListeners() {
		showProgress();
		selectedBooks.clear();
		// For books3 [A,B,C] with checks {0:true,2:true}: i=2 moves C, i=1 is skipped, and i=0
		// puts A in front, leaving selectedBooks [A,C] and books3 [B].
		HashMap<Integer, Boolean> checkedStatesTmp = null;
		if (isGridMode) {
			checkedStatesTmp = shelfLoader.getCheckedMap();
		} else {
			checkedStatesTmp = bookShelfHelper.getCheckedMap();
		}
		// Walks backwards so that removing index i from books3 does not shift the
		// positions still to visit. Inserting at 0 keeps selectedBooks in shelf
		// order. The checked-state keys are positions in books3.
		for(int i = books3.size()-1; i>=0; i--){
			// A null map moves nothing, so selectedBooks stays empty and the thread only reloads
			// and sends the list.
			if(checkedStatesTmp != null){
				Boolean checked = checkedStatesTmp.get(i);
				if(checked != null && checked.booleanValue()){
					selectedBooks.add(0, books3.get(i));
					books3.remove(i);
					checkedStatesTmp.remove(i);
				}
			}
		}
		// The saves run off the UI thread. The reloaded list reaches the activity only through
		// sendMessage, also after an exception, which is printed.
		new Thread(new Runnable() {
			public void run() {
				try {
					
					// The user key is read once before the loop, so every book in the batch is
					// saved under the same user.
					final String userKey = UserSession.getUserKey(activity);
					for (int j = 0; j<selectedBooks.size(); j++) {
						bookManager.saveBook(selectedBooks.get(j), userKey);
					}
					books3 = bookManager.loadBookList();
					((XXSYMainActivity)activity).sendMessage(67108865, books3);
				} catch (Exception e) {
					e.printStackTrace();
					// A failed save still ends the batch: the shelf shows what was stored.
					((XXSYMainActivity)activity).sendMessage(67108865, bookManager.loadBookList());
				}
			}
		}).start();
	}
	
	/**
	 * Acts as select-all: an empty shelf only disables the control, otherwise every position from
	 * 0 to size-1 is checked in the active adapter and both counts are set to the full size; for 3
	 * books the map ends as {0:true,1:true,2:true} and the count shows 3.
	 */
	public void refreshShelfLayout() {
		if (books3.size() == 0) {
			((XXSYMainActivity)activity).setSelectAllEnabled(false);
			return;
		}
		((XXSYMainActivity)activity).setSelectAllEnabled(true);
		((XXSYMainActivity)activity).updateSelectAllCount(books3.size());
		setSelectedBooksCount(books3.size());
		// Only missing or unchecked entries are written, so positions that are already checked are
		// left as they are.
		if (isGridMode) {
			HashMap<Integer, Boolean> checkedStatesTmp1 = shelfLoader.getCheckedMap();
			for (int i = 0; i < books3.size(); i++) {
				Boolean checked = checkedStatesTmp1.get(i);
				if (checked == null || !checked) {
					shelfLoader.setChecked(i, true);
				}
			}
			shelfLoader.notifyDataSetChanged();
		} else {
			HashMap<Integer, Boolean> checkedStatesTmp2 = bookShelfHelper.getCheckedMap();
			for (int i = 0; i < books3.size(); i++) {
				Boolean checked = checkedStatesTmp2.get(i);
				if (checked == null || !checked) {
					bookShelfHelper.setChecked(i, true);
				}
			}
			bookShelfHelper.notifyDataSetChanged();
		}
	}
	
	/**
	 * Acts as deselect-all: both counts go to 0 and every checked position is set false in the
	 * active adapter, while missing entries stay missing; unlike refreshShelfLayout it does not
	 * test for an empty list first.
	 */
	public void onShowLoading() {
		final HistoryShelfView shelfView = this;
		((XXSYMainActivity)shelfView.activity).updateSelectAllCount(0);
		setSelectedBooksCount(0);
		if (isGridMode) {
			HashMap<Integer, Boolean> checkedStatesTmp1 = shelfLoader.getCheckedMap();
			for (int i = 0; i < books3.size(); i++) {
				Boolean checked = checkedStatesTmp1.get(i);
				if (checked != null && checked) {
					shelfLoader.setChecked(i, false);
				}
			}
			shelfLoader.notifyDataSetChanged();
		} else {
			HashMap<Integer, Boolean> checkedStatesTmp2 = bookShelfHelper.getCheckedMap();
			for (int i = 0; i < books3.size(); i++) {
				Boolean checked = checkedStatesTmp2.get(i);
				if (checked != null && checked) {
					bookShelfHelper.setChecked(i, false);
				}
			}
			bookShelfHelper.notifyDataSetChanged();
		}
	}

	/**
	 * Without a network connection only a toast is shown, and books3 and selectedBooks are left
	 * untouched. Otherwise the list is reloaded and the checked positions are collected.
	 */
	public void onHideLoading() {
		HashMap<Integer, Boolean> checkedStatesTmp = null;
		boolean hasNetWork = NetworkUtil.isNetworkConnected();
		if(hasNetWork == false){
			ToastUtil.show(R.string.net_error);
			return;
		}
		books3.clear();
		selectedBooks.clear();
		// The list is replaced from storage before the checked map is read, so each map key is
		// matched against the reloaded order.
		books3 = bookManager.loadBookList();
		if (isGridMode) {
			checkedStatesTmp = shelfLoader.getCheckedMap();
		} else {
			checkedStatesTmp = bookShelfHelper.getCheckedMap();
		}
		for(int i = 0; i < books3.size(); i++){
			if(checkedStatesTmp != null){
			    if(i < checkedStatesTmp.size()){
			        Boolean checked = checkedStatesTmp.get(i);
			        if(checked == null){
			            continue;
			        }
			        if (checked.booleanValue()){
			            selectedBooks.add(books3.get(i));
			        }
			    }
			}
		}
		Logger.info(logger, "mSelectedBooks.size():"+selectedBooks.size());
		final int selectTotal3 = selectedBooks.size();
		// An empty selection shows a toast and sends a message with no payload through AppManager;
		// otherwise the selected list goes to the activity.
		if(selectTotal3 == 0){
			ToastUtil.show("没有可收藏的书籍");
			AppManager.sendMessage(67108874, (Object) null);
		}else{
			((XXSYMainActivity)activity).sendMessage(67108873, selectedBooks);
		}
	}
	
	@Override
	protected void onBookClicked(View convertView, int position) {
		Logger.info(logger, "History onItemClick pos:" + position);
		if (isEditing) {
			if (position < books3.size()) {
				if (isGridMode) {
					// The grid holder also carries a check image and a cover shadow, whose
					// selected states are set opposite to each other to follow the box.
					BookShelfAdapter2.ViewHolder holder = (BookShelfAdapter2.ViewHolder) convertView.getTag();
					holder.checkBox.toggle();
					Logger.log(logger, "history: onItemClick: editState:" + isEditing
							+ ",box checkState:" + holder.checkBox.isChecked());
					shelfLoader.setChecked(position, holder.checkBox.isChecked());
					holder.checkImg.setSelected(holder.checkBox.isChecked());
					holder.coverShadow.setSelected(!holder.checkBox.isChecked());
					changeSelectedBooksCount(holder.checkBox.isChecked());
					// iCount reaches books3.size() only when the scan finds no unchecked position,
					// which also holds for an empty map; with 3 books and {0:true,1:false}, it
					// stops at 1 and the select-all control is hidden.
					int iCount = 0;
					for(iCount = 0; iCount < books3.size(); iCount++){
						if (shelfLoader != null && shelfLoader.getCheckedMap() != null){
							if (shelfLoader.getCheckedMap().size() <= 0 || Boolean.TRUE.equals(shelfLoader.getCheckedMap().get(iCount))) {
								continue;
							} else {
								break;
							}
						}
					}
					if(iCount == books3.size()){
						((XXSYMainActivity)activity).setSelectAllVisible(true);
					}else{
						((XXSYMainActivity)activity).setSelectAllVisible(false);
					}
				} else {
					BookshelfAdapter.ViewHolder holder = (BookshelfAdapter.ViewHolder) convertView.getTag();
					holder.checkBox.toggle();
					Logger.log(logger, "history: onItemClick: editState:" + isEditing
							+ ",box checkState:" + holder.checkBox.isChecked());
					bookShelfHelper.setChecked(position, holder.checkBox.isChecked());
					changeSelectedBooksCount(holder.checkBox.isChecked());
					int iCount = 0;
					for(iCount = 0; iCount < books3.size(); iCount++){
						if (bookShelfHelper != null && bookShelfHelper.getCheckedMap() != null){
							if (bookShelfHelper.getCheckedMap().size() <= 0 || Boolean.TRUE.equals(bookShelfHelper.getCheckedMap().get(iCount))) {
								continue;
							} else {
								break;
							}
						} 
					}
					if(iCount == books3.size()){
						((XXSYMainActivity)activity).setSelectAllVisible(true);
					}else{
						((XXSYMainActivity)activity).setSelectAllVisible(false);
					}
				}
			} else {
				// During editing, a click past the last book, on the more-books item, is refused
				// with a toast.
				ToastUtil.show("批量操作状态下不可使用该功能");
			}
		} else {
			try {
				if (position < books3.size()) {
					Book book = books3.get(position);
					bookManager.recordRead(book.Id);
					// The footer height is passed only while the recommend strip is visible,
					// otherwise 0.
					openBook(convertView, position, book, true, true,
							recommendContentLayout.getVisibility() == View.VISIBLE ? footerHeight : 0);
				} else {
					goToBookCity();
				}
			} catch (Throwable t) {
				// Any failure while opening is printed and not rethrown.
				t.printStackTrace();
			}
		}
	}

    @Override
    protected void onBookLongClicked(View convertView, int position) {
        // Only positions inside the list open the menu; the adapter built here is given the
        // labels, the book and its position.
        if (books3!= null && books3.size()>0 && position < books3.size()) {
        	showBookLongClickDialog();
            final Book book = books3.get(position);
            clickBookAdapter = new ClickBookAdapter(activity, longClickItems,
                    book, position);
            bindBookItem(book);
        }
    }

    @Override
    protected void onMoreBooksClick() {
        if (isEditing) {
            ToastUtil.show("批量操作状态下不可使用该功能");
        } else {
            goToBookCity();
        }
    }

    /**
     * Both the tab-change callback and the tab selection are made on the activity, and the move is
     * logged as an analytics event.
     */
    private void goToBookCity() {
        ((XXSYMainActivity)activity).onTabChanged("bookcity");
        ((XXSYMainActivity)activity).selectBookCityTab();
        UmengAnalytics.onEvent(activity, "history_more");
    }

	@Override
    protected void onBookSelected(View convertView, int selectModeId,
                                  final Book book, final int position) {
        Intent intent = new Intent();
        Logger.log(logger, "click item: " + longClickItems[selectModeId]);
        // selectModeId indexes longClickItems: 0 opens the download page, 1 the detail page, 2 the
        // chapter directory, 3 the clear-cache dialog, and 4 takes the book out of the list and
        // saves it.
        switch (selectModeId) {
            case 0: {
            	Intent downloadActivity = new Intent(activity,XXSYBookDownloadActivity.class);
            	downloadActivity.putExtra("web_activity_url", UrlConstants.BOOK_DOWNLOAD_URL + book.Id + "&stat_page=6_download_p501");
            	downloadActivity.putExtra("bookName", book.Title);
            	downloadActivity.putExtra("bookId", book.Id);
            	activity.startActivity(downloadActivity);
            	ActivityTransition.applyEnterTransition(activity);
            	break;
            }
            case 1:
                intent.putExtra("web_activity_url", UrlConstants.BOOK_DETAIL_URL + book.Id + "&stat_page=6_detail_p501");
                intent.setClass(activity, XXSYBookDetailActivity.class);
                intent.putExtra("use_txt_close", true);
				((XXSYMainActivity)activity).startActivity(intent);
				ActivityTransition.applyEnterTransition(activity);
                break;
            case 2: {
                // The directory opens at the chapter of the user's bookmark for this book when one
                // exists, otherwise at chapter "0".
                String pChapterId = null;
				BookMarkInfo bookmarkInfo = BookMarkController.getBookMarkByArgs(book.Id,"1",UserSession.getUserKey(activity));
				if(bookmarkInfo!= null){
				    pChapterId = bookmarkInfo.chapterId;
				}else{
				    pChapterId = "0";
				}
                intent.putExtra("bookid", book.Id);
                intent.putExtra("bookname", book.Title);
                intent.putExtra("currentchapterid", pChapterId);
                intent.putExtra("type", 0);
				intent.setClass(activity, XXSYBookDirActivity.class);
				((XXSYMainActivity)activity).startActivity(intent);
				ActivityTransition.applyEnterTransition(activity);
                break;
            }
            case 3: {
                // The cache folder is the book cache directory plus the book id; its size is shown
                // in the dialog text and stays "0 KB" if measuring throws.
                final String cachePath = StoragePaths.getBookCacheDir()+"/"+book.Id;
                String fileSize = "0 KB";
                try {
					fileSize = FileUtils.formatFileSize(FileUtils.getFolderSize(new File(cachePath)));
				} catch (Exception e) {
				}
                String deleteCacheText = activity.getString(R.string.delete_book_cache_size) + fileSize + "\n" + activity.getString(R.string.delete_book_cache_tip);
                final BottomAlertDialog dialog = new BottomAlertDialog(activity, "清除缓存", deleteCacheText);
                // The check boxes only update the two fields; nothing is deleted until confirm is
                // pressed.
                dialog.setClearRecordListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        clearBookRecord = isChecked;
                    }
                });
                dialog.setClearCacheListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        clearBookCache = isChecked;
                    }
                });
                dialog.setOnButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.bottom_alert_dialog_cancel:
                                clearBookRecord = false;
                                clearBookCache = true;
                                dialog.cancel();
                                break;
                            case R.id.bottom_alert_dialog_confirm:
                                // With cache deletion on, a successful delete shows one toast and
                                // a missing folder shows another; a failed delete of an existing
                                // folder shows nothing.
                                if (clearBookCache) {
                                    if (FileUtils.exists(cachePath) && FileUtils.deleteFile(cachePath)) {
                                        ToastUtil.show(activity.getString(R.string.delete_book_cache_success));
                                    } else if (!FileUtils.exists(cachePath)) {
                                        ToastUtil.show(activity.getString(R.string.delete_book_cache_null));
                                    }
                                }
                                if (clearBookRecord) {
                                    // Clearing the record removes the book key's image entry from
                                    // both ImageLoader's memory cache and its disk cache, ignores
                                    // any error there, and redraws the grid adapter.
                                    final String cacheKey = NetworkUtil.getBookKey(book.Id);
                                    try {
                                        MemoryCacheUtils.removeFromCache(cacheKey, ImageLoader.getInstance().getMemoryCache());
                                        ImageLoader.getInstance().getDiskCache().remove(cacheKey);
                                    } catch (Throwable e) {
                                    }
                                    if (shelfLoader != null) {
                                        shelfLoader.notifyDataSetChanged();
                                    }
                                }
                                // Reset after confirm exactly as after cancel.
                                clearBookRecord = false;
                                clearBookCache = true;
                                dialog.cancel();
                                break;
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 4: {
            	// Removing index p means every map key above p must move down by one to stay
            	// aligned; for p=1 in a list of 4, key 1 is dropped and keys 2 and 3 become 1 and
            	// 2. The loop ends at the new size, which equals the old last index.
            	books3.remove(position);
            	HashMap<Integer, Boolean> checkedStatesTmp = null;
    			if (isGridMode) {
    				checkedStatesTmp = shelfLoader.getCheckedMap();
    			} else {
    				checkedStatesTmp = bookShelfHelper.getCheckedMap();
    			}
            	checkedStatesTmp.remove(position);
            	for (int k = position + 1; k <= books3.size(); k++) {
            		Boolean moved = checkedStatesTmp.remove(k);
            		if (moved != null) {
            			checkedStatesTmp.put(k - 1, moved);
            		}
            	}
            	
                // The book is saved for the current user, and the trimmed list, not a reload, is
                // sent to the activity.
                bookManager.saveBook(book,UserSession.getUserKey(activity));
                ((XXSYMainActivity)activity).sendMessage(67108865, books3);
                break;
            }
            default:
                break;
        }
	}

	 @Override
	public void onBooksChanged(ArrayList<Book> books) {
		 // A null result is ignored and the current list is kept.
		 if (books3 != null && books != null) {
			books3.clear();
			books3 = books;
		 }
	 }
	
	@Override
	public void onBooksRemoved(ArrayList<Book> books) {
		 // Closes the loading dialog, takes the new list, and re-attaches the active adapter with
		 // it in the current edit state before redrawing.
		 dismissProgressDialog();
		 this.books3 = books;
		 if (isGridMode) {
			 shelfLoader.setData(books3, viewType, isEditing);
			 shelfGridView.setAdapter(shelfLoader);
			 shelfLoader.notifyDataSetChanged();
		 } else {
			 bookShelfHelper.setData(books3, viewType, isEditing);
			 shelfListView.setAdapter(bookShelfHelper);
			 bookShelfHelper.notifyDataSetChanged();
		 }
	 }

	@Override
	public void onLoadError() {
		// A load error shows the loading dialog again instead of closing it.
		showProgress();
	}

	@Override
	public void onEmptyState() {
		// onEmptyState hides the error layout, and onRetry closes the loading dialog and shows
		// that layout; each changes visibility only when it differs.
		if (onlineErrorLayout.getVisibility() == View.VISIBLE) {
			onlineErrorLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRetry() {
		dismissProgressDialog();
		if (onlineErrorLayout.getVisibility() == View.GONE) {
			onlineErrorLayout.setVisibility(View.VISIBLE);
		}
	}

	private void showProgress() {
		showLoadingDialog(R.string.loading);
	}
	
	/**
	 * Created on the first show and reused; dismissProgressDialog does nothing before then.
	 */
	LoadingDialog progressDialog = null;
	private void showLoadingDialog(int resourceId) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(activity);
		}
		progressDialog.show(resourceId);
	}
	
	private void dismissProgressDialog() {
		Logger.log(logger, "cancel progress dialog------");
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	public void scrollToTop() {
		// With fewer than 80 books the shelf reloads from the database instead of scrolling.
		// With 80 or more, or a null list, it smooth-scrolls to the top. The event is logged only
		// when a reload or scroll actually happens.
		if (books3 != null && books3.size() < 80) {
			reloadBooks();
			UmengAnalytics.onEvent(activity, "bookshelf_history_go_top");
		} else {
			if (isGridMode) {
				if (shelfGridView != null) {
					shelfGridView.smoothScrollToPosition(0);
					UmengAnalytics.onEvent(activity, "bookshelf_history_go_top");
				}
			} else {
				if (shelfListView != null) {
					shelfListView.smoothScrollToPosition(0);
					UmengAnalytics.onEvent(activity, "bookshelf_history_go_top");
				}
			}
		}
    }

	public void setEditState(boolean bEditState) {
    	Logger.log(logger, "Set editState:" + bEditState 
    			+ ";bEditState: " + isEditing);
		// Adapters are touched only when the state actually changes, so repeated calls with the
		// same value cause no redraw.
		if (isEditing != bEditState) {
			isEditing = bEditState;
			if (isGridMode) {
				shelfLoader.setEditMode(isEditing);
				shelfLoader.notifyDataSetChanged();
			} else {
				bookShelfHelper.setEditMode(isEditing);
				bookShelfHelper.notifyDataSetChanged();
			}
		}
	}

    /**
     * Hands the current list to the active adapter through the short setData form and drops the
     * selection.
     */
    public void refreshAdapter() {
		if (isGridMode) {
			shelfLoader.setData(books3);
		} else {
			bookShelfHelper.setData(books3);
		}
		selectedBooks.clear();
	}
    
    public void reloadBooks(){
		// Asks the loader for history data; results come back through the callback methods.
		loader.loadHistoryData();
    }
    
    public void onReadBook(int position, Book book) {
		Logger.info(logger, "history: read:" + book.Title);
		goToReadActivity(position, book);
	}
    
    public void reloadAll() {
    	// updateViewMode runs first, then onBooksRemoved re-attaches books3 to whichever adapter
    	// isGridMode now selects.
    	updateViewMode();
    	onBooksRemoved(books3);
	}
    
	public void showRecommend(ArrayList<ShelfRecommend> recommendArray) {
		// The stored preference decides visibility, and no entry is chosen while the strip is
		// hidden.
		isRecommendHidden = preferences.getBoolean("bookshelf_recommend", false);
		recommendContentLayout.setVisibility(isRecommendHidden ? View.GONE : View.VISIBLE);

		if (isRecommendHidden == false) {
			int size = recommendArray.size();
			double random = Math.random();
			// Math.random() is below 1, so with 5 entries pos is 0 to 4; the array must not be
			// empty while the strip is shown, since get(0) would throw.
			int pos = (int) (random * size);
			final ShelfRecommend recommend = recommendArray.get(pos);

			recommendContentText.setText("【" + recommend.SubTitle + "】" + recommend.Title);
			// The chosen entry is kept as the layout's tag.
			recommendContentLayout.setTag(recommend);
		}
	}

	public void setRecommendVisible(boolean visible) {
		// Passing true hides the recommend view and sets isRecommendHidden to true.
		isRecommendHidden = visible;
		recommendContentLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

}
