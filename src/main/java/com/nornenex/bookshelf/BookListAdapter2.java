/*
 * Binds a list of Book entries to rows of the book_list_item layout. setBooks replaces the
 * contents and the edit-mode flag, and the caller then has to notify the view. getView inflates a
 * row or reuses one, caches its child views in a BookListHolder kept as the view's tag, and fills
 * the row from the Book at that position. It sets the title, author, cover, reading progress,
 * completed and updated badges, and the edit-mode checkbox.
 */
package com.nornenex.bookshelf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.account.UserSession;
import com.nornenex.bookread.page.BookMarkController;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.R;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.webservice.Entity.Book;
import com.nornenex.app.webservice.Entity.BookMarkInfo;

import java.util.ArrayList;

public class BookListAdapter2 extends BaseAdapter {
	
	/**
	 * Logger settings shared by every instance; the tag is the simple class name, used for the
	 * image failure message in getView.
	 */
	private static final LogConfig log = new LogConfig() {
		@Override
		public String tag() {
			return BookListAdapter2.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};
	
	private Activity activity;
	private boolean editMode;
	/**
	 * The adapter owns this list: setBooks copies entries into it, so later changes to the
	 * caller's list show up only after another setBooks call.
	 */
	private ArrayList<Book> books = new ArrayList<Book>();
	private DatabaseHelper dbHelper;
	
	public BookListAdapter2(Activity activity, DatabaseHelper boxSqlHelper) {
		super();
		this.activity = activity;
		this.dbHelper = boxSqlHelper;
	}
	
	public void setBooks(ArrayList<Book> bks, boolean editMode) {
		this.editMode = editMode;
		// Null input leaves an empty list, so getCount returns 0; this method does not call
		// notifyDataSetChanged itself.
		if(bks == null) {
			this.books = new ArrayList<Book>();
		} else {
			this.books.clear();
			this.books.addAll(bks);
		}
	}
	
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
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
		// Ids are positions, so they change whenever setBooks reorders or replaces the entries.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		BookListHolder holder = null;
		if(view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.book_list_item, null);
			holder = new BookListHolder();
			holder.cover = (ImageView) view.findViewById(R.id.cover);
			holder.finished = (ImageView) view.findViewById(R.id.finished);
			holder.update = (ImageView) view.findViewById(R.id.update);
			holder.bookName = (TextView) view.findViewById(R.id.book_name);
			holder.bookRecord = (TextView) view.findViewById(R.id.book_record);
			holder.bookUpdateChapter = (TextView) view.findViewById(R.id.book_update_chapter);
			holder.checkBox = (CheckBox) view.findViewById(R.id.list_checkBox);
			holder.authorName = (TextView) view.findViewById(R.id.author_name);
			view.setTag(holder);
		} else {
			// A recycled row already carries its holder as its tag, so the child views are not
			// looked up again.
			holder = (BookListHolder) view.getTag();
		}
		
		Book book = getBook(position);
		// Keeps the bound Book on the holder so code that has the row can reach the book through
		// its tag.
		holder.book = book;

		holder.bookName.setText(book.Title);
		holder.authorName.setText(book.Author);
		String coverUrl = NetworkUtil.getCoverUrl(book.Id);
		
		try {
			// A failure to start the cover load is only logged, and the rest of the row still
			// binds.
			ImageLoader.getInstance().displayImage(coverUrl, holder.cover);
		} catch (Exception e) {
			Logger.error(log, "Display image failed");
		}
		// The bookmark is looked up on every bind. With none, the row shows the fixed not-started
		// label; otherwise it shows a prefix and the saved chapter name.
		BookMarkInfo bookmark = BookMarkController.getBookMarkByArgs(book.Id, "1", UserSession.getUserId(activity));
		String chapterName = bookmark == null ? "刚开始读" : "阅读至："+bookmark.chapterName;
		holder.bookRecord.setText(chapterName);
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
		// For example, if parseTime gives 5000 for UpdateTime and 3000 for readTime, the
		// difference is 2000. The update badge then shows only if isRecentlyUpdated is also true.
		long diff_up_read = NetworkUtil.parseTime(book.UpdateTime) -NetworkUtil.parseTime(book.readTime);
		if(isRecentlyUpdated && diff_up_read > 0) {
			holder.update.setVisibility(View.VISIBLE);
		} else {
			holder.update.setVisibility(View.GONE);
		}
		// Both branches set the checked state because a recycled row may still show the previous
		// book's tick. Outside edit mode the box is also hidden.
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
		return view;
	}

	/**
	 * Child views of one row plus the Book it currently shows, kept as the row's tag between
	 * binds.
	 */
	public class BookListHolder {
		public TextView bookName;
		public TextView authorName;
		public TextView bookUpdateChapter;
		public TextView bookRecord;
		public ImageView cover;
		public ImageView update;
		public ImageView finished;
		public CheckBox checkBox;
		public Book book;
	}
}
