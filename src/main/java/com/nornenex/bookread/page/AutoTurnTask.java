package com.nornenex.bookread.page;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Expects to be scheduled at a one-second period. elapsedMillis advances 1000 per run, so the
 * check fires on the sixth run, at 5000.
 */
class AutoTurnTask extends TimerTask {
    int elapsedMillis = 0;
    final BookReadPresenter presenter;
    final Timer timer;

    AutoTurnTask(BookReadPresenter presenter) {
        this.presenter = presenter;
        this.timer = presenter.updateTimer;
    }

    @Override
    public void run() {
        //计满5000毫秒后停止计时器，并在主线程执行一次
        if (elapsedMillis >= 5000) {
            // The timer is cancelled before dispatching, so the check runs only once. context
            // must be an Activity or the cast throws.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            if (presenter.context == null || ((Activity) presenter.context).isFinishing()) {
                return;
            }
            ((Activity) presenter.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    presenter.checkChapterUpdateOnce();
                }
            });
        }
        elapsedMillis += 1000;
    }
}
