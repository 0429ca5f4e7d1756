/*
 * Drives the app against the test server through a fresh ReaderSteps per test: each test opens the
 * shelf, reaches the book's directory from the shelf menu or the reader's menu, and checks what
 * that directory shows and does. Covered are the chapter list and its sort, VIP chapters for a
 * guest, for a signed-in reader and after a purchase, clearing a chapter's or the whole book's
 * cache, and the bookmarks tab. The only shared state is the steps field, whose host holds the
 * running activities and the toasts. Every test ends with all activities closed.
 */
package com.nornenex.bookdir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.bookread.updown.ReaderSteps;
import com.nornenex.account.UserSession;
import com.nornenex.login.LoginAccountActivity;
import com.nornenex.login.LoginSteps;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The directory of a book of the site, and its bookmarks tab. */
@RunWith(ServerRunner.class)
public class BookDirectoryTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with its own
     * ReaderSteps and host.
     */
    private final ReaderSteps steps = new ReaderSteps();

    /**
     * Closes every activity the test left open, so no reader or directory carries over to the next
     * test.
     */
    @After
    public void closeApp() {
        steps.host.closeAll();
    }

    @Test
    public void theDirectoryListsTheServersChaptersSortsAndOpensOne() throws Exception {
        steps.openShelf();
        Activity directory = steps.shelfMenu("青云剑歌", "目录");
        assertTrue(directory instanceof XXSYBookDirActivity);
        // rows reads the chapter titles top to bottom, so this also checks the server's order,
        // first chapter first.
        assertEquals(Arrays.asList("第1卷 第一章 断剑", "第1卷 第二章 下山", "第1卷 第三章 问剑", "第1卷 第四章 归山"), rows(directory));
        // Only two VIP labels are collected across the four rows.
        assertEquals(Arrays.asList("VIP", "VIP"), ReaderSteps.texts(list(directory), R.id.bookdirectory_item_vip));

        // the sort button turns the list round, and back
        directory.findViewById(R.id.booksort_des).performClick();
        // The sorted list is only checked after 200 of idle time, which lets it redraw.
        steps.idle(200);
        assertEquals(Arrays.asList("第1卷 第四章 归山", "第1卷 第三章 问剑", "第1卷 第二章 下山", "第1卷 第一章 断剑"), rows(directory));
        directory.findViewById(R.id.booksort_asc).performClick();
        steps.idle(200);
        // After ascending is restored, only the first row is checked, which is enough to tell the
        // two orders apart.
        assertEquals("第1卷 第一章 断剑", rows(directory).get(0));

        // a free chapter opens in the reader, fetched from the site
        Activity reader = steps.tapRow(directory, "第1卷 第二章 下山");
        assertTrue(reader instanceof ReadActivity);
        // The chapter id is the book id 1001 followed by the chapter's number, the form the
        // subscribe URL and cache paths below also use.
        assertEquals("1001002", ReaderSteps.model(reader).getReadParams().getChapterId());
        assertEquals("第二章 下山", ReaderSteps.model(reader).getReadParams().getChapterName());

        // back in the directory the chapter shows as stored, and as the one being read
        reader.finish();
        steps.host.settle();
        // Only the chapter just read is stored, so exactly one download label appears.
        assertEquals(Arrays.asList("已下载"), ReaderSteps.texts(list(directory), R.id.bookdirectory_item_download));
        TextView read = (TextView) AppHost.findByText(directory.getWindow().getDecorView(), "第1卷 第二章 下山");
        // The row of the chapter last read is told apart by the brown text colour.
        assertEquals(directory.getResources().getColor(R.color.brown), read.getCurrentTextColor());
    }

    @Test
    public void aVipChapterAsksAGuestToSignInAndAReaderToBuyIt() throws Exception {
        steps.openShelf();
        Activity directory = steps.shelfMenu("青云剑歌", "目录");
        // A guest tapping a VIP chapter gets the sign-in page instead of the reader.
        Activity login = steps.tapRow(directory, "第1卷 第三章 问剑");
        assertTrue(String.valueOf(login), login instanceof LoginAccountActivity);
        login.finish();
        steps.host.settle();

        // signed in, the chapter is not bought: the subscribe page of the chapter opens
        LoginSteps.signIn(steps.host, "reader01", "read123456");
        // Throughout these tests, taps on directory rows are spaced more than a second apart.
        Thread.sleep(1100);
        steps.tapRow(directory, "第1卷 第三章 问剑");
        Dialog subscribe = ShadowDialog.getLatestDialog();
        assertTrue(subscribe.isShowing());
        WebView page = AppHost.findView(subscribe.getWindow().getDecorView(), WebView.class);
        // The subscribe dialog loads the site's chapter subscribe page for book 1001 and chapter
        // 1001003, with a stat_page value naming where it came from.
        assertEquals(UrlConstants.BASE_URL + "/Chapter/DingYue?bookid=1001&chapterid=1001003&stat_page=6_subscribe_p502",
                shadowOf(page).getLastLoadedUrl());
        subscribe.cancel();
        steps.host.settle();

        // once bought, it opens
        ServerRunner.server().markPurchased(UserSession.getUserId(), "1001003");
        Thread.sleep(1100);
        Activity reader = steps.tapRow(directory, "第1卷 第三章 问剑");
        assertTrue(String.valueOf(reader), reader instanceof ReadActivity);
        assertEquals("1001003", ReaderSteps.model(reader).getReadParams().getChapterId());
    }

    @Test
    public void theCacheOfAChapterOrOfTheWholeBookIsCleared() throws Exception {
        steps.openShelf();
        Activity directory = steps.shelfMenu("青云剑歌", "目录");
        // Opening and closing each of the first two chapters stores them, giving two download
        // labels.
        for (String chapter : new String[]{"第1卷 第一章 断剑", "第1卷 第二章 下山"}) {
            Thread.sleep(1100);
            steps.tapRow(directory, chapter).finish();
            steps.host.settle();
        }
        assertEquals(Arrays.asList("已下载", "已下载"), ReaderSteps.texts(list(directory), R.id.bookdirectory_item_download));

        // a chapter not stored has nothing to clear: no menu
        Dialog last = ShadowDialog.getLatestDialog();
        // Row 2 is the third chapter, never opened; a long press on it must leave the latest
        // dialog unchanged.
        steps.longPress(list(directory), 2);
        assertTrue(ShadowDialog.getLatestDialog() == last);
        steps.longPress(list(directory), 0);
        steps.pick("删除缓存");
        // The cache path is the cache directory, then the book id, then the chapter id; deleting
        // row 0 removes only that chapter's file.
        assertFalse(new File(UrlConstants.BOOK_CACHE_DIR + "1001/1001001").exists());
        assertEquals(Arrays.asList("已下载"), ReaderSteps.texts(list(directory), R.id.bookdirectory_item_download));

        steps.longPress(list(directory), 1);
        // Clearing the whole book asks for confirmation first, then removes the book's directory,
        // so no row keeps a download label.
        steps.pick("清空缓存");
        Dialog confirm = ShadowDialog.getLatestDialog();
        AppHost.findByText(confirm.getWindow().getDecorView(), "确定").performClick();
        steps.host.settle();
        assertFalse(new File(UrlConstants.BOOK_CACHE_DIR + "1001").exists());
        assertEquals(Arrays.asList(), ReaderSteps.texts(list(directory), R.id.bookdirectory_item_download));
    }

    @Test
    public void theBookmarksTabListsTheBooksMarksDeletesAndOpensThem() throws Exception {
        steps.openShelf();
        Activity reader = steps.openBook("青云剑歌");
        // marks made with the reader's menu, in the first chapter and then in the second
        View page = AppHost.findView(reader.getWindow().getDecorView(), com.nornenex.bookread.view.ReadView.class);
        // Bookmark in the first chapter, move to the next chapter, bookmark again: two marks, each
        // confirmed by its own toast.
        menu(reader, page, R.id.read_menu_top_bookmark_img);
        menu(reader, page, R.id.read_menu_bottom_next_chap);
        menu(reader, page, R.id.read_menu_top_bookmark_img);
        assertEquals(2, java.util.Collections.frequency(steps.host.toasts(), "书签保存成功"));
        menu(reader, page, R.id.read_menu_bottom_directory);
        Activity directory = steps.host.front();
        assertTrue(String.valueOf(directory), directory instanceof XXSYBookDirActivity);

        // the bookmarks tab: the latest first, with its percentage and the line it was made at
        steps.tab(directory, "书签");
        ListView marks = directory.findViewById(R.id.bookmark_listview);
        // The bookmark made last, in the second chapter, is listed first.
        assertEquals(Arrays.asList("第二章 下山", "第一章 断剑"), ReaderSteps.texts(marks, R.id.name));
        // The percentage is digits followed by a percent sign, for example 12%.
        assertTrue(ReaderSteps.texts(marks, R.id.percentage).get(0).matches("\\d+%"));
        assertFalse(ReaderSteps.texts(marks, R.id.content).get(0).isEmpty());

        // Deleting row 0 removes the newer mark, leaving only the first chapter's.
        steps.longPress(marks, 0);
        steps.pick("删除书签");
        assertEquals(Arrays.asList("第一章 断剑"), ReaderSteps.texts(marks, R.id.name));

        // a mark opens the reader at its chapter
        Activity again = steps.tapRow(directory, "第一章 断剑");
        assertTrue(again instanceof ReadActivity);
        assertEquals("1001001", ReaderSteps.model(again).getReadParams().getChapterId());
    }

    /** Opens the reader's menu with a tap on the page and taps the button of it. */
    private void menu(Activity reader, View page, int button) {
        // Up to three taps at the page's centre, stopping once the button shows.
        for (int i = 0; i < 3 && !reader.findViewById(button).isShown(); i++) {
            steps.tap(page, 0.5f, 0.5f, 300);
        }
        // The click and the settle after it run even if the button never showed.
        reader.findViewById(button).performClick();
        steps.host.settle();
    }

    /**
     * The directory tab's chapter list, shared by rows and the download and VIP label checks.
     */
    static ListView list(Activity directory) {
        return directory.findViewById(R.id.dir_listview);
    }

    /**
     * The chapter title of each row, read from the list in display order.
     */
    static List<String> rows(Activity directory) {
        return ReaderSteps.texts(list(directory), R.id.bookdirectory_item_content);
    }
}
