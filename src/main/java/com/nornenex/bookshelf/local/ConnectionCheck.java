/*
 * Single query through which callers learn whether a connection has been closed.
 */
package com.nornenex.bookshelf.local;

public interface ConnectionCheck {
	
	boolean isClosed();

}
