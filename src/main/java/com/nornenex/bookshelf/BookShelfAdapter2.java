/*
 * Drives the bookshelf grid from one list of Entity.Book objects plus a trailing tile that carries
 * no book. currentTab picks the binding: tab 0 shows covers loaded from a URL built from the book
 * id, with finished and update badges, while tab 2 shows an icon chosen from the file extension
 * plus the formatted title, and both end with an add tile. Selection is held by position in
 * checkedMap, which every setData call rebuilds as all false, so checks set through setChecked
 * before a setData call are lost. Cell sizes are computed once in the constructor and applied only
 * when a row is first inflated.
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
import java.util.HashMap;

/**
 *  show the books in shelf
 *
 */
public class BookShelfAdapter2 extends BaseAdapter {

    private static final LogConfig log = new LogConfig() {

        @Override
        public String tag() {
            return BookShelfAdapter2.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private int checkImgOffset, paddingRight, paddingLeft, gridSpace, itemWidth, itemHeight,
            gridOffset, screenWidth, coverLayoutPadding, checkMarginTop;
    /**
     * Check state is kept by list position, not by book. After resetChecked it holds one false
     * entry per book, with keys 0 to size-1.
     */
    private HashMap<Integer, Boolean> checkedMap = new HashMap<Integer, Boolean>();
    private ArrayList<Entity.Book> books = new ArrayList<Entity.Book>();
    private DatabaseHelper dbHelper;
    private boolean isEditable;
    private Activity activity;
    /**
     * Parallel to typeNames: index i of one matches index i of the other, and index 0 doubles as
     * the fallback icon.
     */
    private int[] iconResIds = {R.drawable.local_txt, R.drawable.local_epub, R.drawable.local_umd, R.drawable.local_pdf};
    private String[] typeNames = {"txt", "epub", "umd", "pdf"};
    /**
     * Selects the binding in getBook and getView; only 0 and 2 are handled.
     */
    private int currentTab;

    public BookShelfAdapter2(Activity activity, DatabaseHelper dbHelper) {
        this.activity = activity;
        this.dbHelper = dbHelper;

        checkImgOffset = activity.getResources().getDimensionPixelSize(R.dimen.book_check_img_offset);
        paddingRight = activity.getResources().getDimensionPixelSize(R.dimen.gridview_padding_right);
        paddingLeft = activity.getResources().getDimensionPixelSize(R.dimen.gridview_padding_left);
        gridSpace = activity.getResources().getDimensionPixelSize(R.dimen.gridView_space);
        gridOffset = activity.getResources().getDimensionPixelSize(R.dimen.gridview_offset);
        coverLayoutPadding = activity.getResources().getDimensionPixelSize(R.dimen.book_cover_layout_padding);
        checkMarginTop = activity.getResources().getDimensionPixelSize(R.dimen.gridview_book_check_margin_top);

        screenWidth = NetworkUtil.getScreenWidth();
        // For example, width 720 with paddings 20 and 20 and a gap of 10 gives (720-40-20)/3 =
        // 220, and a height of (int)(220*1.3) = 286.
        itemWidth = (screenWidth - paddingLeft - paddingRight - 2 * gridSpace) / 3; // coverView宽度
        itemHeight = (int) (itemWidth * 1.3);                                       // coverViev高度
    }

    //根据文件后缀名获得对应的icon
    private int getIconRes(String expandedName) {
        // Starts from the first icon. The extension is lower-cased before comparing, so "EPUB"
        // matches "epub", and any name not in typeNames keeps the default.
        int resID = iconResIds[0];
        for (int i=0; i<typeNames.length; i++) {
            if (typeNames[i].equals(expandedName.toLowerCase())) {
                resID = iconResIds[i];
                break;
            }
        }

        return resID;
    }

    /**
     * Also records the tab and edit flag that getBook and getView branch on.
     */
    public void setData(ArrayList<Entity.Book> books, int currentTab, boolean isEditable) {
        this.currentTab = currentTab;
        this.isEditable = isEditable;
        if (books == null) {
            this.books = new ArrayList<Entity.Book>();
        } else if (books != this.books) {
            this.books.clear();
            this.books.addAll(books);
        }
        // Runs on this.books after the copy, so the map size matches what getView will index.
        resetChecked(this.books);
    }

    /**
     * Rebinds the books for the current tab and edit state; like the other form it clears every
     * check.
     */
    public void setData(ArrayList<Entity.Book> books) {
        setData(books, currentTab, isEditable);
    }

    /**
     * Returns the backing list itself, so changes to it alter getCount and getBook directly.
     */
    public ArrayList<Entity.Book> getData() {
        return books;
    }

    public void setEditMode(boolean isEditable) {
        this.isEditable = isEditable;
    }

    /**
     * Stores the flag for any position; nothing is redrawn until getView next runs for that row.
     */
    public void setChecked(int position, boolean isChecked) {
        checkedMap.put(position, new Boolean(isChecked));
    }

    /**
     * Hands out the live map, so edits by the caller change what getView draws.
     */
    public HashMap<Integer, Boolean> getCheckedMap() {
        return checkedMap;
    }

    /**
     * For example, three books leave keys 0, 1 and 2 all false, and an empty list leaves the map
     * empty.
     */
    public void resetChecked(ArrayList<Entity.Book> books) {
        checkedMap.clear();
        for (int i=0; i<books.size(); i++) {
            checkedMap.put(i, new Boolean(false));
        }
    }

    @Override
    public int getCount() {
        // One extra slot for the trailing tile, so an empty shelf still has a count of 1.
        return books.size() + 1;
    }

    // tab 0 and tab 2 both end with an extra item that has no book
    public Entity.Book getBook(int position) {
        // For example, with three books getCount is 4: positions 0 to 2 return books and position
        // 3 returns null. For any tab other than 0 or 2, every position returns null.
        if (currentTab == 2 && position != getCount() - 1) {
            return books.get(position);
        } else if (currentTab == 0 && position < getCount() - 1) {
            return books.get(position);
        }

        return null;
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
        ViewHolder holder = null;
        // A new row is sized once and its holder saved as the tag. A recycled row reuses that
        // holder, so each branch below must set every marker it relies on.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.book_item, null);
            holder = new ViewHolder();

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

            // All sizes derive from itemWidth and itemHeight. The shadow is larger by
            // coverLayoutPadding on each side, the text area is smaller by it, and the check frame
            // is wider by checkImgOffset.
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
            // Pushes the title below the cover by cover height plus gridOffset.
            holder.nameLayout.setPadding(0, itemHeight + gridOffset, 0, 0);

            holder.bookName.setTextSize(NetworkUtil.toSp(12));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (currentTab == 0) {
            if (position < getCount() - 1) {
                Entity.Book book = getBook(position);
                holder.book = book;
                // A loader failure is only logged, so the rest of the row still binds.
                String imgUrl = NetworkUtil.getCoverUrl(book.Id);
                try {
                    ImageLoader.getInstance().displayImage(imgUrl, holder.cover);
                } catch (Exception e) {
                    Logger.e(log, "Display image failed");
                }
                holder.bookName.setText(book.Title);

                // A null Status hides the badge because the literal is the receiver of equals.
                if ("已完成".equals(book.Status)) {
                    holder.finished.setVisibility(View.VISIBLE);
                } else {
                    holder.finished.setVisibility(View.GONE);
                }

                // The update badge needs a recent UpdateTime and an UpdateTime parsed later than
                // readTime. A difference of zero or less hides it.
                boolean isRecent = NetworkUtil.isRecent(book.UpdateTime);
                long lastUpdate = NetworkUtil.parseTime(book.UpdateTime) - NetworkUtil.parseTime(book.readTime);
                if (isRecent && lastUpdate > 0) {
                    holder.update.setVisibility(View.VISIBLE);
                } else {
                    holder.update.setVisibility(View.GONE);
                }

                if (isEditable) {
                    // Every guard must pass before unboxing. A missing entry, an out-of-range
                    // position or a false value all draw the row as unchecked, which in edit mode
                    // means the selected shadow.
                    if (checkedMap != null && checkedMap.size() > 0 && position < checkedMap.size()
                            && checkedMap.get(position) != null
                            && checkedMap.get(position).booleanValue()) {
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
            } else {
                // The tab 0 tile is drawn with no check or badge and the literal title, whatever
                // the edit mode.
                holder.cover.setImageResource(R.drawable.local_add);
                holder.bookName.setText("更多好书");

                holder.checkBox.setChecked(false);
                holder.checkImg.setSelected(false);
                holder.coverShadow.setSelected(false);
                holder.update.setVisibility(View.GONE);
                holder.finished.setVisibility(View.GONE);
            }
        } else if (currentTab == 2) {
            if (position == getCount() - 1) {
                // Hides the cover text that local books show, so a recycled row does not carry a
                // title onto the import tile.
                holder.localBookName.setVisibility(View.GONE);
                holder.cover.setImageResource(R.drawable.local_add);
                holder.bookName.setText(R.string.local_import);

                holder.checkBox.setChecked(false);
                holder.coverShadow.setSelected(false);
                holder.checkImg.setSelected(false);
            } else {
                // Turned back on for books because a recycled row may have been the import tile.
                holder.localBookName.setVisibility(View.VISIBLE);
                Entity.Book book = getBook(position);
                Logger.d(log, "getView-------------->position----->" + position + ", " + book);
                holder.book = book;
                // Instead of a loaded cover, the icon comes from getIconRes on the stored
                // extension.
                holder.cover.setImageDrawable(activity.getResources().getDrawable(getIconRes(book.expandedName)));

                // The same formatted title labels the row and is drawn over the icon. Both badges
                // are hidden for local books.
                String title = NetworkUtil.formatTitle(book.Title);
                holder.bookName.setText(title);
                holder.localBookName.setText(title);
                holder.update.setVisibility(View.GONE);
                holder.finished.setVisibility(View.GONE);

                if (isEditable) {
                    // Relies on resetChecked having put an entry for every book index. Positions
                    // at or past the map size count as unchecked.
                    if (checkedMap.size() > 0 && position < checkedMap.size() && checkedMap.get(position).booleanValue()) {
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
            // Any other tab leaves the row as it was last bound and only logs the value.
            Logger.e(log, "CurrentTab is not invalid: currentTab:" + currentTab);
        }

        return convertView;
    }

    /**
     * Per-row cache of child views, kept as the row's tag. book holds the book last bound to the
     * row.
     */
    public class ViewHolder {
        public Entity.Book book;
        public ImageView cover, update, finished, checkImg;
        public TextView coverShadow, bookName, currentChapter, localBookName;
        public CheckBox checkBox;
        public LinearLayout nameLayout;
        public FrameLayout checkParentLayout;
    } // end ViewHolder
}
