/*
 * Backs a single-choice list in which each row shows one string from the array beside a checked or
 * unchecked checkbox image. A row is checked when its position equals selectedIndex. Inflated rows
 * are recycled: a holder with the row's text and image views is stored in the view tag and read
 * back on reuse.
 */
package com.nornenex.view.autolayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.account.R;

import net.tsz.afinal.bitmap.core.BitmapDecoder;

public final class IndexListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] items;
    private int selectedIndex = 0;
    private Context context = null;

    public IndexListAdapter(Context context, String[] items, int selectedIndex) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    /**
     * Only stores the index and does not refresh the list; the caller must make the list rebind
     * its rows, for example with notifyDataSetChanged, before the new check state appears.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public final int getCount() {
        // Both arguments are the array length, so the row count equals the number of strings; 3
        // items give 3 rows.
        return Math.min(items.length, items.length);
    }

    @Override
    public final Object getItem(int position) {
        // Takes the position modulo the array length, so in-range positions map to themselves;
        // position 2 of 3 items gives index 2.
        return items[position % (items.length)];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        SingleChoiceViewHolder holder = null;
        // The holder is built only when a row is first inflated, so reused rows skip the
        // findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dialog_listview_single_adapter, null);
            holder = new SingleChoiceViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SingleChoiceViewHolder)convertView.getTag();
        }
        holder.textView.setText(items[position]);
        // Compares by position, so a selectedIndex outside 0 to count minus 1, such as -1, leaves
        // every row unchecked.
        if (selectedIndex == position) {
            // Decodes the checkbox drawable at a requested 25 by 25 each time a row is bound.
            holder.iconView.setImageBitmap(BitmapDecoder.decodeSampledBitmapFromResource(
                            context.getResources(), R.drawable.checkbox_on, 25, 25));
        } else {
            holder.iconView.setImageBitmap(BitmapDecoder.decodeSampledBitmapFromResource(
                    context.getResources(), R.drawable.checkbox_off, 25, 25));
        }
        return convertView;
    }

    final class SingleChoiceViewHolder {
        private TextView textView;
        private ImageView iconView;

        public SingleChoiceViewHolder(View view) {
            textView = (TextView) view.findViewById(R.id.dialog_listview_single_adapter_tv_setting);
            iconView = (ImageView) view.findViewById(R.id.dialog_listview_single_adapter_iv_setting);
        }
    }
}
