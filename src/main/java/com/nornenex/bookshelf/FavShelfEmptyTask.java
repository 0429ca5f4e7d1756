/*
 * Reports the presenter's current book list through onBooksLoaded; it is posted when the
 * update-time reply succeeds but carries no data.
 */
package com.nornenex.bookshelf;

class FavShelfEmptyTask implements Runnable {

    final HistoryUpdateTimeCallback callback;

    FavShelfEmptyTask(HistoryUpdateTimeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        FavShelfPresenter.getCallback(callback.presenter).onBooksLoaded(FavShelfPresenter.getBookList(callback.presenter));
    }
}
