/*
 * Supplies rows for a plain text list, one string per row, from a fixed array. Each row view is
 * inflated once and then reused, and a holder in its tag caches the TextView so that rebinding
 * only sets the text.
 */
package com.nornenex.view.autolayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nornenex.account.R;

public class BottomItemAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private String[] items;

    public BottomItemAdapter(Context context, String[] items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public final int getCount() {
        return Math.min(items.length, items.length);
    }

    @Override
    public final Object getItem(int position) {
        // The modulo wraps positions, so 4 with 3 items gives items[1]; an empty array throws
        // ArithmeticException.
        return items[position % items.length];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        BottomItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dialog_bottom_item, null);
            holder = new BottomItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BottomItemHolder) convertView.getTag();
        }
        // Indexes the array directly, so the position must be below items.length.
        holder.textOf(holder).setText(items[position]);
        return convertView;
    }

    final class BottomItemHolder {
        private TextView textView;
        final BottomItemAdapter adapter = BottomItemAdapter.this;

        public BottomItemHolder(View view) {
            textView = (TextView) view.findViewById(R.id.dialog_listview_adapter_tv_setting);
        }

        TextView textOf(BottomItemHolder holder) {
            return holder.textView;
        }
    }
}
