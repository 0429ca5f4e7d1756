/*
 * Handles the positive button of the clear-all confirmation by closing the dialog and running an
 * AsyncTask. The task first sends a progress message to the panel's handler. On a worker thread it
 * deletes every bookmark in the shared list from the repository. It then closes the progress
 * dialog and empties the list on the UI thread. The panel is reached through the chain of
 * listeners that led to this dialog.
 */
package com.nornenex.bookdir;

import android.os.AsyncTask;
import android.os.Message;
import android.view.View;

import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.webservice.Entity;
import com.nornenex.view.autolayout.ConfirmDialog;

class ClearConfirmListener implements View.OnClickListener {

    final ConfirmDialog dialog;
    final ChoiceItemClickListener choiceListener;

    ClearConfirmListener(ChoiceItemClickListener choiceListener, ConfirmDialog dialog) {
        this.choiceListener = choiceListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // A new task is created on every click because an AsyncTask instance can be executed only
        // once.
        dialog.cancel();
        new ClearBookmarksTask(this).execute();
    }

    class ClearBookmarksTask extends AsyncTask<Void, Void, Void> {
        final ClearConfirmListener clearListener;

        ClearBookmarksTask(ClearConfirmListener listener) {
            clearListener = listener;
        }

        // 后台删除前向处理器发送“正在删除”消息
        @Override
        protected void onPreExecute() {
            Message m = clearListener.choiceListener.listener.panel.getHandler().obtainMessage();
            // Uses XXSYLocalBookDirActivity's dialog-text code, with the text to show carried in
            // obj.
            m.what = XXSYLocalBookDirActivity.MSG_SHOW_DIALOG_TEXT;
            m.obj = "正在删除..";
            clearListener.choiceListener.listener.panel.getHandler().sendMessage(m);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and only deletes rows from the repository. The in-memory list
            // is left as it is until onDeleteFinished, so the rows stay visible while the deletion
            // runs.
            if (clearListener.choiceListener.listener.panel.getAdapter() != null
                    && clearListener.choiceListener.listener.panel.getAdapter().getBookmarks() != null
                    && clearListener.choiceListener.listener.panel.getAdapter().getCount() > 0) {
                String sessionKey = UserSession.getSessionKey();
                for (Entity.BookMarkInfo info : clearListener.choiceListener.listener.panel.getAdapter().getBookmarks()) {
                    // The epub check runs for each entry, but the book type is the panel's, so all
                    // entries take the same branch.
                    if ("epub".equals(clearListener.choiceListener.listener.panel.getBookType())) {
                        clearListener.choiceListener.listener.panel.getRepository().removeEpubBookmark(clearListener.choiceListener.listener.panel.getFileName(), info.reaProgress, sessionKey);
                    } else {
                        clearListener.choiceListener.listener.panel.getRepository().removeBookmark(clearListener.choiceListener.listener.panel.getFileName(), info.reaProgress, sessionKey);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask calls this on the UI thread after doInBackground returns, so views can be
            // changed here.
            onDeleteFinished(result);
        }

        /**
         * Runs on the UI thread. It sends MSG_CANCEL_DIALOG, empties the shared list and shows the
         * empty hint in place of the list.
         */
        protected void onDeleteFinished(Void result) {
            clearListener.choiceListener.listener.panel.getHandler().sendEmptyMessage(XXSYLocalBookDirActivity.MSG_CANCEL_DIALOG);
            clearListener.choiceListener.listener.panel.getBookmarkList().clear();
            clearListener.choiceListener.listener.panel.getAdapter().notifyDataSetChanged();
            clearListener.choiceListener.listener.panel.getRootView().findViewById(R.id.no_bookmark_hint).setVisibility(View.VISIBLE);
            clearListener.choiceListener.listener.panel.getLayoutList().setVisibility(View.GONE);
        }
    }
}
