/*
 * Receives the result of a chapter purchase dialog. On success it closes the dialog, tells the
 * user, rewrites the chapter's stored file with its decoded text when that file exists and passes
 * the validity check, then posts PurchaseUiTask to the UI thread; on failure it only shows a
 * toast.
 */
package com.nornenex.bookread.page;

import android.app.Activity;

import com.nornenex.online.ChapterSubscribeDialog;
import com.nornenex.account.ChapterContentCodec;
import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.StoragePaths;

class PurchaseCallback implements ChapterSubscribeDialog.PurchaseListener {
    final PurchaseTask purchaseTask;
    final ChapterSubscribeDialog dialog;
    final String sessionKey;
    PurchaseCallback(PurchaseTask task, ChapterSubscribeDialog dialog,String subscribeKey){
        this.purchaseTask = task;
        this.dialog = dialog;
        this.sessionKey = subscribeKey;
    }

    @Override
    public void onSuccess() {
        Logger.info(purchaseTask.presenter.logConfig,"onPayButtonClick-----" + "purchase success");
        if (dialog != null) {
            dialog.close();
        }
        purchaseTask.presenter.showToast("订阅成功");
        // The path is the books directory, then the book id, then the session key (the chapter
        // id), so each book keeps its chapter files in its own folder.
        String subscribeFilePath = StoragePaths.getBooksDir()+"/"+purchaseTask.presenter.readController.getBookInfo().getBookId()+"/"+sessionKey;
        if (FileUtils.exists(subscribeFilePath)) {
            String textContent = FileUtils.readText(subscribeFilePath);
            // Decoding comes before writing because the decoded text overwrites the same path it
            // was read from.
            String text = ChapterContentCodec.decode(textContent);
            boolean isValidFile = FileUtils.isValidFile(subscribeFilePath);
            if (isValidFile) {
                FileUtils.createDir(StoragePaths.getBooksDir()+"/"+purchaseTask.presenter.readController.getBookInfo().getBookId());
                FileUtils.writeText(subscribeFilePath, text);
            }
        }
        ((Activity) purchaseTask.presenter.context).runOnUiThread(new PurchaseUiTask(this));
    }

    @Override
    public void onFailure() {
        Logger.info(purchaseTask.presenter.logConfig,"onPayButtonClick-----" + "purchase failed");
        purchaseTask.presenter.showToast("订阅失败");
    }
}
