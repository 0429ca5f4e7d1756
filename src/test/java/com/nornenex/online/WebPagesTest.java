/*
 * Starts each web container activity directly with the extras its callers put. It then checks what
 * the WebView shadow exposes: the loaded address, the header title, reload counts, the close
 * control and the result set for the caller. Reloads come from two sources: a MessageBus message
 * sent through broadcast, and the share action sent as an application broadcast. Each is followed
 * by settle so receivers run before the count is read. The event test calls the WebViewClient's
 * page start and finish callbacks by hand to show that the bridge ignores calls while an outside
 * page is showing. The offline test removes the active network before pulling to refresh.
 */
package com.nornenex.online;

import static com.nornenex.online.OnlineTest.webOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.nornenex.account.MessageBus;
import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.app.XXSYLoadPageActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookcity.BookCityTest;
import com.nornenex.bookcity.XXSYWebContainerActivity;
import com.nornenex.javascript.JavascriptAction;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;
import com.nornenex.view.autolayout.XXSYWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The web containers, the cheer page and the event page, each started with the extras its callers
 * put: titles, the text close, reloads on login and on a made share, and the page's bridge calls
 * to close, go back and report a changed name.
 */
@RunWith(ServerRunner.class)
public class WebPagesTest {

    /**
     * Base address of the server ServerRunner started; every in-app address below is built on it.
     */
    private final String server = ServerRunner.server().getAddress();

    @Test
    public void webContainersTitleCloseAndReloadOnLoginAndShare() {
        AppHost host = new AppHost();
        // use_txt_close shows the text close control, and web_is_set_title false keeps the
        // caller's title even when the page sends its own.
        Activity page = host.start(new Intent(RuntimeEnvironment.getApplication(), WebEmptyContainerActivity.class)
                .putExtra("web_activity_url", server + "/book/default").putExtra("use_txt_close", true)
                .putExtra("web_title", "书城").putExtra("web_is_set_title", false).putExtra("refreshEnable", true));
        XXSYWebView web = webOf(page);
        assertEquals(server + "/book/default", shadowOf(web).getLastLoadedUrl());
        assertEquals("书城", title(page));
        // the page's own title does not replace it when web_is_set_title is false
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "别的标题");
        assertEquals("书城", title(page));

        // Posting this message code over the bus reloads the page once; the share broadcast below
        // brings the count to two.
        broadcast(host, 50331648);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // The share action is an application broadcast rather than a bus message, so it needs its
        // own settle before the count is read.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UrlConstants.ACTION_SHARE));
        host.settle();
        assertEquals(2, shadowOf(web).getReloadInvocations());

        assertEquals(View.VISIBLE, page.findViewById(R.id.close).getVisibility());
        host.tap(page.findViewById(R.id.close));
        assertTrue(page.isFinishing());

