/*
 * Checks the sort orders of the shelf and scan-list comparators by sorting small hand-built lists
 * and comparing the order of titles or dates that results. For favourites, book() fills only a
 * title and two timestamps, written with and without seconds. A book with empty times is expected
 * after all the others. For scan items, item() fills a first letter, a date and a file length, and
 * the same list is sorted three times, by letter, by date and by size. The helpers titles() and
 * dates() turn a sorted list into plain values so that assertEquals can compare the whole order at
 * once.
 */
package com.nornenex.bookshelf;

import static org.junit.Assert.assertEquals;

import com.nornenex.app.webservice.Entity;
import com.nornenex.bookshelf.local.NameComparator;
import com.nornenex.bookshelf.local.ScanItemDateComparator;
import com.nornenex.bookshelf.local.ScanItemSizeComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The orders the shelves and the scan list rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShelfOrderTest {

    @Test
    public void favouritesSortNewestFirstOnTheTwentyFourHourClock() {
        // Each book ranks differently by its two times. By insert time the order is 晚 21:15, 午
        // 12:30:00, 早 09:00, then the empty time. By update time 晚 is oldest at April 30 23:59, so
        // the second sort has to move it.
        List<Entity.Book> books = Arrays.asList(book("早", "2024-05-01 09:00", "2024-05-01 09:00:00"),
                book("午", "2024-05-01 12:30:00", "2024-05-01 12:30"), book("晚", "2024-05-01 21:15", "2024-04-30 23:59"),
                book("无", "", ""));
        List<Entity.Book> sorted = new ArrayList<>(books);
        // a time that does not parse goes last
        Collections.sort(sorted, new BookInsertTimeComparator());
        assertEquals(Arrays.asList("晚", "午", "早", "无"), titles(sorted));
        // The list arrives already in insert order, so this assertion only passes if the update
        // comparator really reorders it to 午 12:30, 早 09:00:00, 晚.
        Collections.sort(sorted, new BookUpdateComparator());
        assertEquals(Arrays.asList("午", "早", "晚", "无"), titles(sorted));
    }

    @Test
    public void scanListSortsByLetterWithOthersFirstThenByDateAndSizeLargestFirst() {
        // The lengths run opposite to the dates: date 1 has length 30, date 2 has 20, date 3 has
        // 10 and date 4 has 5. That lets dates() serve as labels for the size order too.
        List<Entity.ScanItem> items = Arrays.asList(item("B", 3, 10), item("#", 1, 30), item("A", 2, 20), item("#", 4, 5));
        List<Entity.ScanItem> sorted = new ArrayList<>(items);
        Collections.sort(sorted, new NameComparator());
        List<String> letters = new ArrayList<>();
        for (Entity.ScanItem item : sorted) {
            letters.add(item.firstLetter);
        }
        // Only the letters are compared here, because the two "#" items tie and their relative
        // order is not checked.
        assertEquals(Arrays.asList("#", "#", "A", "B"), letters);
        Collections.sort(sorted, new ScanItemDateComparator());
        // Newest first: the largest date value comes first.
        assertEquals(Arrays.asList(4L, 3L, 2L, 1L), dates(sorted));
        Collections.sort(sorted, new ScanItemSizeComparator());
        // Largest first: length 30 carries date 1, and length 5 carries date 4.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), dates(sorted));
    }

    private static Entity.Book book(String title, String insertTime, String updateTime) {
        Entity.Book book = new Entity.Book();
        book.Title = title;
        book.InsertTime = insertTime;
        book.UpdateTime = updateTime;
        return book;
    }

    private static Entity.ScanItem item(String letter, long date, long length) {
        Entity.ScanItem item = new Entity.ScanItem();
        item.firstLetter = letter;
        item.date = date;
        item.fileLength = length;
        return item;
    }

    private static List<String> titles(List<Entity.Book> books) {
        List<String> out = new ArrayList<>();
        for (Entity.Book book : books) {
            out.add(book.Title);
        }
        return out;
    }

    private static List<Long> dates(List<Entity.ScanItem> items) {
        List<Long> out = new ArrayList<>();
        for (Entity.ScanItem item : items) {
            out.add(item.date);
        }
        return out;
    }
}
