/*
 * TimerTask that adds 1000 to elapsedMillis on every run and fires once the count reaches 5000.
 * Firing cancels and purges the controller's update timer, then posts a ChapterCheckRunnable to
 * the activity's UI thread unless the context is null or finishing.
 */
package com.nornenex.bookread.view.updown;

import android.app.Activity;

import java.util.TimerTask;

class ChapterTimerTask 	extends
        TimerTask {
    final ReadChapterController controller;
    /**
     * Starts at 0 and checks before adding, so the sixth run sees 5000 and fires.
     */
    int elapsedMillis = 0;

    ChapterTimerTask(ReadChapterController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        if (elapsedMillis >= 5000L) {
            if (ReadChapterController.getUpdateTimer(controller) != null) {
                ReadChapterController.getUpdateTimer(controller).cancel();
                ReadChapterController.getUpdateTimer(controller).purge();
            }
            // The context is cast to Activity, so it must be one; a null or finishing activity
            // gets no UI post.
            if (ReadChapterController.getContext(controller) == null || ((Activity)
                    ReadChapterController.getContext(controller)).isFinishing()) {
                return;
            }
            ((Activity) ReadChapterController.getContext(controller)).runOnUiThread(
                    new ChapterCheckRunnable(this));
        }
        elapsedMillis = (int) (elapsedMillis + 1000L);
    }
}
