/*
 * Feeds a single-choice list in which each row shows one string from the array and a checked or
 * unchecked box image, chosen by whether the row's position equals selectedIndex. Rows are
 * recycled through a holder kept in the view's tag, so findViewById runs only when a row is first
 * inflated.
 */
package com.nornenex.view.autolayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.account.R;

import net.tsz.afinal.bitmap.core.BitmapDecoder;

public final class BookListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Position of the row drawn with the checked icon; a value outside 0 to items.length - 1
     * leaves every row unchecked.
     */
    private int selectedIndex = 0;
    private String[] items;
    private Context context = null;

    public BookListAdapter(Context context, String[] items, int selectedIndex) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    /**
     * Only stores the index and does not call notifyDataSetChanged, so rows already on screen keep
     * their old icons until the list binds them again.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public final int getCount() {
        return Math.min(items.length, items.length);
    }

    @Override
    public final Object getItem(int position) {
        // The modulo keeps positions past the end in range, so position 5 with 3 items returns
        // items[2]; an empty array makes it throw ArithmeticException.
        return items[position % items.length];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        SingleChoiceHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the root layout attributes of the row file are not
            // resolved against the list.
            convertView = inflater.inflate(R.layout.dialog_listview_single_adapter, null);
            holder = new SingleChoiceHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SingleChoiceHolder) convertView.getTag();
        }
        holder.textOf(holder).setText(items[position]);
        // Both branches decode the icon again on every bind, asking the decoder for a bitmap
        // sampled toward 25 by 25.
        if (selectedIndex == position) {
            // 如果选中
            Bitmap bitmap = BitmapDecoder.decodeSampledBitmapFromResource(
                    this.context.getResources(),
                    R.drawable.checkbox_on, 25, 25);
            holder.imageOf(holder).setImageBitmap(bitmap);
        } else {
            // 如果未选中
            Bitmap bitmap = BitmapDecoder.decodeSampledBitmapFromResource(
                    this.context.getResources(),
                    R.drawable.checkbox_off, 25, 25);
            holder.imageOf(holder).setImageBitmap(bitmap);
        }
        return convertView;
    }

    final class SingleChoiceHolder {
        private TextView textView;
        private ImageView checkIcon;
        final BookListAdapter adapter = BookListAdapter.this;

        public SingleChoiceHolder(View view) {
            textView = (TextView) view.findViewById(R.id.dialog_listview_single_adapter_tv_setting);
            checkIcon = (ImageView) view.findViewById(R.id.dialog_listview_single_adapter_iv_setting);
        }

        TextView textOf(SingleChoiceHolder holder) {
            return holder.textView;
        }

        ImageView imageOf(SingleChoiceHolder holder) {
            return holder.checkIcon;
        }

    }
}
