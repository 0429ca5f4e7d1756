package com.nornenex.bookread.page;

import com.nornenex.bookread.page.ChapterLoadMode;

class PurchaseCallback$10$1$1 implements Runnable {
    final PurchaseCallback$10$1 outer;

    PurchaseCallback$10$1$1(PurchaseCallback$10$1 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Tells the model's listener that the current chapter item changed, passing false.
        this.outer.host.model.getListener().onItemChanged(ChapterLoadMode.CURRENT, false);
    }
}
