/*
 * A Runnable that, when run, goes from the purchase callback through its presenter to the read
 * controller and tells the controller's listener that the current chapter item changed.
 */
package com.nornenex.bookread.page;

import com.nornenex.bookread.page.ChapterLoadMode;

class PurchaseUiTask implements Runnable {
    final PurchaseCallback outer;

    PurchaseUiTask(PurchaseCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        this.outer.purchaseTask.presenter.readController.getListener().onItemChanged(ChapterLoadMode.CURRENT, false);
    }
}
