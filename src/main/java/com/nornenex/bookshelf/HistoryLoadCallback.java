/*
 * Handles the history update-time reply for a bookshelf loader. On success it stores the data in
 * AppManager, replaces the loader's list with the refreshed bookcase and posts BookLoadTask. Any
 * failure is dropped with no callback.
 */
package com.nornenex.bookshelf;

import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.WebWrapper;

class HistoryLoadCallback extends WebWrapper.GetHistoryUpdateTimeCb {

    final BookshelfLoader loader;

    HistoryLoadCallback(BookshelfLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onGetHistoryUpdateTime(int result, WebWrapper.GetHistoryUpdateTimeRsp rsp) {
        if (result == 0 && rsp != null) {
            if (rsp.Code == 0 && rsp.Data != null) {
                AppManager.getInstance().setBookcaseList(rsp.Data);
                BookshelfLoader.getBookList(loader).clear();
                BookshelfLoader.setBookList(loader, AppManager.getInstance().getBookcase());
                loader.handler.post(new BookLoadTask(this));
            }
        }
    }
}
