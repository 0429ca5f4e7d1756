package com.nornenex.bookshelf;

import com.nornenex.app.webservice.Entity;

/**
 * Receives the chosen menu action code together with the book it applies to.
 */
public interface BookActionListener
{	
	void onAction(int menuAction, Entity.Book book);
}
