/*
 * Shows the server's failure message as a toast, then reopens the folder chooser on the callback's
 * fragment.
 */
package com.nornenex.bookshelf;

import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.account.ToastUtil;

class BookcaseSetFailTask implements Runnable {
    final BookcaseSetCallback outer;
    final WebWrapper.SetBookcaseRsp rsp;


    BookcaseSetFailTask(BookcaseSetCallback param10, WebWrapper.SetBookcaseRsp param2SetBookcaseRsp) {
        outer = param10;
        rsp = param2SetBookcaseRsp;
    }

    @Override
    public void run() {
        ToastUtil.showToast(rsp.Message.toString());
        XXSYBookShelfFragment.invokeShowFolderChooser(outer.fragment);
    }
}
