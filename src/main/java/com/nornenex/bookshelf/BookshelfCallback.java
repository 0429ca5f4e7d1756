package com.nornenex.bookshelf;

/**
 * View hooks that a bookshelf presenter drives for loading, errors and the empty state.
 */
public interface BookshelfCallback {

    void showLoading();

    void showError(int code);

    void setRefreshing(boolean refresh);

    void showEmpty();

}
