/*
 * Fills one shelf list with two kinds of row: entries flagged isFolder become folder rows, and the
 * rest become book rows. A folder row has a preview grid and a selection count; a book row has
 * cover, progress, badges and a checkbox. getViewTypeCount and getItemViewType keep recycled rows
 * of each kind apart, so getView can rely on the ItemHolder fields of that kind. Each folder bind
 * builds a FolderGridAdapter, which loads that folder's books from DatabaseHelper and orders them
 * through sort using the saved sort preference. Taps on a folder's folder_list_click view reach
 * the registered OnFolderClickListener together with that folder's row view.
 */
package com.nornenex.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.account.UserSession;
import com.nornenex.bookread.page.BookMarkController;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornenex.bookshelf.BookFavoriteComparator;
import com.nornenex.bookshelf.BookInsertTimeComparator;
import com.nornenex.bookshelf.BookUpdateComparator;
import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.R;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.webservice.Entity.Book;
import com.nornenex.app.webservice.Entity.BookFolder;
import com.nornenex.app.webservice.Entity.BookMarkInfo;
import com.nornenex.app.webservice.Entity.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookShelfAdapter3 extends BaseAdapter {
	
	private static final LogConfig log = new LogConfig() {
		@Override
		public String tag() {
			return BookShelfAdapter3.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};
	
	private Activity activity;
	private OnFolderClickListener listener;
	private boolean editMode;
	private User user;
	private ArrayList<Book> books = new ArrayList<Book>();
	private List<BookFolder> folders = new ArrayList<BookFolder>();
	/**
	 * View type ids returned by getItemViewType; they must stay in the range 0 to
	 * getViewTypeCount() - 1, which here means 0 or 1.
	 */
	private final  int folderViewType = 0;
	private final  int bookViewType   = 1;
	private DatabaseHelper dbHelper;
	
	public void setOnFolderClickListener(OnFolderClickListener listener) {
		this.listener = listener;
	}
	
	public BookShelfAdapter3(Activity activity, DatabaseHelper boxSqlHelper) {
		super();
		this.activity = activity;
		this.dbHelper = boxSqlHelper;
		// Needs a signed-in user: if UserSession.getUser() returns null, reading user.Id throws.
		// The folder list is read once here.
		this.user = UserSession.getUser();
		this.folders = this.dbHelper.getFolders(user.Id);
	}
	
	
	public void setBooks(ArrayList<Book> bks, boolean editMode) {
		this.editMode = editMode;
		if(bks == null) {
			this.books = new ArrayList<Book>();
		} else if(bks != this.books) {
			this.books.clear();
			this.books.addAll(bks);
		}
		// Leaving edit mode drops every tick and folder selection count, so the next edit session
		// starts with nothing selected.
		if(!editMode) {
			resetSelection(this.books);
		}
	}
	
	
	public ArrayList<Book> getBooks() {
		return books;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	
	/**
	 * Null entries are skipped. The method changes the Book objects in the list it is given;
	 * setBooks passes the adapter's own list.
	 */
	public void resetSelection(ArrayList<Book> books) {
		for(int i=0; i<books.size(); i++) {
			if(books.get(i) != null) {
				books.get(i).selectedSize = 0;
				books.get(i).isChecked = false;
			}
		}
	}
	
	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getBook(position);
	}
	
	public Book getBook(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return  2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The isFolder flag alone picks the row kind. A recycled row is handed only to a position
		// of the same kind, so the holder cast below matches the layout.
		if(getBook(position).isFolder) {
			return folderViewType;
		} else {
			return bookViewType;
		}
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ItemHolder holder = null;
		if(view == null) {
			holder = new ItemHolder();
			int itemType = getItemViewType(position);
			if(itemType == folderViewType) {
				// The parent is passed only for layout parameters, and the row is not attached. A
				// folder holder fills only the fields this layout has; cover, checkBox and the
				// other book fields stay null.
				view = activity.getLayoutInflater().inflate(R.layout.book_folder_list_item, parent, false);
				holder.bookName = (TextView) view.findViewById(R.id.book_name);
				holder.checkNumber = (TextView) view.findViewById(R.id.check_numble);
				holder.folderGridView = (GridView) view.findViewById(R.id.folder_gridview);
				holder.bookRecord = (TextView) view.findViewById(R.id.book_record);
				holder.folderListClick = (TextView) view.findViewById(R.id.folder_list_click);
				holder.folderListClick.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The listener field is read at tap time, so one set after the row was
						// built still receives taps. While it is null, taps are ignored.
						if(listener != null) {
							// The tag holds the folder's row view
							View tag = (View) v.getTag();
							listener.onFolderClick(tag);
						}
					}
				});
				// Set once when the row is created, and points at the row itself. The row's own
				// tag is its ItemHolder, whose book field follows whatever position the row
				// currently shows.
				holder.folderListClick.setTag(view);
			} else {
				// Book rows leave checkNumber, folderGridView and folderListClick null in their
				// holder.
				view = activity.getLayoutInflater().inflate(R.layout.book_list_item, null);
				holder.cover = (ImageView) view.findViewById(R.id.cover);
				holder.finished = (ImageView) view.findViewById(R.id.finished);
				holder.update = (ImageView) view.findViewById(R.id.update);
				holder.bookName = (TextView) view.findViewById(R.id.book_name);
				holder.bookRecord = (TextView) view.findViewById(R.id.book_record);
				holder.bookUpdateChapter = (TextView) view.findViewById(R.id.book_update_chapter);
				holder.checkBox = (CheckBox) view.findViewById(R.id.list_checkBox);
				holder.authorName = (TextView) view.findViewById(R.id.author_name);
			}
			view.setTag(holder);
		} else {
			holder = (ItemHolder) view.getTag();
		}
		
		Book book = getBook(position);
		holder.book = book;

		holder.bookName.setText(book.Title);
		Logger.debug(log, "getView: pos:"+position+",allsize:"+(getCount()-1));
		int itemType = getItemViewType(position);
		if(itemType == folderViewType) {
			// Folder entries reuse Book fields: Title is the folder name, and size is the count
			// shown in the book-count label.
			holder.bookRecord.setText("作品数："+book.size+"本");
			// The grid adapter is built on every bind from that position's title, so a
			// recycled folder row shows its own folder.
			FolderGridAdapter folderAdapter = new FolderGridAdapter(book.Title);
			holder.folderGridView.setAdapter(folderAdapter);
			if(editMode) {
				// Example: with 120 selected, the count uses dp(7) and bold text so three digits
				// fit. With 5 selected it uses dp(9) and normal text. With 0, the count is hidden.
				if(book.selectedSize > 0) {
					holder.checkNumber.setVisibility(View.VISIBLE);
					if(book.selectedSize > 99) {
						holder.checkNumber.setTextSize(NetworkUtil.dp(7));
						holder.checkNumber.setTypeface(Typeface.DEFAULT_BOLD);
					} else {
						holder.checkNumber.setTextSize(NetworkUtil.dp(9));
						holder.checkNumber.setTypeface(Typeface.DEFAULT);
					}
					holder.checkNumber.setText(""+book.selectedSize);
				} else {
					holder.checkNumber.setVisibility(View.GONE);
				}
			} else {
				holder.checkNumber.setVisibility(View.GONE);
			}
		}else {
			String coverUrl = NetworkUtil.getCoverUrl(book.Id);
			
			try {
				ImageLoader.getInstance().displayImage(coverUrl, holder.cover);
			} catch (Exception e) {
				Logger.error(log, "Display image failed");
			}
			
			// Same bookmark lookup as a plain book row, done on every bind; with no bookmark the
			// fixed not-started label is shown.
			BookMarkInfo bookmark = BookMarkController.getBookMarkByArgs(book.Id, "1", UserSession.getUserId(activity));
			String chapterName = bookmark == null ? "刚开始读" : "阅读至："+bookmark.chapterName;
			holder.bookRecord.setText(chapterName);
			holder.authorName.setText(book.Author);
			if("已完成".equals(book.Status)) {
				holder.bookUpdateChapter.setText("已完结："+(book.ChapterName == null ? "" : book.ChapterName));
			} else {
				holder.bookUpdateChapter.setText("更新至："+(book.ChapterName == null ? "" : book.ChapterName));
			}
			if("已完成".equals(book.Status)) {
				holder.finished.setVisibility(View.VISIBLE);
			} else {
				holder.finished.setVisibility(View.GONE);
			}		
			boolean isRecentlyUpdated = NetworkUtil.isRecentlyUpdated(book.UpdateTime);
			// The updated badge needs both a recent UpdateTime and an UpdateTime that parses later
			// than readTime. For example, 5000 minus 3000 gives a difference of 2000, which is
			// above 0.
			long diff_up_read = NetworkUtil.parseTime(book.UpdateTime) -NetworkUtil.parseTime(book.readTime);
			if(isRecentlyUpdated && diff_up_read > 0) {
				holder.update.setVisibility(View.VISIBLE);
			} else {
				holder.update.setVisibility(View.GONE);
			}
			// Both branches set the checked state so a recycled row never keeps the previous
			// book's tick.
			if(editMode) {
				holder.checkBox.setVisibility(View.VISIBLE);
				if(book.isChecked) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			} else {
				holder.checkBox.setVisibility(View.GONE);
				holder.checkBox.setChecked(false);
			}
		}
		
		return view;
	}

	/**
	 * One holder type serves both row kinds; only the fields of the row's own layout are set.
	 */
	public class ItemHolder {
		public TextView bookName;
		public TextView authorName;
		public TextView bookUpdateChapter;
		public TextView bookRecord;
		public ImageView cover;
		public ImageView update;
		public ImageView finished;
		public CheckBox checkBox;
		public TextView checkNumber;
		public GridView folderGridView;
		public Book book;
		public TextView folderListClick;
	}
	/**
	 * Image views of one preview cell in a folder grid, kept as that cell's tag.
	 */
	public class GridItemHolder {
		public ImageView cover;
		public ImageView update;
		public ImageView finished;
	}
	
	/**
	 * Its books field hides the outer adapter's list, so books inside this class always means the
	 * folder's own entries.
	 */
	private class FolderGridAdapter extends BaseAdapter {
		ArrayList<Book>  books = new ArrayList<Book>();
		SharedPreferences prefs ;
		int sortType = 0;
		
		public FolderGridAdapter(String name) {
			prefs = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
			sortType = 0;
			// The sort choice comes from the favsorttype value in the setting preferences and
			// defaults to 0. It is read each time a folder row binds.
			sortType = prefs.getInt("favsorttype", 0);
			Logger.info(log,"userid:"+UserSession.getUserId(activity)+";folderName:"+name);
			this.books = dbHelper.getFolderBooks(name, UserSession.getUserId(activity));
			// A null result from the database becomes an empty grid, and sorting is skipped.
			if(books == null) {
				books = new ArrayList<Book>();
			}
			else {
				for(int i=0;i<books.size();i++) {
					Book b = books.get(i);
					Logger.info(log,"FolderGridViewAdapter: book:>>>"+b.Id+";"+b.Status+";"+b.UpdateTime);
				}
				sort(sortType,books);
			}
		}
		// The folder preview shows at most four covers
		@Override
		public int getCount() {
			if(books.size() <= 4) {
				return books.size();
			}
			return 4;
		}
		
		@Override
		public Object getItem(int position) {
			return this.getBook(position);
		}
		
		public Book getBook(int position) {
			return books.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Every cell reports itself disabled, so the preview grid does not act on item clicks or
		 * selection. Opening a folder goes through folderListClick.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			GridItemHolder holder = null;
			if(view == null) {
				holder = new GridItemHolder();
				view = activity.getLayoutInflater().inflate(R.layout.book_folder_gridview_list_item, null);
				holder.cover = (ImageView) view.findViewById(R.id.cover);
				holder.update = (ImageView) view.findViewById(R.id.update);
				holder.finished = (ImageView) view.findViewById(R.id.finished);
				view.setTag(holder);
			} else {
				holder = (GridItemHolder) view.getTag();
			}
			// position is below getCount, which is at most 4, so it falls within the folder's
			// list.
			Book book = books.get(position);
			String coverUrl = NetworkUtil.getCoverUrl(book.Id);
			
			try {
				ImageLoader.getInstance().displayImage(coverUrl, holder.cover);
			} catch (Exception e) {
				Logger.error(log, "Display image failed");
			}
			
			if("已完成".equals(book.Status)) {
				holder.finished.setVisibility(View.VISIBLE);
			} else {
				holder.finished.setVisibility(View.GONE);
			}		
			
			boolean isRecentlyUpdated = NetworkUtil.isRecentlyUpdated(book.UpdateTime);
			long diff_up_read = NetworkUtil.parseTime(book.UpdateTime) -NetworkUtil.parseTime(book.readTime);
			if(isRecentlyUpdated && diff_up_read > 0) {
				holder.update.setVisibility(View.VISIBLE);
			} else {
				holder.update.setVisibility(View.GONE);
			}
			return view;
		}

	}
	
	/**
	 * Receives the folder's row view. Its tag is the ItemHolder, whose book field is the folder
	 * entry currently shown.
	 */
	public interface OnFolderClickListener {
		public void onFolderClick(View view);
	}
	
	// On failure each sort is retried with the legacy merge sort
	public void sort(int sortType,ArrayList<Book> books) {
		// sortType picks the comparator: 0 uses BookInsertTimeComparator, 1 uses
		// BookUpdateComparator, and 2 uses BookFavoriteComparator. Any other value leaves the
		// order as it was.
		switch (sortType) {
		case 0:
			try {
				Collections.sort(books,new BookInsertTimeComparator());
			} catch (Exception e) {
				try {
					// System.setProperty changes the value for the whole process, and it stays set
					// after this method returns. If the second attempt also throws, the exception
					// is dropped and the method returns normally.
					System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
					Collections.sort(books,new BookInsertTimeComparator());
				} catch (Exception e2) {
				}
			}
			
			break;
		case 1:

			try {
				Collections.sort(books,new BookUpdateComparator());
			} catch (Exception e) {
				try {
					System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
					Collections.sort(books,new BookUpdateComparator());
				} catch (Exception e2) {
				}
			}
			break;
		case 2:

			try {
				Collections.sort(books,new BookFavoriteComparator());
			} catch (Exception e) {
				try {
					System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
					Collections.sort(books,new BookFavoriteComparator());
				} catch (Exception e2) {
				}
			}
		
			break;

		default:
			break;
		}
	}
}
