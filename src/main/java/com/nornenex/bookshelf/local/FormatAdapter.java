/*
 * Feeds format names to a list view and remembers the user's choice across runs in
 * SharedPreferences. The constructor loads the saved choice, falling back to the first format.
 * getView marks the row whose name matches it as selected, and setSelectedFormat redraws the rows
 * and stores the new choice.
 */
package com.nornenex.bookshelf.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nornenex.account.Logger;
import com.nornenex.account.R;

public class FormatAdapter extends BaseAdapter {

    private static final Logger.LogConfig logTag = new Logger.LogConfig() {

        @Override
        public String tag() {
            return FormatAdapter.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    private Context context;

    private String[] formats;

    private String selectedFormat;

    private LayoutInflater inflater;

    private SharedPreferences prefs;

    /**
     * formates must hold at least one entry, since formats[0] is read as the default even when a
     * saved value exists.
     */
    public FormatAdapter(Context context, String[] formates) {
        this.context = context;
        this.formats = formates;
        prefs = context.getSharedPreferences("prefercelocalbookformat",
                Context.MODE_PRIVATE);
        selectedFormat = prefs.getString("localformat",
                formats[0]);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * notifyDataSetChanged makes getView run again, so the selected state moves to the new row
     * before the choice is saved.
     */
    public void setSelectedFormat(String category) {
        selectedFormat = category;
        this.notifyDataSetChanged();
        saveFormat();
    }

    private void saveFormat() {
        SharedPreferences preferences = context.getSharedPreferences(
                "prefercelocalbookformat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("localformat", selectedFormat);
        // commit writes to storage synchronously on the calling thread.
        editor.commit();
    }

    @Override
    public int getCount() {
        return formats.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled through the ViewHolder stored as each view's tag. A recycled row keeps its
     * old selected state, so both branches below set it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h = null;
        View view = null;
        if (convertView == null) {
            h = new ViewHolder();
            view = inflater.inflate(R.layout.localbook_pop_format_item, null);
            h.nameView = (TextView) view.findViewById(R.id.category_name);
            view.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        h.nameView.setText(formats[position]);
        h.format = formats[position];
        Logger.log(logTag, "Adapter select current format:" + selectedFormat
                + ";" + "Position:" + position);
        // Matching uses exact string equality, so a saved value that is no longer in formats
        // leaves every row unselected.
        if (formats[position].equals(selectedFormat)) {
            h.nameView.setSelected(true);
        } else {
            h.nameView.setSelected(false);
        }
        return view;
    }

    public class ViewHolder {
        TextView nameView;

        String format;
    }
}
