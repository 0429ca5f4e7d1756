/*
 * Orders books by Title, lowercased and compared by a Collator for the China locale, so that
 * locale's collation rules decide the order rather than char codes; a null Title throws.
 */
package com.nornenex.bookshelf;

import com.nornenex.app.webservice.Entity;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class BookFavoriteComparator implements Comparator
{
	@Override
	public int compare(Object object1, Object object2)
	{
		Entity.Book b1 = (Entity.Book) object1;
        Entity.Book b2 = (Entity.Book) object2;
        return compareTitle(b1, b2);
	}
	
	public int compareTitle(Entity.Book b1, Entity.Book b2)
	{
		Collator comp = Collator.getInstance(Locale.CHINA);
        return comp.compare(b1.Title.toLowerCase(), b2.Title.toLowerCase());
	}
}
