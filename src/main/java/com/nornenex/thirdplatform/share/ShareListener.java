/*
 * Receives Umeng share results for a PlatformShare. On success it shows a toast and, when a user
 * is logged in and PlatformShare.notifyEnabled is true, reports the share to the server through
 * WebWrapper.setShareSuccess. The server reply then goes to ShareSuccessCallback. Errors and
 * cancels only show toasts.
 */
package com.nornenex.thirdplatform.share;

import android.text.TextUtils;

import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.nornenex.account.UserSession;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;

class ShareListener implements UMShareListener {
    final PlatformShare platformShare;

    ShareListener(PlatformShare platformShare) {
        this.platformShare = platformShare;
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {

    }

    @Override
    public void onResult(SHARE_MEDIA platform) {
        ToastUtil.show("分享成功");
        String userId = UserSession.getUserId(PlatformShare.getActivity(platformShare));
        // A user id of "0" or disabled notification ends here after logging, so no server request
        // is made.
        if ("0".equals(userId) || !PlatformShare.notifyEnabled) {
            Logger.log(PlatformShare.LOG_CONFIG, "UMShareListener:onResult:不要通知或者当前未登录");
            return;
        }

        // Sends the user id, the static PlatformShare.shareUrl and the platform's string form. The
        // callback keeps this listener so that it can reach the owning PlatformShare.
        WebWrapper.setShareSuccess(new WebWrapper.ShareSuccessReq(userId, PlatformShare.shareUrl, "" + platform),
                new ShareSuccessCallback(this));
    }

    @Override
    public void onError(SHARE_MEDIA platform, Throwable t) {
        try {
            // A null message makes toString throw, and the catch below swallows it, so no toast
            // appears.
            String message = t.getMessage().toString();
            if (!TextUtils.isEmpty(message) && message.contains("2008")) {
                ToastUtil.show("请安装客户端后重试");
            }
        }
        catch (Throwable e) {
        }

    }

    @Override
    public void onCancel(SHARE_MEDIA platform) {
        if (PlatformShare.getActivity(platformShare) != null) {
            ToastUtil.show("分享取消");
        }
    }
}
