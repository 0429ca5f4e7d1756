/*
 * Runnable that ChapterTimerTask posts to the UI thread; running it hands the task's controller to
 * ReadChapterController.triggerChapterCheck.
 */
package com.nornenex.bookread.view.updown;

class ChapterCheckRunnable implements Runnable {
    final ChapterTimerTask task;
    ChapterCheckRunnable(ChapterTimerTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        ReadChapterController.triggerChapterCheck(task.controller);
    }
}
