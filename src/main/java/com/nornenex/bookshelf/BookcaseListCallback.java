/*
 * Handles the bookcase list reply for a favourites presenter: a non-empty list goes back as a
 * message, an empty one clears and replaces the held list, and a failure posts BookcaseErrorTask.
 */
package com.nornenex.bookshelf;

import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.account.Logger;

import java.util.ArrayList;

class BookcaseListCallback extends WebWrapper.GetBookcaseListCb {

    final FavShelfPresenter presenter;

    BookcaseListCallback(FavShelfPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onGetBookcaseList(int result, WebWrapper.GetBookcaseListRsp rsp) {
        Logger.debug(FavShelfPresenter.getTag(), "onGetBookcaseList: result:" + result);
        // A reply counts as success only when the transport result and the body Code are both 0.
        if(result == 0 && rsp != null && rsp.Code == 0){
            if(rsp.Data != null && rsp.Data.size() > 0){
                // The book Id string is parsed with Integer.valueOf, which throws
                // NumberFormatException on a non-numeric Id.
                AppManager.getInstance().updateBookcase(rsp.Data, Integer.valueOf(FavShelfPresenter.getBook(presenter).Id));
                // message code for a non-empty bookcase
                presenter.sendMessage(67436548,rsp.Data);
            }else{
                FavShelfPresenter.getBookList(presenter).clear();
                FavShelfPresenter.setBookList(presenter, new ArrayList<>());
                // message code for an empty bookcase
                presenter.sendMessage(67436547,null);
            }
        }else{
            presenter.handler.post(new BookcaseErrorTask(this));
        }
    }
}
