/*
 * Feeds a list of ShareItem objects to a grid, one cell per item. Each new cell inflates the item
 * layout once and stores a ViewHolder in its tag, so recycled cells reuse the cached icon and
 * label views. The list is held by reference, so callers that change it or call setItems must
 * refresh the grid themselves.
 */
package com.nornenex.thirdplatform.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.account.R;

import java.util.ArrayList;
import java.util.List;

public class ShareItemAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ShareItem> items = new ArrayList<ShareItem>();

    public ShareItemAdapter(Context context, List<ShareItem> data) {
        inflater = LayoutInflater.from(context);
        // The caller's list is kept as is, not copied, so InviteShare and this adapter share one
        // list.
        items = data;
    }

    public void setItems(List<ShareItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means a new cell: inflate it and tag it with its holder. Otherwise
        // the recycled cell's holder is read back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sharedialog_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A null item or one with icon -1 is skipped. Its cell is cleared so a recycled cell
        // shows no icon or label.
        if (items != null && position < items.size() && items.get(position) != null
                && items.get(position).getIcon() != -1) {
            holder.getIcon().setImageResource(items.get(position).getIcon());
            holder.getLabel().setText(items.get(position).getName());
        }
        else {
            holder.getIcon().setImageDrawable(null);
            holder.getLabel().setText("");
        }
        return convertView;
    }

    /**
     * Caches the icon and label lookups so that findViewById runs only once per inflated cell.
     */
    class ViewHolder {
        private ImageView icon;
        private TextView label;

        public ViewHolder(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.share_image);
            label = (TextView) convertView.findViewById(R.id.share_pltform_name);
        }

        public ImageView getIcon() {
            return icon;
        }

        public TextView getLabel() {
            return label;
        }
    }
}
