/*
 * Posted to the UI thread after loading, it refreshes the chapter display of the loader's view.
 */
package com.nornenex.bookdir;

class ReloadRunnable implements Runnable {

    final LoadBookmarksRunnable loader;

    ReloadRunnable(LoadBookmarksRunnable loader) {
        this.loader = loader;
    }
    @Override
    public void run() {
        loader.bookDirView.refreshChapters();
    }
}
