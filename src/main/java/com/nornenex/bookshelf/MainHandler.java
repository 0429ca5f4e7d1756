/*
 * Handler on a given looper that passes each message to its presenter's handleMessage after the
 * base Handler processing.
 */
package com.nornenex.bookshelf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MainHandler extends Handler {

    final BasePresenter presenter;

    MainHandler(BasePresenter presenter, Looper looper) {
        super(looper);
        this.presenter = presenter;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        presenter.handleMessage(msg);
    }
}
