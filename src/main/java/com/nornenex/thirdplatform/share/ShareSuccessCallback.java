/*
 * Handles the server reply to a reported share. A reply that succeeded with Data true sends a
 * "com.nornenex.share" broadcast from the PlatformShare's activity. Any failed reply posts a retry
 * toast through that PlatformShare's content view.
 */
package com.nornenex.thirdplatform.share;

import android.content.Intent;

import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.account.ToastUtil;

class ShareSuccessCallback extends WebWrapper.ShareSuccessCb {
    private final ShareListener shareListener;

    ShareSuccessCallback(ShareListener shareListener) {
        this.shareListener = shareListener;
    }

    @Override
    public void onShareSuccess(int code, WebWrapper.ShareSuccessRsp rsp) {
        // Both the transport code and the body's Code must be 0. If they are, a Data value of
        // false does nothing at all.
        if (code == 0 && rsp != null && rsp.Code == 0) {
            if (rsp.Data) {
                PlatformShare.getActivity(shareListener.platformShare).sendBroadcast(
                        new Intent("com.nornenex.share"));
            }
        }
        else {
            // View.post runs the toast on the view's UI thread, whatever thread delivered this
            // reply.
            PlatformShare.getContentView(shareListener.platformShare).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show("分享同步数据失败，请重新分享！");
                }
            });
        }
    }
}
