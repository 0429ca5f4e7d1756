/*
 * Supplies a list with one text row per string in the given array, inflating each row layout once
 * and reusing it through a holder stored in the row's tag.
 */
package com.nornenex.bookread.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nornenex.account.R;

public class MoreMenuAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] items;

    public MoreMenuAdapter(Context context,String[] items){
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public final int getCount() {
        // Both arguments are the same, so the count is the array length; an empty array gives no
        // rows.
        return Math.min(items.length,items.length);
    }

    @Override
    public final Object getItem(int i) {
        return items[i%items.length];
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        // A recycled row already carries its holder, so only a new row pays for inflation and the
        // findViewById lookup.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.read_menu_more_item,null);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        }else
            vh = (ViewHolder) convertView.getTag();
        vh.itemName.setText(items[i]);
        return convertView;
    }

    final class ViewHolder{
        private TextView itemName;

        public ViewHolder(View view){
            itemName = (TextView) view.findViewById(R.id.item_name);
        }
    }
}
