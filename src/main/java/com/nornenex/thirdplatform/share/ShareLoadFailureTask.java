package com.nornenex.thirdplatform.share;

import com.nornenex.thirdplatform.share.ShareDialog.ShareItemClickListener;

/**
 * Same share call as the success task. It runs after the callback has filled in fallback values
 * from the listener's book id.
 */
class ShareLoadFailureTask implements Runnable {
    final ShareLoadCallback callback;

    ShareLoadFailureTask(ShareLoadCallback callback) {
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
