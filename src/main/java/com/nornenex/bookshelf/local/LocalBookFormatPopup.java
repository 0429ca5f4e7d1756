/*
 * Shows a bottom-anchored popup that lists format names from a string array resource in a grid and
 * reports a newly picked format to a listener. The constructor reads the starting format from
 * private preferences, builds the window and wires the grid to a FormatAdapter, with this class
 * handling clicks. show() opens the popup, and each click compares the clicked cell's format with
 * currentFormat before updating the adapter and listener.
 */
package com.nornenex.bookshelf.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;
import com.nornenex.account.R;

public class LocalBookFormatPopup implements OnItemClickListener {
	private static final LogConfig log = new LogConfig() {

		@Override
		public String tag() {
			return LocalBookFormatPopup.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};

	private Context context;
	private PopupWindow popupWindow;
	private GridView gridView;
	private View contentView;
	private FormatAdapter adapter;
	private String currentFormat;
	private FormatListener listener;
	private String[] formatTypes = null;
	private SharedPreferences prefs;

	public LocalBookFormatPopup(Context context) {
		this.context = context;
		formatTypes = context.getResources().getStringArray(
				R.array.localbook_format_type);
		// A value stored under "localformat" wins; otherwise the first array entry is used, so the
		// array must hold at least one item.
		prefs = context.getSharedPreferences(
				"prefercelocalbookformat",
				Context.MODE_PRIVATE);
		currentFormat = prefs.getString("localformat",
				formatTypes[0]);
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = (LinearLayout) inflater.inflate(
				R.layout.localbook_typedialog, null);
		popupWindow = new PopupWindow(contentView,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.bottomEnterExit);
		// Being focusable, touchable outside and having a non-null background together let a tap
		// outside or a back press close the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		adapter = new FormatAdapter(this.context, formatTypes);
		gridView = (GridView) contentView
				.findViewById(R.id.pop_format_type_gridview);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(adapter);
	}

	public void show() {
		if (popupWindow != null && !popupWindow.isShowing()) {
			popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cell's tag must be the adapter's ViewHolder, and its format field is the only value
		// used from the click.
		FormatAdapter.ViewHolder viewHolder = (FormatAdapter.ViewHolder) view.getTag();
		Logger.debug(log, "select current format before:" + currentFormat
				+ ";clicked format:" + viewHolder.format);
		// Clicking the format that is already current changes nothing and leaves the popup open.
		if (currentFormat.equals(viewHolder.format)) {
			Logger.info(log, "the same format: currentFormat:"
					+ viewHolder.format);
			return;
		}
		currentFormat = viewHolder.format;
		adapter.setSelectedFormat(viewHolder.format);
		// The popup is dismissed only when a listener is registered; without one, the selection
		// updates but the popup stays visible.
		if (listener != null) {
			listener.onFormatChanged(viewHolder.format);
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	}

	public void setListener(FormatListener listener) {
		this.listener = listener;
	}

	public static interface FormatListener {
		public void onFormatChanged(String currentFormat);
	}
}
