/*
 * Backs a three-column bookshelf grid in which each stored entry becomes either a folder tile or a
 * single book tile, plus one extra trailing cell that shows an add icon. The constructor reads
 * pixel sizes from dimension resources once and derives the cell size from the screen width, so
 * every tile shares those sizes. Each time a folder tile is bound, it gets a nested grid whose
 * adapter loads that folder's books for the current user from the database, sorts them by a
 * preference-chosen order and shows at most four. Edit mode, set through setBooks or setEditMode,
 * decides whether check marks and selected counts appear; neither setter refreshes the views
 * itself.
 */
package com.nornenex.bookshelf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.webservice.Entity.Book;
import com.nornenex.app.webservice.Entity.BookFolder;
import com.nornenex.app.webservice.Entity.User;
import com.nornenex.bookshelf.BookFavoriteComparator;
import com.nornenex.bookshelf.BookInsertTimeComparator;
import com.nornenex.bookshelf.BookUpdateComparator;
import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;
import com.nornenex.account.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookShelfAdapter2 extends BaseAdapter {
	/**
	 * Shelf entries in display order. setBooks refills this same list instance in place, except
	 * when given null, which swaps in a new empty list.
	 */
	private ArrayList<Book> books = new ArrayList<Book>();

	private Activity activity;

	private boolean editMode;

	private DatabaseHelper dbHelper;
	private User user;
	private List<BookFolder> folders = new ArrayList<BookFolder>();

	/**
	 * Pixel sizes read once from dimension resources in the constructor and reused by every
	 * getView call.
	 */
	private int checkImgOffset;
	private int folderGridOffset;
	private int paddingRight;
	private int paddingLeft;
	private int gridSpace;
	private int gridOffset;
	private int screenWidth;
	/**
	 * Derived in the constructor from the screen width so that three cells and two gaps fill one
	 * row.
	 */
	private int cellWidth;
	private int cellHeight;
	private int coverLayoutPadding;
	private int checkMarginTop;

	/**
	 * Fired only from folder tiles, with the whole item view that the tapped shadow view holds as
	 * its tag.
	 */
	public interface OnCoverClickListener {
		void onCoverClick(View view);
	}
	private OnCoverClickListener coverClickListener;
	
	public void setOnCoverClickListener(OnCoverClickListener listener){
		coverClickListener = listener;
	}
	private final static LogConfig logConfig = new LogConfig() {
		
		@Override
		public String tag() {
			return BookShelfAdapter2.class.getSimpleName();
		}
		
		@Override
		public int logLevel() {
			return 0;
		}
	};
	/**
	 * Needs a current user from UserSession, since user.Id is read at once to load that user's
	 * folders.
	 */
	public BookShelfAdapter2(Activity activity, DatabaseHelper dbHelper) {
		this.activity = activity;
		this.dbHelper = dbHelper;
		user = UserSession.getCurrentUser();
		folders = dbHelper.getFolders(user.Id);

		checkImgOffset = activity.getResources().getDimensionPixelSize(
				R.dimen.book_check_img_offset);
		folderGridOffset = activity.getResources().getDimensionPixelSize(
				R.dimen.folder_gridview_offset);
		paddingRight = activity.getResources().getDimensionPixelSize(
				R.dimen.gridview_padding_right);
		paddingLeft = activity.getResources().getDimensionPixelSize(
				R.dimen.gridview_padding_left);
		gridSpace = activity.getResources().getDimensionPixelSize(
				R.dimen.gridView_space);
		gridOffset = activity.getResources().getDimensionPixelSize(
				R.dimen.gridview_offset);
		coverLayoutPadding = activity.getResources().getDimensionPixelSize(
				R.dimen.book_cover_layout_padding);
		checkMarginTop = activity.getResources().getDimensionPixelSize(
				R.dimen.gridview_book_check_margin_top);

		screenWidth = NetworkUtil.getScreenWidth();

		// Worked example: screen 1080, paddings 30 and 30, gap 20 gives (1080-30-30-40)/3 = 326 by
		// integer division, and cellHeight = (int)(326*1.3) = 423, truncated.
		cellWidth = (screenWidth - paddingLeft - paddingRight - gridSpace * 2) / 3;
		cellHeight = (int) ((double) cellWidth * 1.3);
	}

	/**
	 * The input is copied before clear() so that passing the list from getBooks, which is this
	 * same list, does not empty it. Leaving edit mode resets the selection flags on the stored
	 * Book objects, which the caller's list still shares.
	 */
	public void setBooks(ArrayList<Book> books, boolean isEditMode) {
		editMode = isEditMode;
		if (null == books) {
			this.books = new ArrayList<Book>();
		} else {
			ArrayList<Book> copy = new ArrayList<Book>(books);
			this.books.clear();
			this.books.addAll(copy);
		}
		if (!isEditMode)
			clearSelection(this.books);

	}
	/**
	 * Returns the live internal list, so any change the caller makes shows up in the next layout
	 * pass.
	 */
	public ArrayList<Book> getBooks(){
		return this.books;
	}

	public void setEditMode(boolean isEditMode) {
		editMode = isEditMode;
	}

	/**
	 * Resets both selection markers on each non-null entry of the given list; null entries are
	 * skipped.
	 */
	public void clearSelection(ArrayList<Book> books) {
		for (int i = 0; i < books.size(); i++) {
			if (null != books.get(i)) {
				books.get(i).selectedSize = 0;
				books.get(i).isChecked = false;
			}
		}
	}

	@Override
	public int getCount() {
		// One more than the stored entries for the trailing add tile, so an empty shelf still
		// reports 1.
		return books.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return getBook(position);
	}

	/**
	 * Positions before the last index the list; the last position gets a fresh placeholder Book on
	 * every call, with a fixed title and isFolder false.
	 */
	public Book getBook(int position) {
		Book book = null;
		if (position < this.getCount() - 1) {
			book = books.get(position);
		} else {
			book = new Book();
			book.Title = "更多好书";
			book.isFolder = false;
		}
		return book;
	}

	/**
	 * View holder for the small cover cells inside a folder tile's nested grid.
	 */
	public class BookGridHolder {
		public ImageView cover;
		public ImageView updateIcon;
		public ImageView finishedIcon;
	}
	/**
	 * Each instance queries the database for one folder when built, and the outer getView builds a
	 * new one on every folder bind.
	 */
	private class FolderGridAdapter extends BaseAdapter {
		ArrayList<Book> books = new ArrayList<Book>();
		
		SharedPreferences prefs;
		/*
		 * 收藏部分排序方式
		 */
	    int sortType = 0;
		/**
		 * Reads the "favsorttype" preference each time it is built, defaulting to 0, and sorts
		 * only when the query returned a list.
		 */
		public FolderGridAdapter(String folderName) {
			prefs = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);	
			sortType = prefs.getInt("favsorttype", 0);
			Logger.info(logConfig,"userid:"+UserSession.getUserId(activity)+";folderName:"+folderName);
			books = dbHelper.getFolderBooks(folderName,UserSession.getUserId(activity));
			if(null ==books)
				books = new ArrayList<Book>();
			else{
				for(int i = 0;i < books.size();i++){
					Book ss = books.get(i);
					Logger.info(logConfig,"FolderGridViewAdapter: book:>>>"
							+ ss.Id +";"+ss.Status+";"+ss.UpdateTime);
				}
				sortBooks(sortType,books);
			}
		}
		@Override
		public int getCount() {
			
			// Caps the nested grid at four covers: 7 books shows 4, while 3 shows 3.
			return books.size() <= 4 ? books.size():4;
		}

		@Override
		public Object getItem(int position) {
			return getBook(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every cell reports itself as disabled, so the nested grid does not treat its covers as
		 * selectable items.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * No bounds fallback here; positions are kept below four by getCount.
		 */
		public Book getBook(int position) {
			return books.get(position);
		}
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			BookGridHolder holder = null;
			if (convertView == null) {
				holder = new BookGridHolder();
				convertView = activity.getLayoutInflater().inflate(
						R.layout.book_folder_gridview_item, null);

				holder.cover = (ImageView) convertView
						.findViewById(R.id.cover);
				holder.updateIcon = (ImageView) convertView
						.findViewById(R.id.update);
				holder.finishedIcon = (ImageView) convertView
						.findViewById(R.id.finished);
				
				// Two covers per row inside one outer cell: with cellWidth 326 and offset 10, cw =
				// 316/2 = 158 and ch = (int)(158*1.275) = 201.
				int cw = (cellWidth-folderGridOffset)/2;
				int ch = (int) ((double) cw * 1.275);
					
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cw,
						ch);
				
				holder.cover.setLayoutParams(lp);

				convertView.setTag(holder);
			} else {
				holder = (BookGridHolder) convertView.getTag();
			}
			Book book = books.get(position);
			String url = NetworkUtil.getCoverUrl(book.Id);
			// A failed image load is only logged, and the cell keeps whatever image it already
			// had.
			try {					
				ImageLoader.getInstance().displayImage(url, holder.cover);
			} catch (Exception e) {
				Logger.error(logConfig,"Display image failed");
			}
			// The finished badge appears only when Status equals that exact literal, and it is
			// hidden otherwise so that a recycled cell drops its old badge.
			if ("已完成".equals(book.Status)) {
				holder.finishedIcon.setVisibility(View.VISIBLE);
			} else {
				holder.finishedIcon.setVisibility(View.GONE);
			}
			// The update badge shows only when isUpdated is true and the parsed UpdateTime is
			// strictly later than the parsed readTime; a difference of zero or less hides it.
			boolean update = NetworkUtil.isUpdated(book.UpdateTime);
			long check = NetworkUtil.parseTime(book.UpdateTime)
					- NetworkUtil.parseTime(book.readTime);
			if (!update || check <= 0) {
				holder.updateIcon.setVisibility(View.GONE);
			} else {
				holder.updateIcon.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}
	/**
	 * Shared by both layouts, but each layout fills only its own fields. Folder tiles leave cover,
	 * checkBox and checkImg null, while book tiles leave folderGrid, folderBox, checkDigital and
	 * folderCheckLayout null.
	 */
	public class ItemViewHolder {
		public ImageView cover;
		public ImageView moreIcon;
		public TextView bookName;
		public ImageView updateIcon;
		public ImageView finishedIcon;
		public CheckBox checkBox;
		public LinearLayout nameLayout;
		public FrameLayout checkParentLayout;
		public Book book;

		public TextView coverShadow;
		public ImageView checkImg;
		public GridView folderGrid;
		public ImageView folderBox;
		public TextView checkDigital;
		public FrameLayout folderCheckLayout;
	}
	/**
	 * The two values must stay distinct and match getViewTypeCount so that the list recycles views
	 * only into the same layout.
	 */
	private final int folderViewType = 0;
	private final int bookViewType = 1;
	@Override
	public int getViewTypeCount(){
		return 2;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * The trailing add tile is reported as the book type, so it is inflated from book_item and its
	 * cover and check views exist.
	 */
	@Override
	public int getItemViewType(int position){
		if(position == this.getCount() -1)
			return bookViewType;
		Book book = getBook(position);
		if(book.isFolder)
			return folderViewType;
		else
			return bookViewType;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		if (convertView == null) {
			holder = new ItemViewHolder();		
			// Inflation and sizing happen only for new views; recycled views reuse the holder
			// stored in the tag.
			if(getItemViewType(position) == folderViewType){
				convertView = activity.getLayoutInflater().inflate(
						R.layout.book_folder_item, parent,false);
								
				holder.coverShadow = (TextView)convertView.findViewById(R.id.cover_shadow);				
				holder.bookName = (TextView) convertView
						.findViewById(R.id.book_name);
				holder.nameLayout = (LinearLayout) convertView.findViewById(R.id.name_layout);
				
				holder.folderCheckLayout = (FrameLayout) convertView.findViewById(R.id.folder_check_parent_layout);
				holder.folderBox = (ImageView) convertView.findViewById(R.id.box);
				holder.checkDigital = (TextView) convertView.findViewById(R.id.check_digital);	
				
				holder.folderGrid = (GridView) convertView.findViewById(R.id.folder_gridview);
				// Installed once per inflated view; it reads the tag when tapped, so it always
				// passes the item view that owns the shadow.
				holder.coverShadow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(null != coverClickListener){
							View parentView = (View) v.getTag();
							coverClickListener.onCoverClick(parentView);
						}
						
					}
				});
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cellWidth, cellHeight);
				holder.folderGrid.setLayoutParams(lp);
				
				// The shadow is larger than the cell by the padding on each side, for example
				// 326+2*4 = 334 wide when the padding is 4.
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(cellWidth+coverLayoutPadding*2, cellHeight+coverLayoutPadding*2);
				holder.coverShadow.setLayoutParams(lp1);
				RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(cellWidth + checkImgOffset, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp3.setMargins(0, checkMarginTop, 0, 0);
				holder.folderCheckLayout.setLayoutParams(lp3);
				
				// The tag set here is what the click listener above hands to coverClickListener.
				holder.coverShadow.setTag(convertView);
				
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(cellWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
				holder.nameLayout.setLayoutParams(lp2);						
				// The top padding pushes the title below the cover area, which is cellHeight plus
				// gridOffset.
				holder.nameLayout.setPadding(0, cellHeight+gridOffset, 0, 0);
				holder.bookName.setTextSize(NetworkUtil.getScaledSize(12));
			}else{
				convertView = activity.getLayoutInflater().inflate(
						R.layout.book_item, null);

				holder.cover = (ImageView) convertView
						.findViewById(R.id.cover);
				holder.updateIcon = (ImageView) convertView
						.findViewById(R.id.update);
				holder.finishedIcon = (ImageView) convertView
						.findViewById(R.id.finished);
				holder.moreIcon = (ImageView) convertView
						.findViewById(R.id.more);
				holder.coverShadow = (TextView)convertView.findViewById(R.id.cover_shadow);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.box);
				holder.checkImg =  (ImageView) convertView.findViewById(R.id.check_img);
				holder.bookName = (TextView) convertView
						.findViewById(R.id.book_name);
				holder.nameLayout = (LinearLayout) convertView.findViewById(R.id.name_layout);
								
				holder.checkParentLayout = (FrameLayout) convertView.findViewById(R.id.check_parent_layout);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cellWidth,
						cellHeight);
				holder.cover.setLayoutParams(lp);
				// The more icon uses the same params object as the cover, so it is the same size
				// and position.
				holder.moreIcon.setLayoutParams(lp);
				
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(cellWidth+coverLayoutPadding*2, cellHeight+coverLayoutPadding*2);
				holder.coverShadow.setLayoutParams(lp1);
				RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(cellWidth + checkImgOffset, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp3.setMargins(0, checkMarginTop, 0, 0);
				holder.checkParentLayout.setLayoutParams(lp3);
				
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(cellWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
				holder.nameLayout.setLayoutParams(lp2);						
				holder.nameLayout.setPadding(0, cellHeight+gridOffset, 0, 0);
				holder.bookName.setTextSize(NetworkUtil.getScaledSize(12));
			}
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		// Binding runs on every call, whether the view is new or recycled.
		Book book = this.getBook(position);
		holder.book = book;
		holder.bookName.setText(book.Title);
		
		Logger.debug(logConfig, "getView: pos:"+position+",allsize:"+(this.getCount()-1));
		// Real entries take the first branch; the trailing add tile takes the else branch.
		if (position < this.getCount() - 1) {			
			if(this.getItemViewType(position) == folderViewType){
				// The inner adapter is attached on every bind, since a recycled view may show another folder.
				FolderGridAdapter folderGriAdapter = new FolderGridAdapter(book.Title);
				holder.folderGrid.setAdapter(folderGriAdapter);
				// In edit mode a folder shows its selected count only when it is positive, and the
				// shadow's selected state is the inverse of having any selections.
				if(editMode){
					if(book.selectedSize > 0){
						holder.coverShadow.setSelected(false);
						holder.folderCheckLayout.setVisibility(View.VISIBLE);
						// Counts above 99 get a smaller bold font to fit, so 120 is drawn at
						// scaled size 7 bold and 42 at size 9 regular.
						if(book.selectedSize >99){
							holder.checkDigital.setTextSize(NetworkUtil.getScaledSize(7));
							holder.checkDigital.setTypeface(Typeface.DEFAULT_BOLD);
						}else{
							holder.checkDigital.setTextSize(NetworkUtil.getScaledSize(9));
							holder.checkDigital.setTypeface(Typeface.DEFAULT);
						}
						holder.checkDigital.setText(""+book.selectedSize);
					}else{
						holder.coverShadow.setSelected(true);
						holder.folderCheckLayout.setVisibility(View.GONE);
					}
				}else{
					holder.coverShadow.setSelected(false);
					holder.folderCheckLayout.setVisibility(View.GONE);
				}
				
			}else{
				String url = NetworkUtil.getCoverUrl(book.Id);
				try {					
					ImageLoader.getInstance().displayImage(url, holder.cover);
				} catch (Exception e) {
					Logger.error(logConfig,"Display image failed");
				}
				
				// Cleared on each book bind because a recycled book view may last have shown the
				// trailing tile's add icon.
				holder.moreIcon.setImageResource(R.drawable.transparent);
				
				if ("已完成".equals(book.Status)) {
					holder.finishedIcon.setVisibility(View.VISIBLE);
				} else {
					holder.finishedIcon.setVisibility(View.GONE);
				}
				boolean update = NetworkUtil.isUpdated(book.UpdateTime);
				long check = NetworkUtil.parseTime(book.UpdateTime)
						- NetworkUtil.parseTime(book.readTime);
				if (!update || check <= 0) {
					holder.updateIcon.setVisibility(View.GONE);
				} else {
					holder.updateIcon.setVisibility(View.VISIBLE);
				}
				
				// All three selection views are set in every branch, so a recycled view never
				// keeps another book's check state.
				if (editMode) {
					if (book.isChecked) {						
						holder.coverShadow.setSelected(false);
						holder.checkBox.setChecked(true);
						holder.checkImg.setSelected(true);
					} else {						
						holder.coverShadow.setSelected(true);
						holder.checkBox.setChecked(false);
						holder.checkImg.setSelected(false);
					}
				} else {
					holder.checkBox.setChecked(false);
					holder.coverShadow.setSelected(false);
					holder.checkImg.setSelected(false);
				}
			}	
		} else {
			// Clears any cover a recycled view carried and hides every badge and check, leaving
			// only the add icon visible.
			holder.cover.setImageResource(R.drawable.transparent);
			holder.moreIcon.setImageResource(R.drawable.local_add);
			holder.checkBox.setChecked(false);
			holder.coverShadow.setSelected(false);
			holder.checkImg.setSelected(false);
			holder.updateIcon.setVisibility(View.GONE);
			holder.finishedIcon.setVisibility(View.GONE);
		}
		return convertView;
	}
	/**
	 * 按 sortType 选择比较器对书籍排序，排序出错时改用旧版归并排序重试一次。
	 */
	public void sortBooks(int sortType, ArrayList<Book> books){
		// sortType 0, 1 and 2 pick BookInsertTimeComparator, BookUpdateComparator and
		// BookFavoriteComparator; any other value leaves the order as loaded.
		switch (sortType) {
		case 0:
			try {			
				Collections.sort(books, new BookInsertTimeComparator());
			} catch (Exception e1) {
				try {
					// The retry runs only after the first sort throws, and a second failure is
					// ignored, which leaves the list in whatever order the failed sort produced.
					System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
					Collections.sort(books,new BookInsertTimeComparator());
				} catch (Exception e) {
				}
			}			
			break;
		case 1:
			try {				
				Collections.sort(books, new BookUpdateComparator());
			} catch (Exception e1) {
				try {
					System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
					Collections.sort(books, new BookUpdateComparator());
				} catch (Exception e) {
				}
				break;
			}
			
			break;
		case 2:
			try {				
				Collections.sort(books, new BookFavoriteComparator());
			} catch (Exception e1) {
				try {
					System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
					Collections.sort(books, new BookFavoriteComparator());
				} catch (Exception e) {
				}
			}
			break;

		}
	}
}
