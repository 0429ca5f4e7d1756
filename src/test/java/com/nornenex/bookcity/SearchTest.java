package com.nornenex.bookcity;

import static com.nornenex.bookcity.BookCityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewClient;

import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.XXSYSearchActivity;
import com.nornenex.javascript.JavascriptAction;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;
import com.nornenex.view.autolayout.XXSYWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * The search page opened from the book city: the site's find page, and the page's requests to
 * show or hide the keyboard and to go back, made through the bridge as the page makes them.
 */
@RunWith(ServerRunner.class)
@Config(shadows = SearchTest.ServedInputMethodManager.class)
public class SearchTest {

    /**
     * Robolectric's input method manager serves no view, so it is never active; on a phone the
     * search page's focused web view is served, and the page's keyboard requests depend on that.
     */
    @Implements(InputMethodManager.class)
    public static class ServedInputMethodManager extends ShadowInputMethodManager {
        @Implementation
        @Override
        protected boolean isActive() {
            return true;
        }
    }

    @Test
    public void searchLoadsTheFindPageAndFollowsThePagesKeyboardAndBackRequests() throws Exception {
        AppHost host = new AppHost();
        Activity main = host.start(host.launcherIntent());
        Activity search = host.tap(main.findViewById(R.id.search_layout));
        assertTrue(search instanceof XXSYSearchActivity);
        XXSYWebView web = (XXSYWebView) find(search.getWindow().getDecorView(), XXSYWebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(ServerRunner.server().getAddress() + "/book/find", url);
        assertEquals("6", shadowOf(web).getLastAdditionalHttpHeaders().get("xxsysite"));

        JavascriptAction page = (JavascriptAction) shadowOf(web).getJavascriptInterface(UrlConstants.JS_INTERFACE_NAME);
        InputMethodManager imm = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);

        // the page's search box asks for the keyboard, with a script to run first
        page.showKeyBoard(true, "javascript:focusSearch()");
        host.settle();
        assertEquals("javascript:focusSearch()", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        page.showKeyBoard(false, "");
        host.settle();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // with no script at all the keyboard still shows
        page.showKeyBoard(true, "");
        host.settle();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertEquals("javascript:focusSearch()", shadowOf(web).getLastLoadedUrl());
        page.showKeyBoard(false, "");
        host.settle();

        // back from a result page goes back in the page; from the first page it leaves search
        shadowOf(web).setCanGoBack(true);
        page.goback();
        assertTrue(host.settle() == search);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        page.goback();
        assertTrue(host.settle() instanceof XXSYMainActivity);
        assertTrue(search.isFinishing());
    }

    @Test
    public void aFailedLoadShowsTheRetryViewWhichReloads() {
        AppHost host = new AppHost();
        Activity main = host.start(host.launcherIntent());
        Activity search = host.tap(main.findViewById(R.id.search_layout));
        XXSYWebView web = (XXSYWebView) find(search.getWindow().getDecorView(), XXSYWebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // the first failure is retried once, the second shows the retry view
        String url = shadowOf(web).getLastLoadedUrl();
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
        host.settle();
        assertEquals(View.GONE, search.findViewById(R.id.search_error).getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
        host.settle();
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_error).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("网络异常，请稍后重试", BookCityTest.last(host.toasts()));

        host.tap(search.findViewById(R.id.search_error));
        assertEquals(View.GONE, search.findViewById(R.id.search_error).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(ServerRunner.server().getAddress() + "/book/find", shadowOf(web).getLastLoadedUrl());
    }
}
