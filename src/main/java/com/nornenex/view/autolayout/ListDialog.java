/*
 * Shows a list of strings through one of two adapters. In selected mode it uses an
 * IndexListAdapter that tracks a selected index; otherwise it uses a StringListAdapter. The
 * constructor builds the adapter, then shows the dialog so that onCreate attaches it and wires the
 * back key. indexMode decides which adapter every later call touches; the other adapter stays
 * null.
 */
package com.nornenex.view.autolayout;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nornenex.account.R;
import com.nornenex.view.autolayout.IndexListAdapter;
import com.nornenex.view.autolayout.StringListAdapter;

public class ListDialog extends BaseDialog {
    private ListView listView;
    private String[] items = null;
    private Context context = null;
    private boolean indexMode = false;
    private IndexListAdapter indexAdapter = null;
    private StringListAdapter stringAdapter = null;
    private int selectedIndex;

    public ListDialog(Context context, String[] items, boolean selectedMode, int selectedIndex) {
        super(context);
        this.context = context;
        this.items = items;
        this.indexMode = selectedMode;
        this.selectedIndex = selectedIndex;
        setCanceledOnTouchOutside(true);

        // Built before show() because onCreate attaches it.
        if (selectedMode) {
            indexAdapter = new IndexListAdapter(context, items, selectedIndex);
        } else {
            stringAdapter = new StringListAdapter(context, items);
        }

        try {
            if (context != null && !((Activity) context).isFinishing()) {
                show();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    public void refreshAdapter() {
        // The branch must match the mode chosen in the constructor, since only that adapter
        // exists.
        if (indexMode) {
            indexAdapter.notifyDataSetChanged();
        } else {
            stringAdapter.notifyDataSetChanged();
        }
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        // In plain mode the index is only stored and the list is not changed.
        if (indexMode) {
            indexAdapter.setSelectedIndex(index);
        }
    }


    public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // listView is set in onCreate, so this throws NullPointerException if the dialog was never
        // shown.
        listView.setOnItemClickListener(listener);
    }

    @Override
    protected View createContentView() {
        return View.inflate(context, R.layout.dialog_listview_layout, null);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = (ListView) findViewById(R.id.dialog_listview_layout_lv_custom);


        if (indexMode) {
            listView.setAdapter(indexAdapter);
        } else {
            listView.setAdapter(stringAdapter);
        }

        final ListDialog dialog = this;
        //响应返回键
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Cancels when the back key is released. Returning true for both press and release
                // consumes the back key in the list.
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }


}
