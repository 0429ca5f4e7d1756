/*
 * Runs on the UI thread after a chapter load, refreshing the content and then the page, in that
 * order.
 */
package com.nornenex.bookread.page;

class LoadChapterUiTask implements Runnable {
    final LoadChapterTask loadChapterTask;
    LoadChapterUiTask(LoadChapterTask task){
        this.loadChapterTask = task;
    }
    @Override
    public void run() {
        loadChapterTask.presenter.readController.refreshContent();
        loadChapterTask.presenter.readController.refreshPage();
    }
}
