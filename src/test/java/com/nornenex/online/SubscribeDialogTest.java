package com.nornenex.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.bookcity.BookCityTest;
import com.nornenex.bookdir.XXSYBookDirActivity;
import com.nornenex.javascript.JavascriptAction;
import com.nornenex.login.LoginAccountActivity;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;
import com.nornenex.view.autolayout.XXSYWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chapter subscribe dialog over a book's directory: a VIP chapter not bought opens the site's
 * subscribe page in the dialog; the stand-in answers unpaid, so nothing is bought.
 */
@RunWith(ServerRunner.class)
public class SubscribeDialogTest {

    @Before
    public void newProcess() throws Exception {
        BookCityTest.newProcessState();
    }

    @Test
    public void aVipChapterNotBoughtOpensTheSubscribeDialogAndStaysUnbought() throws Exception {
        AppHost host = new AppHost();
        // the directory as the bookshelf opens it
        Activity dir = host.start(new Intent(RuntimeEnvironment.getApplication(), XXSYBookDirActivity.class)
                .putExtra("bookid", "1001").putExtra("bookname", "青云剑歌")
                .putExtra("currentchapterid", "0").putExtra("type", 0));
        ListView chapters = dir.findViewById(R.id.dir_listview);

        // a guest is sent to log in first
        Activity login = tapChapter(host, chapters, "第1卷 第三章 问剑");
        assertTrue(login instanceof LoginAccountActivity);
        dir = BookCityTest.logIn(host, login, "reader01", "read123456");
        assertTrue(dir instanceof XXSYBookDirActivity);

        assertSame(dir, tapChapter(host, chapters, "第1卷 第三章 问剑"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        XXSYWebView web = (XXSYWebView) BookCityTest.find(dialog.getWindow().getDecorView(), XXSYWebView.class);
        String url = UrlConstants.BASE_URL + "/Chapter/DingYue?bookid=1001&chapterid=1001003&stat_page=6_subscribe_p502";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("6", shadowOf(web).getLastAdditionalHttpHeaders().get("xxsysite"));
        assertTrue(BookCityTest.get(url).contains("余额不足，请先充值"));

        // the page reports the purchase failed: the dialog stays, nothing is bought
        JavascriptAction page = (JavascriptAction) shadowOf(web).getJavascriptInterface(UrlConstants.JS_INTERFACE_NAME);
        page.purchaseFailed();
        host.settle();
        assertTrue(dialog.isShowing());
        assertFalse(host.toasts().contains("订阅成功"));
        // a link of the page to another chapter's subscribe page stays in the dialog
        String next = UrlConstants.BASE_URL + "/Chapter/DingYue?bookid=1001&chapterid=1001004";
        assertSame(dir, OnlineTest.follow(host, web, next));
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
        assertTrue(dialog.isShowing());

        host.tap(dialog.findViewById(R.id.online_fee_x));
        assertFalse(dialog.isShowing());
        assertSame(dir, host.front());
    }

    private static void assertSame(Object expected, Object actual) {
        org.junit.Assert.assertSame(expected, actual);
    }

    private static Activity tapChapter(AppHost host, ListView chapters, String title) {
        for (int i = 0; i < chapters.getChildCount(); i++) {
            if (AppHost.findByText(chapters.getChildAt(i), title) != null) {
                int position = chapters.getFirstVisiblePosition() + i;
                chapters.performItemClick(chapters.getChildAt(i), position, chapters.getItemIdAtPosition(position));
                return host.settle();
            }
        }
        throw new AssertionError("no chapter " + title + "\n" + AppHost.viewTree(chapters.getRootView()) + host.toasts());
    }
}
