/*
 * Handles the history update-time reply for a favourites presenter. A non-empty success stores the
 * data and calls loadFavData. An empty or failed reply posts a task that reports the presenter's
 * unchanged book list, so the view still gets onBooksLoaded.
 */
package com.nornenex.bookshelf;

import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.WebWrapper;

class HistoryUpdateTimeCallback extends WebWrapper.GetHistoryUpdateTimeCb {

    final FavShelfPresenter presenter;

    HistoryUpdateTimeCallback(FavShelfPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onGetHistoryUpdateTime(int result, WebWrapper.GetHistoryUpdateTimeRsp rsp) {

        if (result == 0 && rsp != null && rsp.Code == 0) {
            if (rsp.Data != null && rsp.Data.size() > 0) {
                AppManager.getInstance().setBookcaseList(rsp.Data);
                presenter.loadFavData();
            } else {
                presenter.handler.post(new FavShelfEmptyTask(this));
            }
        } else {
            presenter.handler.post(new FavShelfErrorTask(this));
        }
    }
}
