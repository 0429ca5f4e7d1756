package com.nornenex.bookshelf;

/**
 * Lets a loader report a message and toggle its loading indicator.
 */
public interface LoadCallback {

    void showMessage(String msg);

    void setLoading(boolean loading);
}
