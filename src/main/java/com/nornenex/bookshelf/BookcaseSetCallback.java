/*
 * Handles the reply to adding a book to the bookcase and reports the outcome to the bookshelf
 * fragment. A result of 0 with a response whose Code is 0 sends a success message carrying the
 * book. A non-zero Code posts a BookcaseSetFailTask to the fragment's view pager. Any other
 * result, or a null response, sends a fail message with no payload.
 */
package com.nornenex.bookshelf;

import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.account.Logger;

class BookcaseSetCallback extends WebWrapper.SetBookcaseCb {
    final XXSYBookShelfFragment fragment;
    final Entity.Book book;

    BookcaseSetCallback(XXSYBookShelfFragment fragment,
                             Entity.Book book) {
        super();
        this.fragment = fragment;
        this.book = book;
    }

    @Override
    public void onSetBookcase(int result, WebWrapper.SetBookcaseRsp response) {
        Logger.log(XXSYBookShelfFragment.getLogTag(), "onLogin: resut: " + result);
        if ((result == 0) && (response != null)) {
            if (response.Code == 0) {
                this.fragment.sendMessage(XXSYBookShelfFragment.MSG_FAV_ADD_SUCCESS, (Object) this.book);
            } else {
                // View.post runs the toast and folder chooser on the UI thread.
                XXSYBookShelfFragment.getViewPager(fragment).post(new BookcaseSetFailTask(this, response));
            }
        } else {
            this.fragment.sendMessage(XXSYBookShelfFragment.MSG_FAV_ADD_FAIL, (Object) null);
        }
    }
}
