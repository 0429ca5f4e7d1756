package com.nornenex.thirdplatform.share;

import com.nornenex.thirdplatform.share.ShareDialog.ShareItemClickListener;

/**
 * Posted to the share view so the share runs on the UI thread. Content, image and url are read
 * from the dialog when it runs, not when it is posted.
 */
class ShareLoadSuccessTask implements Runnable {
    final ShareLoadCallback callback;

    ShareLoadSuccessTask(ShareLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        ShareItemClickListener.performShare(callback.listener, callback.position,
            ShareDialog.getShareContent(callback.listener.dialog),
            ShareDialog.getShareImage(callback.listener.dialog),
            ShareDialog.getShareUrl(callback.listener.dialog));
    }
}
