package com.nornenex.bookshelf.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.webservice.Entity.Book;

/**
 * Rows of the long-press menu of a shelf book (click_book_list in pop_book_longclick): one text
 * row per item string. Each row's tag is a ViewHolder carrying the pressed book and its index, so
 * the list's click listener knows which book the chosen action applies to.
 */
public class ClickBookAdapter extends BaseAdapter {

    public class ViewHolder {
        public Book book;
        public int groupIndex;
        public TextView itemText;
    }

    private Activity activity;
    private String[] items;
    private Book book;
    private int groupIndex;

    public ClickBookAdapter(Activity activity, String[] items, Book book, int groupIndex) {
        this.activity = activity;
        this.items = items;
        this.book = book;
        this.groupIndex = groupIndex;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.dialog_listview_adapter, parent, false);
            holder = new ViewHolder();
            holder.itemText = (TextView) convertView.findViewById(R.id.dialog_listview_adapter_tv_setting);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.book = book;
        holder.groupIndex = groupIndex;
        holder.itemText.setText(items[position]);
        return convertView;
    }
}
