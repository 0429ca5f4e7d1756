/*
 * Loads chapters on the calling thread, then posts a ReloadRunnable to the UI thread to refresh
 * them, unless the activity is finishing.
 */
package com.nornenex.bookdir;

class LoadBookmarksRunnable implements Runnable {

    final LocalBookDirView bookDirView;

    LoadBookmarksRunnable(LocalBookDirView view) {
        this.bookDirView = view;
    }

    @Override
    public void run() {
        bookDirView.loadChapters();

        bookDirView.setLoadTask(new ReloadRunnable(this));

        if (!bookDirView.getActivity().isFinishing()) {
            bookDirView.getActivity().runOnUiThread(bookDirView.getLoadTask());
        }
    }
}
