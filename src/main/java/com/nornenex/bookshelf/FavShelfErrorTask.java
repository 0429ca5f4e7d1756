/*
 * Reports the presenter's current book list through onBooksLoaded; it is posted when the
 * update-time reply fails or has a nonzero Code.
 */
package com.nornenex.bookshelf;

class FavShelfErrorTask implements Runnable {

    final HistoryUpdateTimeCallback callback;

    FavShelfErrorTask(HistoryUpdateTimeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        FavShelfPresenter.getCallback(callback.presenter).onBooksLoaded(FavShelfPresenter.getBookList(callback.presenter));
    }
}
