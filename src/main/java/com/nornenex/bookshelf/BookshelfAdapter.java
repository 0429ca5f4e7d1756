/*
 * List adapter for the bookshelf that renders one of two tabs, with per-row check state for edit
 * mode. setData copies the books into the adapter's own list and resets every check to false;
 * setChecked and getCheckedMap let callers change and read the selection by position. getView
 * reuses rows through a ViewHolder kept in the view tag, fills fields according to the tab, and
 * shows checkboxes only in edit mode.
 */
package com.nornenex.bookshelf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.webservice.Entity.Book;
import com.nornenex.app.webservice.Entity.BookMarkInfo;
import com.nornenex.bookcity.BookCityDimens;
import com.nornenex.bookread.page.BookMarkController;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class BookshelfAdapter extends BaseAdapter {

    /**
     * Cached child views of one row, stored as the row's tag so a recycled row skips findViewById;
     * book is the Book last bound to it.
     */
    public class ViewHolder {
        public ImageView cover;
        public ImageView finished;
        public ImageView update;
        public TextView bookName;
        public TextView updateChapter;
        public Book book;
        public CheckBox checkBox;
        public TextView authorName;
        public TextView record;
    }

    /**
     * Tag and level passed to Logger for the errors getView logs.
     */
    private static final Logger.LogConfig log = new Logger.LogConfig() {
        @Override
        public String tag() {
            return BookshelfAdapter.class.getSimpleName();
        }
        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Selection keyed by list position; initChecked fills one false entry per book, and getView
     * reads an entry only when position is below the map size.
     */
    private HashMap<Integer, Boolean> checkedMap = new HashMap<>();
    /**
     * The adapter's own list: setData copies into it rather than keeping the caller's list, except
     * on null, when it becomes a new empty list.
     */
    private ArrayList<Book> books = new ArrayList<>();

    private Activity activity;

    private int currentTab;
    private boolean editMode;

    public BookshelfAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Parallel to bookTypes: index i is the icon for extension bookTypes[i], so the two arrays
     * must keep the same order.
     */
    private int[] tabIcons = {R.drawable.local_txt
            ,R.drawable.local_epub
            ,R.drawable.local_umd
            ,R.drawable.local_pdf
    };

    private String[] bookTypes = {"txt"
            ,"epub"
            ,"umd"
            ,"pdf"
    };

    /**
     * Case-insensitive match against bookTypes; for example "EPUB" lowercases to "epub" at index 1
     * and returns tabIcons[1], and an unknown extension falls back to tabIcons[0]. A null
     * expandName throws.
     */
    private int getIconRes(String expandName){
        int icon = tabIcons[0];
        for(int i = 0; i < bookTypes.length; i++){
            if(bookTypes[i].equals(expandName.toLowerCase())){
                icon = tabIcons[i];
                break;
            }
        }
        return icon;
    }

    /**
     * Stores tab and mode, then syncs the books. The copy is skipped when list is the adapter's
     * own list, because clear() would empty the source before addAll. Checks are always reset, so
     * existing selections are lost.
     */
    public void setData(ArrayList<Book> list, int currentTab, boolean editMode) {
        this.currentTab = currentTab;
        this.editMode = editMode;
        if(list == null){
            books = new ArrayList<>();
        }else if(list != this.books) {
            this.books.clear();
            this.books.addAll(list);
        }
        initChecked(books);
    }

    /**
     * Rebinds the books for the current tab and edit mode, clearing every check.
     */
    public void setData(ArrayList<Book> list) {
        setData(list, currentTab, editMode);
    }

    /**
     * Returns the live list, so a caller's changes show up in the next getView.
     */
    public ArrayList<Book> getBooks() {
        return books;
    }

    /**
     * Only stores the flag; checks are kept and rows change on the next getView.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setChecked(int position , boolean checked) {
        checkedMap.put(position,checked);
    }

    public HashMap<Integer, Boolean> getCheckedMap() {
        return checkedMap;
    }

    /**
     * Rebuilds the map to exactly books.size() false entries; for example three books give keys 0,
     * 1 and 2, all false.
     */
    public void initChecked(ArrayList<Book> books){
        checkedMap.clear();
        for ( int i = 0 ; i < books.size() ; i++ ){
            checkedMap.put(i,false);
        }
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    public Book getBook(int position) {
        return books.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getBook(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder v = null;
        if(view == null){
            v = new ViewHolder();
            // Inflating with a null parent leaves the layout's root layout params unused.
            view = LayoutInflater.from(activity).inflate(R.layout.book_list_item, null);
            v.cover = (ImageView) view.findViewById(R.id.cover);
            v.finished = (ImageView) view.findViewById(R.id.finished);
            v.update = (ImageView) view.findViewById(R.id.update);
            v.bookName = (TextView) view.findViewById(R.id.book_name);
            v.record = (TextView) view.findViewById(R.id.book_record);
            v.updateChapter = (TextView) view.findViewById(R.id.book_update_chapter);
            v.checkBox = (CheckBox) view.findViewById(R.id.list_checkBox);
            v.authorName  = (TextView) view.findViewById(R.id.author_name);
            // FrameLayout.LayoutParams takes width then height, so the margin size becomes the
            // cover width and the cover width becomes its height.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(BookCityDimens.getMarginSize(),BookCityDimens.getCoverWidth());
            v.cover.setLayoutParams(layoutParams);
            view.setTag(v);
        }else{
            v = (ViewHolder) convertView.getTag();
        }
        // tab 0: online bookshelf, tab 2: local files
        if(currentTab == 0){
            Book book = getBook(position);
            v.book = book;
            String coverUrl = NetworkUtil.getCoverUrl(book.Id);
            // An image load failure is only logged, and the row still gets its text.
            try {
                ImageLoader.getInstance().displayImage(coverUrl, v.cover);
            }catch (Exception e){
                Logger.error(log,"Display image failed");
            }
            v.bookName.setText(book.Title);
            // The finished badge shows only for an exact match of the completed-status string; a
            // null Status hides it.
            if("已完成".equals(book.Status)){
                v.finished.setVisibility(View.VISIBLE);
            }else{
                v.finished.setVisibility(View.GONE);
            }
            boolean updated = NetworkUtil.isUpdated(book.UpdateTime);
            // The update badge needs isUpdated on UpdateTime and an update time later than
            // readTime; for example parsed values 2000 and 1500 give 500, which is above 0.
            long temp = NetworkUtil.parseTime(book.UpdateTime) - NetworkUtil.parseTime(book.readTime);
            if(updated && (temp > 0)){
                v.update.setVisibility(View.VISIBLE);
            }else{
                v.update.setVisibility(View.GONE);
            }
            String mark;
            // Bookmark lookup uses the book id, a fixed "1" argument and the current user id; when
            // there is no bookmark, the just-started text is shown.
            BookMarkInfo bookMarkInfo = BookMarkController.getBookMarkByArgs(
                    book.Id,"1",
                    UserSession.getUserId(activity));
            if(bookMarkInfo == null){
                mark = "刚开始读";
            }else{
                mark = "阅读至：" + bookMarkInfo.chapterName;
            }
            v.record.setText(mark);
            v.authorName.setText(book.Author);
            if("已完成".equals(book.Status)){
                // The prefix depends on the finished status, and a null ChapterName shows as empty
                // text.
                v.updateChapter.setText("已完结：" + (book.ChapterName == null ? "" : book.ChapterName));
            }else{
                v.updateChapter.setText("更新至：" + (book.ChapterName == null ? "" : book.ChapterName));
            }
            if(editMode){
                v.checkBox.setVisibility(View.VISIBLE);
                // The guards skip a position the map does not cover, and a null entry, which would
                // throw when unboxed as the condition.
                if(checkedMap != null && checkedMap.size() > 0
                        && position < checkedMap.size()
                        && checkedMap.get(position) != null
                        && checkedMap.get(position)){
                    v.checkBox.setChecked(true);
                } else {
                    v.checkBox.setChecked(false);
                }
            }else{
                // Outside edit mode the box is hidden and unchecked, so a recycled row shows no
                // stale check.
                v.checkBox.setVisibility(View.GONE);
                v.checkBox.setChecked(false);
            }
        }else if(currentTab == 2){
            Book book = getBook(position);
            v.book = book;
            // Local rows show an icon chosen from the file extension instead of a network cover.
            v.cover.setImageDrawable(activity.getResources().getDrawable(getIconRes(book.expandedName)));
            String name = NetworkUtil.formatTitle(book.Title);
            v.bookName.setText(name);
            // The record line shows the extension instead of bookmark progress.
            v.record.setText(book.expandedName);
            if(editMode){
                v.checkBox.setVisibility(View.VISIBLE);
                if(checkedMap != null && checkedMap.size() > 0
                        && position < checkedMap.size()
                        && checkedMap.get(position) != null
                        && checkedMap.get(position)){
                    v.checkBox.setChecked(true);
                } else {
                    v.checkBox.setChecked(false);
                }
            }else{
                v.checkBox.setVisibility(View.GONE);
                v.checkBox.setChecked(false);
            }
        }else{
            // Any other tab value is only logged, and the row keeps its freshly inflated or
            // recycled content.
            Logger.error(log,"CurrentTab is not invalid: currentTab:" + currentTab);
        }
        return view;
    }
}