        // the book city's container: the title its caller names, unless the page sends its own
        Activity titled = host.start(new Intent(RuntimeEnvironment.getApplication(), XXSYWebContainerActivity.class)
                .putExtra("web_activity_url", server + "/book/default").putExtra("web_title", "新书上架"));
        assertEquals("新书上架", title(titled));
        // Without use_txt_close the close control stays hidden.
        assertEquals(View.GONE, titled.findViewById(R.id.close).getVisibility());
        // This container, unlike the first, lets the page's own title replace the one its caller
        // named.
        shadowOf(webOf(titled)).getWebChromeClient().onReceivedTitle(webOf(titled), "书城");
        assertEquals("书城", title(titled));
        // a book's link opens the book page
        Activity detail = OnlineTest.follow(host, webOf(titled), server + "/Info?bookid=1006");
        assertTrue(detail instanceof XXSYBookDetailActivity);
        assertEquals(server + "/Info?bookid=1006", shadowOf(webOf(detail)).getLastLoadedUrl());
    }

    @Test
    public void cheerAndEventPages() throws Exception {
        AppHost host = new AppHost();
        // The cheer address is the cheer prefix with the book id appended.
        String cheerUrl = UrlConstants.JIAYOU_URL + "1001";
        Activity cheer = host.start(new Intent(RuntimeEnvironment.getApplication(), XXSYCheerActivity.class)
                .putExtra("web_activity_url", cheerUrl).putExtra("bookName", "青云剑歌"));
        // The bookName extra becomes the header title.
        assertEquals("青云剑歌", title(cheer));
        assertEquals(cheerUrl, shadowOf(webOf(cheer)).getLastLoadedUrl());
        broadcast(host, 50331648);
        assertEquals(1, shadowOf(webOf(cheer)).getReloadInvocations());

        // the event page has no header of its own; the page closes it, goes back and renames
        Activity event = host.start(new Intent(RuntimeEnvironment.getApplication(), XXSYHdongActivity.class)
                .putExtra("web_activity_url", server + "/book/default").putExtra("page_english_name", "url"));
        XXSYWebView web = webOf(event);
        // The header view itself is gone here, so no title is checked.
        assertEquals(View.GONE, event.findViewById(R.id.head).getVisibility());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UrlConstants.ACTION_SHARE));
        host.settle();
        // One share broadcast gives one reload.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        JavascriptAction bridge = (JavascriptAction) shadowOf(web).getJavascriptInterface(UrlConstants.JS_INTERFACE_NAME);
        // an outside link opens without the account headers, and while it shows the bridge does nothing
        OnlineTest.follow(host, web, "http://outside.example/page");
        assertEquals("http://outside.example/page", shadowOf(web).getLastLoadedUrl());
        // A null header map shows the outside address was loaded with no additional headers.
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
        // Page start is called by hand because the shadow WebView does not run client callbacks;
        // it is starting the outside page that makes the bridge ignore the rename.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://outside.example/page", null);
        bridge.modifySuccess("外人", "session-x");
        host.settle();
        // No result intent: the rename sent while the outside page showed was dropped.
        assertNull(shadowOf(event).getResultIntent());
        // Starting and finishing a server page lets the bridge act again before the second rename.
        shadowOf(web).getWebViewClient().onPageStarted(web, server + "/book/default", null);
        shadowOf(web).getWebViewClient().onPageFinished(web, server + "/book/default");
        bridge.modifySuccess("书友甲", "session-2");
        host.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(event).getResultCode());
        assertEquals("书友甲", shadowOf(event).getResultIntent().getStringExtra("modifiedName"));
        // The new name and session code come back on the result intent under modifiedName and
        // sesstionCode.
        assertEquals("session-2", shadowOf(event).getResultIntent().getStringExtra("sesstionCode"));

        // With back history set on the shadow, goback steps the web view back once and the page
        // stays open.
        shadowOf(web).setCanGoBack(true);
        bridge.goback();
        host.settle();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(event.isFinishing());
        // close, unlike goback, finishes the page.
        bridge.close();
        host.settle();
        assertTrue(event.isFinishing());
    }

    @Test
    public void offlineAPullOrRetryShowsTheErrorPage() {
        AppHost host = new AppHost();
        Activity page = host.start(new Intent(RuntimeEnvironment.getApplication(), XXSYLoadPageActivity.class)
                .putExtra("web", new Entity.WebViewParams(server + "/book/default", "书城", 0)));
        // With no active network the activity's connectivity check sees the device as offline.
        shadowOf((ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        View error = page.findViewById(R.id.online_error_layout);

        ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
        host.settle();
        assertEquals(View.VISIBLE, error.getVisibility());
        // The spinner is stopped after the failed pull instead of staying on.
        assertFalse(((SwipeRefreshLayout) page.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        host.tap(error);
        // Tapping the error view retries, and with the network still gone the error view stays
        // shown.
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    /**
     * Reads the header title text the container shows.
     */
    private static String title(Activity page) {
        return ((TextView) page.findViewById(R.id.web_title)).getText().toString();
    }

    /**
     * Sends a message with the given what code over MessageBus, then settles so listeners have run
     * before the caller checks.
     */
    private static void broadcast(AppHost host, int what) {
        Message message = Message.obtain();
        message.what = what;
        MessageBus.broadcast(message);
        host.settle();
    }
}
