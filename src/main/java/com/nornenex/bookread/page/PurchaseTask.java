/*
 * Opens the subscribe dialog for the chapter in the current reading session, keyed by that
 * chapter's id. The callback is set before the dialog is shown, and any exception is printed and
 * dropped, so no dialog appears and nothing else runs.
 */
package com.nornenex.bookread.page;

import android.app.Activity;

import com.nornenex.online.ChapterSubscribeDialog;

/**
 * 后台订阅章节Runnable
 */
class PurchaseTask implements Runnable {

    final BookReadPresenter presenter;

    PurchaseTask(BookReadPresenter bookReadPresenter) {
        this.presenter = bookReadPresenter;
    }

    @Override
    public void run() {
        try {
        	String subscribeKey = presenter.readController.getReadingSession().getChapterId();
            ChapterSubscribeDialog subscribeDialog = new ChapterSubscribeDialog();
            subscribeDialog.setPurchaseListener(new PurchaseCallback(this,subscribeDialog,subscribeKey));
            subscribeDialog.showSubscribeDialog((Activity) presenter.context, presenter.readController.getBookInfo().getBookId(), subscribeKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
