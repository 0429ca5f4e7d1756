/*
 * Backs a plain list in which each row shows one string from the array in a single TextView.
 * Inflated rows are recycled through a holder stored in the view tag.
 */
package com.nornenex.view.autolayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nornenex.account.R;

public class StringListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] items;

    public StringListAdapter(Context context,String[] items) {
        this.inflater = LayoutInflater.from(context);
        this.items= items;
    }

    @Override
    public final int getCount() {
        // Both arguments are the array length, so there is one row per string.
        return Math.min(items.length, items.length);
    }

    @Override
    public final Object getItem(int position) {
        return items[position % (items.length)];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TextViewHolder holder = null;
        // The holder is created only for a newly inflated row; a recycled row returns it from its
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dialog_listview_adapter, null);
            holder = new TextViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TextViewHolder) convertView.getTag();
        }
        // Indexes the array directly by position, which the list keeps below getCount.
        holder.textView.setText(items[position]);
        return convertView;
    }

    final class TextViewHolder {
        private TextView textView;

        public TextViewHolder(View view) {
            textView = (TextView) view.findViewById(R.id.dialog_listview_adapter_tv_setting);
        }
    }
}
