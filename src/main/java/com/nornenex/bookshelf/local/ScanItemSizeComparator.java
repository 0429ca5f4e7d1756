/*
 * Sorts Entity.ScanItem objects by fileLength, largest first: lengths 5000 and 800 differ by 4200,
 * which signOf maps to -1, so the 5000 item comes first.
 */
package com.nornenex.bookshelf.local;

import com.nornenex.app.webservice.Entity;

import java.util.Comparator;

public class ScanItemSizeComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		return compareItems((Entity.ScanItem) o1, (Entity.ScanItem) o2);
	}

	public int compareItems(Entity.ScanItem item1, Entity.ScanItem item2) {
		return signOf(item1.fileLength - item2.fileLength);
	}

	// Inverted sign: larger values sort first
	private int signOf(long a) {
		return (a == 0 ? 0 : (a > 0 ? (a >= 0 ? -1 : 0) : 1));
	}

}
