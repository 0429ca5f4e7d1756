/*
 * Callback interface receiving changed or removed book lists, empty-state and load-error signals,
 * and retry requests.
 */
package com.nornenex.bookshelf.views;

import com.nornenex.app.webservice.Entity;

import java.util.ArrayList;

public interface BookCallbacks {
    public void onBooksChanged(ArrayList<Entity.Book> books);
    public void onEmptyState();
    public void onRetry();
    public void onBooksRemoved(ArrayList<Entity.Book> books);
    void onLoadError();
}
