package com.nornenex.thirdplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.nornenex.account.R;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookcity.BookCityTest;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The share panel of a book on the bookshelf: a platform goes through the Umeng stand-in, which
 * has no client to share through; "more" hands the book's text to the system chooser.
 */
@RunWith(ServerRunner.class)
public class ShareTest {

    @Test
    public void aBookOnTheShelfIsSharedThroughAPlatformOrTheSystemChooser() throws Exception {
        // reader01 keeps 长安月下 on the site's bookcase, as collecting it on the site does
        CountDownLatch kept = new CountDownLatch(1);
        WebWrapper.setBookcase(new WebWrapper.SetBookcaseReq("0", "10001", "1002", 6), new WebWrapper.SetBookcaseCb() {
            @Override
            public void onSetBookcase(int resultCode, WebWrapper.SetBookcaseRsp data) {
                kept.countDown();
            }
        });
        assertTrue(kept.await(10, TimeUnit.SECONDS));

        AppHost host = new AppHost();
        Activity main = host.start(host.launcherIntent());
        BookCityTest.closeWelfareDialog();
        main = host.tap((View) AppHost.findByText(main.findViewById(android.R.id.tabs), "书架").getParent());
        main = BookCityTest.logIn(host, host.tap(main.findViewById(R.id.not_login_btn)), "reader01", "read123456");

        // long press on the book, then 分享 in its menu
        ViewPager shelves = main.findViewById(R.id.bookshelf_viewpager);
        ListView books = ((ViewGroup) shelves.getChildAt(0)).findViewById(R.id.shelf_list_view);
        View book = books.getChildAt(0);
        assertNotNull(AppHost.findByText(book, "长安月下"));
        books.getOnItemLongClickListener().onItemLongClick(books, book, 0, 0);
        host.settle();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.click_book_list);
        assertNotNull(AppHost.findByText(menu.getChildAt(5), "分享"));
        menu.performItemClick(menu.getChildAt(5), 5, 5);
        host.settle();

        Dialog panel = ShadowDialog.getLatestDialog();
        GridView grid = panel.findViewById(R.id.share_grid);
        assertEquals(8, grid.getAdapter().getCount());
        assertNotNull(AppHost.findByText(grid, "朋友圈"));

        // WeChat moments: the stand-in SDK has no client, which the panel says
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.settle();
        assertEquals("请安装客户端后重试", BookCityTest.last(host.toasts()));

        // more: the book's text and its page go to the system chooser
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        Intent chooser = nextStarted(10000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("《长安月下》"));
        assertTrue(text, text.contains("Page/Info?bookid=1002&fromurl=android"));
    }

    /** The next activity the app asks to start, waiting for the app's threads; not started by the host. */
    static Intent nextStarted(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("nothing started");
    }
}
