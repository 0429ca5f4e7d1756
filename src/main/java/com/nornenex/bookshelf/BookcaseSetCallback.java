package com.nornenex.bookshelf;

import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.account.Logger;

/**
 * Result handler for putting one book into the bookcase.
 */
class BookcaseSetCallback extends WebWrapper.SetBookcaseCb {
    final XXSYBookShelfFragment fragment;
    final Entity.Book book;

    BookcaseSetCallback(XXSYBookShelfFragment paramXXSYBookShelfFragment,
                             Entity.Book paramBook) {
        super();
        fragment = paramXXSYBookShelfFragment;
        book = paramBook;
    }

    @Override
    public void onSetBookcase(int paramInt, WebWrapper.SetBookcaseRsp paramSetBookcaseRsp) {
        Logger.log(XXSYBookShelfFragment.getLogTag(), "onLogin: resut: " + paramInt);
        // Success needs both a zero result and a response with Code 0. A nonzero Code shows the
        // server message instead.
        if ((paramInt == 0) && (paramSetBookcaseRsp != null)) {
            if (paramSetBookcaseRsp.Code == 0) {
                this.fragment.sendMessage(33619980, (Object) this.book);
            } else {
                XXSYBookShelfFragment.getViewPager(fragment).post(new BookcaseSetFailTask(this, paramSetBookcaseRsp));
            }
        } else {
            // Request failure or a missing response reports with no payload.
            this.fragment.sendMessage(33619981, (Object) null);
        }
    }
}
