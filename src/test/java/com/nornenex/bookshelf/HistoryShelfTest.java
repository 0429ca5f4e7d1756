package com.nornenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ListView;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookdir.XXSYBookDirActivity;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.start.ServerRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

/** The history shelf, the first page of the shelf tab. */
@RunWith(ServerRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class HistoryShelfTest {

    private final ShelfSteps steps = new ShelfSteps();

    @After
    public void closeApp() {
        steps.host.closeAll();
    }

    @Test
    public void bookReadLastComesFirstAndOpensAtItsSavedPlace() {
        steps.openShelf();
        // a new user's history starts with the server's recommended books
        assertEquals(new HashSet<>(Arrays.asList("青云剑歌", "长安月下", "星海归途")), new HashSet<>(steps.names()));

        // the reader left 星海归途 in its second chapter
        Entity.BookMarkInfo mark = new Entity.BookMarkInfo();
        mark.bookId = "1003";
        mark.chapterId = "1003002";
        mark.chapterName = "第二章 信号";
        mark.reaProgress = "35";
        mark.chapterContentLength = "900";
        mark.flag = "2";
        mark.type = "1";
        AppManager.getInstance().commitBookMark(mark);

        steps.tap(steps.list(), steps.row("星海归途"));
        Activity reader = steps.host.front();
        assertTrue(String.valueOf(reader), reader instanceof ReadActivity);
        ReadParams params = (ReadParams) reader.getIntent().getSerializableExtra("params");
        assertEquals("1003", params.getBookId());
        assertEquals("1003002", params.getChapterId());
        assertEquals("35", params.getScrollOffset());
        back(reader);

        assertEquals("星海归途", steps.names().get(0));
        assertTrue(ShelfSteps.texts(steps.list(), R.id.book_record).get(0).startsWith("阅读至：第二章"));

        // a book with no reading place opens at its first chapter
        steps.tap(steps.list(), steps.row("长安月下"));
        params = (ReadParams) steps.host.front().getIntent().getSerializableExtra("params");
        assertEquals("1002", params.getBookId());
        assertEquals("1002001", params.getChapterId());
        assertEquals("0", params.getScrollOffset());
    }

    @Test
    public void longPressMenuOpensTheBooksScreensAndRemovesItFromHistory() {
        steps.openShelf();
        steps.longPress(steps.list(), steps.row("长安月下"));
        Dialog menu = ShelfSteps.dialog();
        assertEquals(Arrays.asList("长安月下"), ShelfSteps.texts(menu.getWindow().getDecorView(), R.id.click_book_name));
        ListView items = menu.findViewById(R.id.click_book_list);
        assertEquals(Arrays.asList("下载", "书籍详情", "目录", "清除缓存", "从历史中删除"),
                ShelfSteps.texts(items, R.id.dialog_listview_adapter_tv_setting));

        steps.tap(items, 2);
        Activity dir = steps.host.front();
        assertTrue(String.valueOf(dir), dir instanceof XXSYBookDirActivity);
        assertEquals("1002", dir.getIntent().getStringExtra("bookid"));
        // the book has no reading place on the phone: no chapter is marked as the current one
        assertEquals("0", dir.getIntent().getStringExtra("currentchapterid"));
        back(dir);

        steps.longPress(steps.list(), steps.row("长安月下"));
        steps.tap((ListView) ShelfSteps.dialog().findViewById(R.id.click_book_list), 1);
        Activity detail = steps.host.front();
        assertTrue(String.valueOf(detail), detail instanceof XXSYBookDetailActivity);
        assertTrue(detail.getIntent().getStringExtra("web_activity_url").contains("1002"));
        back(detail);

        // clearing a cache the book does not have says so
        steps.longPress(steps.list(), steps.row("长安月下"));
        steps.tap((ListView) ShelfSteps.dialog().findViewById(R.id.click_book_list), 3);
        steps.click(ShelfSteps.dialog().findViewById(R.id.bottom_alert_dialog_confirm));
        assertTrue(steps.host.toasts().toString(),
                steps.host.toasts().contains(steps.main.getString(R.string.delete_book_cache_null)));

        steps.longPress(steps.list(), steps.row("长安月下"));
        steps.tap((ListView) ShelfSteps.dialog().findViewById(R.id.click_book_list), 4);
        assertFalse(steps.names().contains("长安月下"));
        assertEquals(2, steps.names().size());
        assertEquals(2, AppManager.getInstance().getHistoryBooks().size());
        assertFalse(AppManager.getInstance().isHistory("1002"));
    }

    private void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Activity front = steps.host.settle();
        assertTrue(String.valueOf(front), front instanceof XXSYMainActivity);
    }
}
