/*
 * Runs on the share view's queue after a failed lookup and shares the dialog's current content,
 * image and URL for the tapped position.
 */
package com.nornenex.thirdplatform.share;

class ShareLoadFailureTask implements Runnable {
    final ShareLoadCallback callback;

    ShareLoadFailureTask(ShareLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.share(callback.position,
            ShareDialog.getShareContent(callback.listener.dialog),
            ShareDialog.getShareImage(callback.listener.dialog),
            ShareDialog.getShareUrl(callback.listener.dialog));
    }
}
