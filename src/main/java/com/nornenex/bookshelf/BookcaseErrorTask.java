/*
 * Runs the bookcase failure path on the presenter's handler: shows a toast, hides loading only
 * when the held list is null or empty, then reports the error.
 */
package com.nornenex.bookshelf;

import com.nornenex.account.ToastUtil;

class BookcaseErrorTask implements Runnable {

    final BookcaseListCallback callback;

    BookcaseErrorTask(BookcaseListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        ToastUtil.show("加载失败，收藏书籍未同步成功");
        if(FavShelfPresenter.getBookList(callback.presenter) == null
                || FavShelfPresenter.getBookList(callback.presenter).size() == 0){
            FavShelfPresenter.getCallback(callback.presenter).onHideLoading();
        }
        FavShelfPresenter.getCallback(callback.presenter).onLoadError();
    }
}
