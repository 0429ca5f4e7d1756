/*
 * Handles the choice made in the long-press menu. The click position is the menu entry, while the
 * stored position is the long-pressed bookmark row. Entry 0 deletes that one bookmark from the
 * repository and from the shared list. Entry 1 closes the menu and opens a confirmation dialog
 * whose positive button runs ClearConfirmListener.
 */
package com.nornenex.bookdir;

import android.view.View;
import android.widget.AdapterView;

import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.webservice.Entity;
import com.nornenex.view.autolayout.BottomListDialog;
import com.nornenex.view.autolayout.ConfirmDialog;

class ChoiceItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Row index captured at the time of the long press. It is final, so it is not updated if the
     * list changes while the menu is open.
     */
    final int position;
    final ItemLongClickListener listener;
    final BottomListDialog dialog;

    ChoiceItemClickListener(ItemLongClickListener listener, int position, BottomListDialog dialog) {
        this.listener = listener;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String sessionKey = UserSession.getSessionKey();
        switch (position) {
            case 0:
                // When the list is empty nothing happens, and the menu stays open.
                if (listener.panel.getAdapter() != null
                        && listener.panel.getAdapter().getBookmarks() != null
                        && listener.panel.getAdapter().getCount() > 0) {
                    Entity.BookMarkInfo bookmark = (Entity.BookMarkInfo) listener.panel.getAdapter().getItem(this.position);

                    // Epub books use a separate removal call. Both calls are keyed by file name,
                    // the entry's progress and the session key.
                    if ("epub".equals(listener.panel.getBookType())) {
                        listener.panel.getRepository().removeEpubBookmark(listener.panel.getFileName(), bookmark.reaProgress, sessionKey);
                    } else {
                        listener.panel.getRepository().removeBookmark(listener.panel.getFileName(), bookmark.reaProgress, sessionKey);
                    }
                    listener.panel.getAdapter().getBookmarks().remove(this.position);
                    listener.panel.getAdapter().notifyDataSetChanged();
                    // Deleting the last bookmark replaces the list with the empty hint.
                    if (listener.panel.getAdapter().getCount() <= 0) {
                        listener.panel.getRootView().findViewById(R.id.no_bookmark_hint).setVisibility(View.VISIBLE);
                        listener.panel.getLayoutList().setVisibility(View.GONE);
                    }
                    dialog.cancel();
                }
                break;
            case 1:
                // The menu is closed before the confirmation appears, and cancelling the
                // confirmation does not reopen it.
                dialog.cancel();
                ConfirmDialog cd = new ConfirmDialog(listener.panel.getActivity());
                cd.setTitle(R.string.title_dialog);
                cd.setMessage(R.string.ensure_clear_bookmark);
                cd.setPositiveButton(R.string.certain, new ClearConfirmListener(this, cd));
                cd.setNegativeButton(R.string.cancel, new CancelListener(this, cd));
                cd.show();

                break;

        }
    }
}
