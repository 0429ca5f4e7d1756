/*
 * Opens book files handed over as another app would, with a view intent on a file URI, and checks
 * the local book directory reached from the reader's menu. The TXT test runs heading detection,
 * sorting, opening a chapter, marking the chapter being read, and adding, opening and deleting a
 * bookmark. The UMD and EPUB test checks that chapter names come from the file's own tables. The
 * files are built by LocalBooks, and the reader and directory are driven through ReaderSteps. The
 * directory's pager pages are told apart by whether their sort button is visible.
 */
package com.nornenex.bookdir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.bookread.updown.ReaderSteps;
import com.nornenex.bookread.view.ReadView;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/** The directory of a book file on the phone (TXT, UMD, EPUB) and that file's bookmarks. */
@RunWith(ServerRunner.class)
public class LocalDirectoryTest {

    private final ReaderSteps steps = new ReaderSteps();

    @After
    public void closeApp() {
        steps.host.closeAll();
    }

    @Test
    public void aTxtFilesHeadingsAreFoundSortedOpenedAndItsBookmarksListed() throws Exception {
        // A GBK text whose intro sentence sits before the first of three headings.
        File book = LocalBooks.txt("雨巷.txt", "这是一本关于雨巷的小书，开头先说几句闲话，交代故事发生的地方和时间，免得读者糊涂。",
                new String[]{"第一章 撑伞", "第二章 丁香", "第三章 篱墙"}, Charset.forName("GBK"));
        Activity reader = open(book);
        Activity directory = menu(reader, R.id.read_menu_bottom_directory);
        assertTrue(String.valueOf(directory), directory instanceof XXSYLocalBookDirActivity);
        // the words before the first heading make a chapter of their own
        assertEquals(Arrays.asList("开始", "第一章 撑伞", "第二章 丁香", "第三章 篱墙"), chapters(directory));

        // The sort button is looked up inside the directory page, since each page of the pager has
        // one.
        directoryPage(directory).findViewById(R.id.booksort_bt_pop).performClick();
        steps.idle(200);
        assertEquals(Arrays.asList("第三章 篱墙", "第二章 丁香", "第一章 撑伞", "开始"), chapters(directory));
        // a heading of the turned list opens the reader at that chapter
        reader = steps.tapRow(directory, "第二章 丁香");
        assertTrue(reader instanceof ReadActivity);
        assertEquals("第二章 丁香", ReaderSteps.model(reader).getReadParams().getChapterName());

        // a bookmark there; the directory then marks the chapter being read and lists the bookmark
        menu(reader, R.id.read_menu_top_bookmark_img);
        assertTrue(steps.host.toasts().contains("书签保存成功"));
        directory = menu(reader, R.id.read_menu_bottom_directory);
        TextView reading = (TextView) AppHost.findByText(directory.getWindow().getDecorView(), "第二章 丁香");
        // The chapter being read is drawn in a text colour of its own.
        assertEquals(0xff129494, reading.getCurrentTextColor());
        steps.tab(directory, "书签");
        ListView marks = bookmarks(directory);
        assertEquals(Arrays.asList("第二章 丁香"), ReaderSteps.texts(marks, R.id.name));
        // The mark was made at the start of the chapter, so its saved line begins with the
        // heading.
        assertTrue(ReaderSteps.texts(marks, R.id.content).get(0).startsWith("第二章 丁香"));

        // The bookmark row is found by its saved line, the text the row shows.
        reader = steps.tapRow(directory, ReaderSteps.texts(marks, R.id.content).get(0));
        assertTrue(reader instanceof ReadActivity);
        assertEquals("第二章 丁香", ReaderSteps.model(reader).getReadParams().getChapterName());

        // deleting the file's only bookmark leaves the tab empty
        directory = menu(reader, R.id.read_menu_bottom_directory);
        steps.tab(directory, "书签");
        steps.longPress(bookmarks(directory), 0);
        steps.pick("删除书签");
        // With the only mark gone the list hides and the empty hint on the bookmark page shows
        // instead.
        assertFalse(bookmarks(directory).isShown());
        assertTrue(bookmarkPage(directory).findViewById(R.id.no_bookmark_hint).isShown());
    }

    @Test
    public void umdContentsComeFromItsTablesAndEpubContentsFromItsNcx() throws Exception {
        File umd = LocalBooks.umd("夜航.umd", "夜航", new String[]{"第一回 启航", "第二回 风暴", "第三回 靠岸"},
                new String[]{"船在夜里离开了港口。\u2029", "风暴在午夜来临，桅杆吱呀作响。\u2029", "天亮时，船终于靠岸。\u2029"});
        Activity reader = open(umd);
        Activity directory = menu(reader, R.id.read_menu_bottom_directory);
        assertEquals(Arrays.asList("第一回 启航", "第二回 风暴", "第三回 靠岸"), chapters(directory));
        reader = steps.tapRow(directory, "第三回 靠岸");
        assertEquals("第三回 靠岸", ReaderSteps.model(reader).getReadParams().getChapterName());
        // Everything is closed before the EPUB, so its reader starts afresh.
        steps.host.closeAll();

        File epub = LocalBooks.epub("月光.epub", "月光", new String[]{"序章", "第一章 窗台", "第二章 河风"});
        reader = open(epub);
        directory = menu(reader, R.id.read_menu_bottom_directory);
        assertEquals(Arrays.asList("序章", "第一章 窗台", "第二章 河风"), chapters(directory));
        reader = steps.tapRow(directory, "第二章 河风");
        assertEquals("第二章 河风", ReaderSteps.model(reader).getReadParams().getChapterName());
    }

    /** Opens the file as another app (a file manager) hands it over. */
    private Activity open(File book) {
        // The type is a wildcard, so the app has to tell the format from the file itself.
        return steps.host.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "*/*"));
    }

    /** Opens the reader's menu with a tap on the page and taps the button of it. */
    private Activity menu(Activity reader, int button) {
        View page = AppHost.findView(reader.getWindow().getDecorView(), ReadView.class);
        // Up to three taps at the page's centre, stopping once the button shows.
        for (int i = 0; i < 3 && !reader.findViewById(button).isShown(); i++) {
            steps.tap(page, 0.5f, 0.5f, 300);
        }
        reader.findViewById(button).performClick();
        // Returns the activity in front once the click settles: the directory for the directory
        // button, the reader for the bookmark button.
        return steps.host.settle();
    }

    /** The chapter names of the directory page. */
    private static List<String> chapters(Activity directory) {
        // Reads the chapter names from the directory page only, not the bookmark page.
        return ReaderSteps.texts(directoryPage(directory), R.id.content);
    }

    private static View directoryPage(Activity directory) {
        return pageWith(directory, true);
    }

    private static View bookmarkPage(Activity directory) {
        return pageWith(directory, false);
    }

    /** The page of the pager with (directory) or without (bookmarks) the sort button shown. */
    private static View pageWith(Activity directory, boolean sortShown) {
        ViewGroup pager = directory.findViewById(R.id.directory_viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Java evaluates the two == left to right: the visibility test gives a boolean, and
            // that boolean is compared with sortShown, so a visible sort button matches true and a
            // hidden one matches false.
            if (page.findViewById(R.id.booksort_bt_pop).getVisibility() == View.VISIBLE == sortShown) {
                return page;
            }
        }
        // Fails the test when no pager page matches.
        throw new AssertionError("no such page");
    }

    private static ListView bookmarks(Activity directory) {
        // The bookmark page's list, whose rows carry a name, a percentage and a line of content.
        return bookmarkPage(directory).findViewById(R.id.listview);
    }
}
