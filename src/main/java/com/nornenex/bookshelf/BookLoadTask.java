/*
 * Runnable that passes the loader's current book list to its callback's onBooksRemoved, run on the
 * loader's handler.
 */
package com.nornenex.bookshelf;

class BookLoadTask implements Runnable {

    final HistoryLoadCallback callback;

    BookLoadTask(HistoryLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        BookshelfLoader.getCallback(callback.loader).onBooksRemoved(BookshelfLoader.getBookList(callback.loader));
    }
}
