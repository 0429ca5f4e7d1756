/*
 * Handles the book-lookup answer for a share tap: it fills the owning dialog's image, URL and
 * content, then posts the share for the tapped position to the dialog's share view. A failed
 * request still shares, with defaults built from the listener's book id. A successful answer with
 * no books only shows a toast and shares nothing.
 */
package com.nornenex.thirdplatform.share;

import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;

class ShareLoadCallback extends WebWrapper.GetBookListCb {
    /**
     * Supplies the dialog, the book id and the default text; position is the tapped cell, passed
     * back to share.
     */
    final ShareDialog.ShareItemClickListener listener;
    final int position;

    ShareLoadCallback(ShareDialog.ShareItemClickListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onGetBookList(int resut, WebWrapper.GetBookListRsp rsp) {
        Logger.d(ShareDialog.LOG_CONFIG, "loadWebContent---onGetChapteDetail: " + "resut: " + resut);
        // When no loading dialog exists or the activity is finishing, nothing happens, and the
        // loading indicator is not hidden either.
        if(ShareDialog.getLoadingDialog(listener.dialog) != null && !ShareDialog.getActivity(listener.dialog).isFinishing()) {
            ShareDialog.hideLoading(listener.dialog);
            if (resut != 0 || rsp == null || rsp.Code != 0) {
                if(ShareDialog.getActivity(listener.dialog).isFinishing()) {
                    return;
                }
                ShareDialog.setShareImage(listener.dialog,
                    NetworkUtil.getCoverUrl(listener.getBookId()));
                // The page link is PAGE_INFO_URL followed by the id and "&fromurl=android"; e.g.
                // id 42 appends "42&fromurl=android".
                ShareDialog.setShareUrl(listener.dialog, ShareDialog.PAGE_INFO_URL
                    + listener.getBookId() + "&fromurl=android");
                ShareDialog.setShareContent(listener.dialog, listener.getShareText());
                // A non-empty description replaces whatever content was set, both here and on
                // success.
                if(ShareDialog.getShareDescription(listener.dialog) != null && ShareDialog.getShareDescription(listener.dialog).length() > 0) {
                    ShareDialog.setShareContent(listener.dialog, ShareDialog.getShareDescription(listener.dialog));
                }
                // Posting puts the share on the view's UI message queue, and the task reads the
                // dialog's fields when it runs.
                ShareDialog.getShareView(listener.dialog).post(new ShareLoadFailureTask(this));
                return;
            }
        
            if(rsp.Data == null || rsp.Data.size() <= 0) {
                try {
                    // The toast goes through runOnUiThread, so it shows whichever thread delivers
                    // this callback.
                    ShareDialog.getActivity(listener.dialog).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show("分享失败");
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        
            Entity.Book book = rsp.Data.get(0);
            // Defaults come first, so a null first book still shares using the listener's id and
            // text.
            ShareDialog.setShareImage(listener.dialog,
                NetworkUtil.getCoverUrl(listener.getBookId()));
            ShareDialog.setShareUrl(listener.dialog, ShareDialog.PAGE_INFO_URL
                + listener.getBookId() + "&fromurl=android");
            ShareDialog.setShareContent(listener.dialog, listener.getShareText());

            if (book != null) {
                ShareDialog.setShareImage(listener.dialog, NetworkUtil.getCoverUrl(book.Id));
                ShareDialog.setShareUrl(listener.dialog, ShareDialog.PAGE_INFO_URL
                    + book.Id + "&fromurl=android");
                ShareDialog.setShareContent(listener.dialog, book.Title + "：" + book.Intro);
                Logger.d(ShareDialog.LOG_CONFIG, "onItemClick----shareContent:  " + ShareDialog.getShareContent(listener.dialog));
                // replaceAll takes a regex, but these tags contain no special characters; e.g.
                // "T：<p>a<br/>b</p>" becomes "T：a", a newline, then "b".
                ShareDialog.setShareContent(listener.dialog, ShareDialog.getShareContent(listener.dialog)
                    .replaceAll("<br>", "\n")
                    .replaceAll("<br/>", "\n")
                    .replaceAll("<br />", "\n"));
                ShareDialog.setShareContent(listener.dialog, ShareDialog.getShareContent(listener.dialog)
                    .replaceAll("<p>", "")
                    .replaceAll("</p>", ""));
            }
            if(ShareDialog.getShareDescription(listener.dialog) != null && ShareDialog.getShareDescription(listener.dialog).length() > 0) {
                ShareDialog.setShareContent(listener.dialog, ShareDialog.getShareDescription(listener.dialog));
            }
            ShareDialog.getShareView(listener.dialog).post(new ShareLoadSuccessTask(this));
        }
    }
}
