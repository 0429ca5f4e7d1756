/*
 * Callbacks for loading a bookshelf: the user, the full book list, grouped books, showing and
 * hiding a loading indicator, and load failure.
 */
package com.nornenex.bookshelf.views;

import com.nornenex.app.webservice.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface BookshelfListener {
    public void onUserLoaded(Entity.User user);
    public void onBooksLoaded(ArrayList<Entity.Book> allBooks);
    /**
     * Delivers all books together with root-level books, root folders, and a map of book lists
     * keyed by string.
     */
    public void onBookGroupsLoaded(ArrayList<Entity.Book> allBooks, ArrayList<Entity.Book> rootBooks,
                                   List<Entity.BookFolder> rootFolders, HashMap<String, ArrayList<Entity.Book>> childFolders);
    public void onShowLoading();
    public void onHideLoading();
    public void onLoadError();
}
