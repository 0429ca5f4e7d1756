/*
 * Binds a list of Entity.Book objects to three-column grid cells inflated from book_item. The
 * constructor derives one fixed cover size from the screen width, and getView applies it when a
 * row is first inflated. getView then rebinds each row, including recycled ones, from the book at
 * its position. Selection lives in each book's own isChecked field, and getView reads it only
 * while edit mode is on. setData and setEditMode just change state and never refresh the grid
 * themselves.
 */
package com.nornenex.bookshelf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornenex.account.R;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.webservice.Entity;
import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;
import com.nornenex.account.NetworkUtil;

import java.util.ArrayList;

/**
 *  show books, each book keeping its own check state
 *
 */
public class BookListAdapter extends BaseAdapter {

    private static final LogConfig log = new LogConfig() {

        @Override
        public String tag() {
            return BookListAdapter.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private int checkImgOffset, paddingRight, paddingLeft, gridSpace, itemWidth, itemHeight,
            gridOffset, screenWidth, checkMarginTop, coverLayoutPadding;
    private ArrayList<Entity.Book> books = new ArrayList<Entity.Book>();
    private DatabaseHelper dbHelper;
    private boolean isEditable;
    private Activity activity;

    /**
     * All sizes are fixed here. Dimension resources and the screen width are read once, so every
     * row inflated later uses these values.
     */
    public BookListAdapter(Activity activity, DatabaseHelper dbHelper) {
        this.activity = activity;
        this.dbHelper = dbHelper;

        checkImgOffset = activity.getResources().getDimensionPixelSize(R.dimen.book_check_img_offset);
        paddingRight = activity.getResources().getDimensionPixelSize(R.dimen.gridview_padding_right);
        paddingLeft = activity.getResources().getDimensionPixelSize(R.dimen.gridview_padding_left);
        gridSpace = activity.getResources().getDimensionPixelSize(R.dimen.gridView_space);
        gridOffset = activity.getResources().getDimensionPixelSize(R.dimen.gridview_offset);
        coverLayoutPadding = activity.getResources().getDimensionPixelSize(R.dimen.book_cover_layout_padding);
        screenWidth = NetworkUtil.getScreenWidth();
        checkMarginTop = activity.getResources().getDimensionPixelSize(R.dimen.gridview_book_check_margin_top);

        // Three columns share the width left after both side paddings and two gaps. For example,
        // width 1080 with paddings 30 and 30 and a gap of 20 gives (1080-60-40)/3 = 326 after
        // integer division, and the next line gives a height of (int)(326*1.3) = 423.
        itemWidth = (screenWidth - paddingLeft - paddingRight - 2 * gridSpace) / 3; // coverView宽度
        itemHeight = (int) (itemWidth * 1.3);                                       // coverViev高度
    }

    /**
     * A null list replaces the backing list with a new empty one. Otherwise the elements are
     * copied into the existing list, so later adds or removes on the caller's list do not show
     * here, while the Book objects and their isChecked flags stay shared.
     */
    public void setData(ArrayList<Entity.Book> books, boolean isEditable) {
        this.isEditable = isEditable;
        if (books == null) {
            this.books = new ArrayList<Entity.Book>();
        } else {
            this.books.clear();
            this.books.addAll(books);
        }
    }

    /**
     * Only stores the flag; rows show the new mode the next time getView runs for them.
     */
    public void setEditMode(boolean isEditable) {
        this.isEditable = isEditable;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    public Entity.Book getBook(int position) {
        return books.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getBook(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookGridHolder holder = null;
        // A new row has its child views looked up once and sized from the constructor's numbers.
        // The holder is then kept as the view's tag, so a recycled row skips this block.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.book_item, null);

            holder = new BookGridHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.update = (ImageView) convertView.findViewById(R.id.update);
            holder.finished = (ImageView) convertView.findViewById(R.id.finished);
            holder.coverShadow = (TextView) convertView.findViewById(R.id.cover_shadow);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.box);
            holder.bookName = (TextView) convertView.findViewById(R.id.book_name);
            holder.currentChapter = (TextView) convertView.findViewById(R.id.current_chapter);
            holder.localBookName = (TextView) convertView.findViewById(R.id.local_book_name);
            holder.nameLayout = (LinearLayout) convertView.findViewById(R.id.name_layout);
            holder.checkParentLayout = (FrameLayout) convertView.findViewById(R.id.check_parent_layout);
            holder.checkImg = (ImageView) convertView.findViewById(R.id.check_img);

            holder.localBookName.setPadding(0, 20, 0, 0);

            FrameLayout.LayoutParams coverLayoutParam = new FrameLayout.LayoutParams(itemWidth, itemHeight);
            holder.cover.setLayoutParams(coverLayoutParam);

            // The shadow is the cover grown by coverLayoutPadding on each side, and the text area
            // is the cover shrunk by it. With a 326x423 cover and padding 6, they come to 338x435
            // and 314x411.
            RelativeLayout.LayoutParams coverShadowParam = new RelativeLayout.LayoutParams(itemWidth + coverLayoutPadding * 2, itemHeight + coverLayoutPadding * 2);
            holder.coverShadow.setLayoutParams(coverShadowParam);

            RelativeLayout.LayoutParams textLayoutParam = new RelativeLayout.LayoutParams(itemWidth - 2 * coverLayoutPadding, itemHeight - 2 * coverLayoutPadding);
            holder.localBookName.setLayoutParams(textLayoutParam);

            RelativeLayout.LayoutParams checkParentLayoutParam = new RelativeLayout.LayoutParams(itemWidth + checkImgOffset, ViewGroup.LayoutParams.WRAP_CONTENT);
            checkParentLayoutParam.setMargins(0, checkMarginTop, 0, 0);
            holder.checkParentLayout.setLayoutParams(checkParentLayoutParam);

            RelativeLayout.LayoutParams nameLayoutParam = new RelativeLayout.LayoutParams(itemWidth,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            holder.nameLayout.setLayoutParams(nameLayoutParam);
            // Top padding of cover height plus gridOffset places the title below the cover in the
            // same cell.
            holder.nameLayout.setPadding(0, itemHeight + gridOffset, 0, 0);

            holder.bookName.setTextSize(NetworkUtil.toSp(12));

            convertView.setTag(holder);
        } else {
            holder = (BookGridHolder) convertView.getTag();
        }

        // Every marker below is set on each call, in both branches of each test, because a
        // recycled row would otherwise keep the previous book's badges and check state.
        Entity.Book book = getBook(position);
        holder.book = book;
        String imgUrl = NetworkUtil.getCoverUrl(book.Id);
        // A failure from the image loader is only logged, so the title and badges are still bound.
        try {
            ImageLoader.getInstance().displayImage(imgUrl, holder.cover);
        } catch (Exception e) {
            Logger.e(log, "Display image failed");
        }
        holder.bookName.setText(book.Title);

        // The literal is the receiver of equals, so a null Status just hides the badge.
        if ("已完成".equals(book.Status)) {
            holder.finished.setVisibility(View.VISIBLE);
        } else {
            holder.finished.setVisibility(View.GONE);
        }

        // The update badge needs a recent UpdateTime and an UpdateTime parsed later than readTime.
        // A difference of zero or less hides it.
        boolean isRecent = NetworkUtil.isRecent(book.UpdateTime);
        long lastUpdate = NetworkUtil.parseTime(book.UpdateTime) - NetworkUtil.parseTime(book.readTime);
        if (isRecent && lastUpdate > 0) {
            holder.update.setVisibility(View.VISIBLE);
        } else {
            holder.update.setVisibility(View.GONE);
        }

        // In edit mode, an unchecked book gets the selected shadow and a checked one gets the
        // selected check image instead. Outside edit mode, all three markers are cleared whatever
        // isChecked holds.
        if (isEditable) {
            if (book.isChecked) {
                holder.coverShadow.setSelected(false);
                holder.checkImg.setSelected(true);
                holder.checkBox.setChecked(true);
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

        return convertView;
    }

    /**
     * Per-row cache of child views, stored as the row's tag. book holds the book most recently
     * bound to that row.
     */
    public class BookGridHolder {
        public Entity.Book book;
        public ImageView cover, update, finished, checkImg;
        public TextView coverShadow, bookName, currentChapter, localBookName;
        public CheckBox checkBox;
        public LinearLayout nameLayout;
        public FrameLayout checkParentLayout;
    }
}
