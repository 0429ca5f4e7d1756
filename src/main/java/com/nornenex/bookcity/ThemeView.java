/*
 * Shows one themed group of books: a title, a description and one row per book. Every constructor
 * runs initView, which inflates the theme layout into this view and looks up the title,
 * description and book container. setData stores the books and the listener, fills in the text,
 * and rebuilds the container by asking a fresh BookAdapter for one newly inflated row per
 * position. Tapping a row sends the listener that row's index, which is read from a tag set when
 * the row was inflated.
 */
package com.nornenex.bookcity;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tmall.wireless.tangram.util.ImageUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.R;
import com.nornenex.app.webservice.Entity;

import java.util.ArrayList;

public class ThemeView extends LinearLayout {

    private static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public String tag() {
            return XXSYWebContainerActivity.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    private TextView titleView;
    private TextView introView;
    /**
     * Starts as an empty list, so getBooks returns an empty list rather than null before setData
     * runs.
     */
    private ArrayList<Entity.BookcityBook> books = new ArrayList<>();
    private String title;
    private String description;
    private Context context;
    /**
     * Read when a row is clicked, not when the row is built, so setting it to null later silences
     * clicks on rows that already exist.
     */
    private OnBookClickListener listener;
    private LinearLayout bookLayout;
    private BookAdapter adapter;

    public ThemeView(Context context) {
        super(context);
        initView(context);
    }

    public ThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ThemeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    /**
     * books must not be null, because its size is read. Each call replaces all rows from the
     * previous call.
     */
    public void setData(ArrayList<Entity.BookcityBook> books, String title, String description, OnBookClickListener listener) {
        this.books = books;
        this.title = title;
        this.description = description;
        this.listener = listener;

        titleView.setText(title);
        introView.setText(description);
        // The adapter reads the outer books field, so it sees the list assigned just above.
        adapter = new BookAdapter();

        // Without this, calling setData again would add the new rows after the old ones.
        bookLayout.removeAllViews();
        for (int i = 0; i < books.size(); i++) {
            // Passing a null convertView makes getView inflate a new row every time, so each row
            // gets its own holder and position tag.
            bookLayout.addView(adapter.getView(i, null, null));
        }

    }

    /**
     * The third argument, true, attaches the inflated children to this view, which is why
     * findViewById on this finds them.
     */
    void initView(Context context) {
        this.context = context;
        LayoutInflater inflate = LayoutInflater.from(context);
        inflate.inflate(R.layout.bookcity_theme_item, this, true);
        titleView = (TextView) findViewById(R.id.theme_title);
        introView = (TextView) findViewById(R.id.theme_desc);
        bookLayout = (LinearLayout) findViewById(R.id.theme_book_layout);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public ArrayList<Entity.BookcityBook> getBooks() {
        return books;
    }

    public TextView getIntroView() {
        return introView;
    }

    /**
     * Used only as a row factory by setData and never attached to a list view. getItem returns
     * null, and getItemId returns the position.
     */
    class BookAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            BookAdapter.ViewHolder holder;
            // The holder and the position are stored under two resource-id keys: book_author holds
            // the holder and book_name holds the index.
            if (convertView == null) {
                holder = new BookAdapter.ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.bookcity_grid_item_v_extend, null);
                holder.bookName = (TextView) convertView.findViewById(R.id.book_name);
                holder.authorName = (TextView) convertView.findViewById(R.id.book_author);
                holder.cover = (ImageView) convertView.findViewById(R.id.cover);
                holder.finishedMark = (ImageView) convertView.findViewById(R.id.finished);
                holder.divider = convertView.findViewById(R.id.divide);
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The index comes from the view's tag, not from the captured
                            // parameter, so the click handler reports whatever position is stored
                            // on the row.
                            int position = (Integer) v.getTag(R.id.book_name);
                            listener.onBookClick(v, position);
                        }
                    }
                });
                convertView.setTag(R.id.book_author, holder);
                // Set only when the row is inflated. The else branch leaves a reused row's
                // position tag unchanged.
                convertView.setTag(R.id.book_name, position);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.book_author);
            }

            final Entity.BookcityBook book = books.get(position);
            holder.bookName.setText(book.Title);
            holder.authorName.setText(book.AuthorName);
            // Every row except the last shows a divider. With three books, rows 0 and 1 show it
            // and row 2 hides it.
            if (position < getCount() - 1)
                holder.divider.setVisibility(VISIBLE);
            else
                holder.divider.setVisibility(GONE);
            ImageUtils.doLoadImageUrl(holder.cover, book.BigCover);
            // The mark image appears only when MarkUrl is non-empty. Visibility is set in both
            // branches, so a reused row never keeps the previous book's state.
            if (!TextUtils.isEmpty(book.MarkUrl)) {
                holder.finishedMark.setVisibility(VISIBLE);
                ImageUtils.doLoadImageUrl(holder.finishedMark, book.MarkUrl);
            } else {
                holder.finishedMark.setVisibility(GONE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView bookName;
            TextView authorName;
            ImageView cover;
            ImageView finishedMark;
            View divider;
        }
    }

    public interface OnBookClickListener {
        /**
         * position is the zero-based index into the books list passed to setData.
         */
        void onBookClick(View view, int position);
    }


}
