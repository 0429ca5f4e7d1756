package com.nornenex.bookshelf;

import com.nornenex.app.webservice.Entity;

/**
 * Told by the main screen when the open-book animation ends: the shelf position and the book to
 * open.
 */
public interface BookActionListener
{	
	void onBookAction(int position, Entity.Book book);
}
