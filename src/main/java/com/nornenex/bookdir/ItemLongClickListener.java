/*
 * Builds a two-entry bottom menu for a long-pressed row, with options to delete that bookmark or
 * clear all bookmarks. It hands the menu's clicks to ChoiceItemClickListener together with the
 * row's position.
 */
package com.nornenex.bookdir;

import android.view.View;
import android.widget.AdapterView;

import com.nornenex.account.R;
import com.nornenex.view.autolayout.BottomListDialog;

class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final BookmarkPanel panel;

    ItemLongClickListener(BookmarkPanel bookmarkPanel) {
        this.panel = bookmarkPanel;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        String[] menus = new String[]{
                panel.getActivity().getString(R.string.delete_bookmark),
                panel.getActivity().getString(R.string.clear_bookmark)
        };
        BottomListDialog bld = new BottomListDialog(panel.getActivity(), menus, false, -1);

        bld.setOnItemClickListener(new ChoiceItemClickListener(this, position, bld));

        // Returning true consumes the long press, so no tap is delivered for it.
        return true;
    }

}
