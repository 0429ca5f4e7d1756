/*
 * Loads the current chapter off the UI thread, then posts LoadChapterUiTask to redraw;
 * presenter.context must be an Activity or the cast throws.
 */
package com.nornenex.bookread.page;

import android.app.Activity;

/**
 * 后台加载章节内容Runnable
 */
class LoadChapterTask implements Runnable {

    final BookReadPresenter presenter;

    LoadChapterTask(BookReadPresenter bookReadPresenter) {
        this.presenter = bookReadPresenter;
    }

    @Override
    public void run() {
        presenter.readController.loadChapter(ChapterLoadMode.CURRENT, true);
        ((Activity) presenter.context).runOnUiThread(new LoadChapterUiTask(this));
    }
}
