/*
 * Orders Entity.ScanItem objects by their firstLetter string alone; arguments of any other type
 * fail the cast with ClassCastException.
 */
package com.nornenex.bookshelf.local;

import com.nornenex.app.webservice.Entity;

import java.util.Comparator;

public class NameComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		return compareItems((Entity.ScanItem) o1, (Entity.ScanItem) o2);
	}

	public int compareItems(Entity.ScanItem item1, Entity.ScanItem item2) {
		// "#" items come first, like their section LETTERS[0]; "@" items last.
		if (item1.firstLetter.equals(item2.firstLetter)) {
			return 0;
		} else if (item1.firstLetter.equals("@") || item2.firstLetter.equals("#")) {
			return 1;
		} else if (item1.firstLetter.equals("#") || item2.firstLetter.equals("@")) {
			return -1;
		} else {
			// Plain String order, e.g. "A" against "C" gives a negative result, so A sorts first.
			int cmp = item1.firstLetter.compareTo(item2.firstLetter);
			return cmp;
		}
	}
}
