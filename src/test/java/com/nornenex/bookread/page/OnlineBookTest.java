package com.nornenex.bookread.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.RectF;
import android.webkit.WebView;
import android.widget.EditText;

import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.app.NewProcessApplication;
import com.nornenex.login.LoginAccountActivity;
import com.nornenex.online.XXSYHdongActivity;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

/** Reading a book of the site: chapters, the VIP gates, errors and the end of the book. */
@RunWith(ServerRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = NewProcessApplication.class)
public class OnlineBookTest {

    private final ReaderSteps steps = new ReaderSteps();

    @Test
    public void vipChapterAsksLoginThenPurchaseAndTheBookEndsOnTheRecommendPage() throws Exception {
        steps.openFromShelf("青云剑歌");
        assertEquals("第一章 断剑", steps.chapterName());
        assertTrue(steps.pageText(), steps.pageText().contains("青云山下的铁匠铺里"));
        // the chapter came from the server and is kept as the cache file
        assertTrue(new File(UrlConstants.CHAPTER_CONTENT_DIR + "1001/1001001").exists());

        // the chapter's end: the site's link under the text opens its page for this book
        steps.tapNext();
        RectF link = steps.model().getPageElement().getRect("hyper_link_key");
        steps.tap(link.centerX(), link.centerY());
        Activity cheer = steps.host.settle();
        assertTrue(String.valueOf(cheer), cheer instanceof XXSYHdongActivity);
        assertEquals(UrlConstants.BASE_URL + "/Info/Jiayou?bookid=1001", cheer.getIntent().getStringExtra("web_activity_url"));
        cheer.finish();
        assertTrue(steps.host.settle() instanceof ReadActivity);

        assertTrue(steps.chapterName(), steps.nextUntil("第三章 问剑"));
        // a guest sees the login page of the VIP chapter, never its text
        assertTrue(steps.model().isLoginPage());
        assertNull(steps.pageLines());

        Activity login = tapPayButton();
        assertTrue(String.valueOf(login), login instanceof LoginAccountActivity);
        assertEquals(101, login.getIntent().getIntExtra("to_login_page_src", 0));
        ((EditText) login.findViewById(R.id.account_name)).setText("reader03");
        ((EditText) login.findViewById(R.id.password_input)).setText("read345678");
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(steps.host.settle() instanceof ReadActivity);
        steps.run(1000);

        // signed in, the chapter asks for a purchase (the stand-in's balance is short)
        assertTrue(steps.model().isPayPage());
        assertNull(steps.pageLines());
        tapPayButton();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = AppHost.findView(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals(UrlConstants.BASE_URL + "/Chapter/DingYue?bookid=1001&chapterid=1001003&stat_page=6_subscribe_p501",
                Shadows.shadowOf(page).getLastLoadedUrl());

        // the page's bridge reports the purchase the site recorded
        ServerRunner.server().markPurchased("10003", "1001003");
        Object bridge = Shadows.shadowOf(page).getJavascriptInterface(UrlConstants.JS_INTERFACE_NAME);
        bridge.getClass().getMethod("purchaseSuccess").invoke(bridge);
        steps.host.settle();
        assertTrue(steps.host.toasts().contains("订阅成功"));
        assertEquals("第三章 问剑", steps.chapterName());
        assertTrue(steps.pageText(), steps.pageText().contains("临江城的问剑台上"));

        // the last chapter is not bought: its pay page, then the end of the book
        assertTrue(steps.chapterName(), steps.nextUntil("第四章 归山"));
        assertTrue(steps.model().isPayPage());
        steps.tapNext();
        Activity end = steps.host.settle();
        assertTrue(String.valueOf(end), end instanceof RecommendBooksActivity);
        assertEquals("file:///android_asset/read_no_next_chapter.html",
                end.getIntent().getStringExtra("web_activity_url"));
    }

    private Activity tapPayButton() {
        RectF button = steps.model().getPageElement().getRect("pay_button_key");
        steps.tap(button.centerX(), button.centerY());
        return steps.host.settle();
    }

    @Test
    public void cachedChapterOpensOfflineAndAFailedChapterReloads() {
        steps.openFromShelf("长安月下");
        assertEquals("第一章 婚约", steps.chapterName());
        steps.back();

        // the server cannot be reached: the cached first chapter still opens
        withServerUnreachable(true);
        try {
            steps.openRow("长安月下");
            assertEquals("第一章 婚约", steps.chapterName());
            // read through the codec, whose hidden separator puts one character on each line
            assertEquals("第一章 婚约长安城东的沈家与城西", steps.pageText());
            // the next chapter (the menu's button) is not cached: the network error page with its button
            steps.menuClick(R.id.read_menu_bottom_next_chap);
            steps.tapMenu();
            assertEquals("第二章 旧宅", steps.chapterName());
            assertTrue(steps.model().isRechargePage());
            assertNull(steps.pageLines());
        } finally {
            withServerUnreachable(false);
        }
        RectF button = steps.model().getPageElement().getRect("pay_button_key");
        steps.tap(button.centerX(), button.centerY());
        steps.run(2000);
        assertFalse(steps.model().isRechargePage());
        assertEquals("第二章 旧宅", steps.chapterName());
        assertTrue(steps.pageText(), steps.pageText().contains("沈知微要算的旧账"));

        // back across the chapters: the end of the first one again
        steps.tapPrev();
        assertEquals("第一章 婚约", steps.chapterName());
        assertFalse(steps.model().isRechargePage());
    }

    /** Sends the app's requests to a closed port, as when the site cannot be reached. */
    private static void withServerUnreachable(boolean unreachable) {
        if (unreachable) {
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("http.nonProxyHosts", "");
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(closedPort));
        } else {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }
}
