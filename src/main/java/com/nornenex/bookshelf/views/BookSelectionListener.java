/*
 * Single callback that receives the list of books picked in a selection.
 */
package com.nornenex.bookshelf.views;

import com.nornenex.app.webservice.Entity;

import java.util.ArrayList;

public interface BookSelectionListener {
    public void onBooksSelected(ArrayList<Entity.Book> books);
}
