/*
 * Drives the app's main screen through AppHost the way a user would, with NewProcessApplication
 * giving each test a freshly reset app. The tests cover switching tabs and re-tapping the current
 * tab, the back key walking out to the exit dialog, and a deep link opening its page over the main
 * screen. The helpers find a tab's entry in the tab bar, check that only the current tab's
 * fragment is visible, and search the captured log.
 */
package com.nornenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import com.nornenex.account.NetworkUtil;
import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The main screen, with the find page and the night guide. */
@RunWith(ServerRunner.class)
@Config(application = NewProcessApplication.class)
public class MainScreenTest {

    @Test
    public void theTabsSwitchAndTheCurrentTabRefreshesWhenTappedAgain() {
        AppHost host = new AppHost();
        Activity main = host.start(host.launcherIntent());
        TabHost tabs = main.findViewById(android.R.id.tabhost);

        // the book city's tab tapped again asks the server for its channel page anew
        NetworkUtil.writeCache("[]", "book_city_0", "nornenex");
        // The cache was seeded with an empty list just before this tap, so the book title found in
        // it afterwards can only come from the page fetched again for this tap.
        host.tap(tab(main, "书城"));
        assertEquals("bookcity", tabs.getCurrentTabTag());
        assertTrue(NetworkUtil.readCache("book_city_0", "nornenex").contains("青云剑歌"));

        host.tap(tab(main, "书架"));
        assertShown(main, "bookshelf");
        // Clearing the log here means the check below can only pass on an event logged by the
        // second tap on the already current bookshelf tab.
        ShadowLog.clear();
        host.tap(tab(main, "书架"));
        assertTrue(logged("MobclickAgent", "event: bookshelf_history_go_top"));

        // the find page: the fourth tab, at the reserved index, loading its page
        host.tap(tab(main, "发现"));
        assertShown(main, UrlConstants.FIND_TAB);
        // The find tab sits at the reserved third index, and the activity's own index matches it.
        assertEquals(XXSYMainActivity.RESERVED_TAB_INDEX_THREE, ((XXSYMainActivity) main).getCurrentTabIndex());
        Fragment find = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(UrlConstants.FIND_TAB);
        // The find fragment's web view has loaded the default url, so the tab's page is shown and
        // not just selected.
        assertEquals(UrlConstants.DEFAULT_URL, shadowOf(AppHost.findView(find.getView(), WebView.class)).getLastLoadedUrl());

        // the personal center: its night guide over it the first time only
        Activity guide = host.tap(tab(main, "我的"));
        // String.valueOf is the failure message, so a failing run names whichever activity
        // actually came up.
        assertTrue(String.valueOf(guide), guide instanceof XXSYGuideActivity);
        // The default of 0 makes an intent without the "guide" extra fail this check.
        assertEquals(3, guide.getIntent().getIntExtra("guide", 0));
        assertEquals(View.GONE, guide.findViewById(R.id.isee).getVisibility());
        assertEquals(main, host.tap(guide.findViewById(R.id.isee2)));
        assertShown(main, "personalcenter");
        host.tap(tab(main, "书城"));
        // On the second visit the tap lands back on the main screen directly, because the guide is
        // shown the first time only.
        assertEquals(main, host.tap(tab(main, "我的")));
        assertShown(main, "personalcenter");
    }

    @Test
    public void backLeavesTheOtherTabsThenAsksBeforeTheAppEnds() {
        // Kills recorded before this point are dropped, so the wasKilled checks below see only
        // what the exit dialog does.
        ShadowProcess.clearKilledProcesses();
        AppHost host = new AppHost();
        // a link without its url: a plain start
        Activity main = host.start(host.launcherIntent().setData(Uri.parse("nornenex://open?url=")));
        assertTrue(String.valueOf(main), main instanceof XXSYMainActivity);

        host.tap(tab(main, "书架"));
        // Back on a tab other than the book city switches to the book city instead of leaving.
        main.onBackPressed();
        host.settle();
        assertShown(main, "bookcity");

        // Back on the book city asks before exiting, and the newest dialog is taken to be that
        // question.
        main.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(AppHost.findByText(ask.getWindow().getDecorView(), main.getString(R.string.wether_exit_app)) != null);
        host.tap(ask.findViewById(R.id.bottom_alert_dialog_cancel));
        assertFalse(ask.isShowing());
        // Cancelling closes the dialog and leaves the process running.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        main.onBackPressed();
        ask = ShadowDialog.getLatestDialog();
        host.tap(ask.findViewById(R.id.bottom_alert_dialog_confirm));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Confirming ends the process and clears the static flag that marks the main screen as
        // alive.
        assertFalse(XXSYMainActivity.isMainActivityAlive);
    }

    @Test
    public void aDeepLinkOpensItsPageOverTheMainScreen() {
        // Uri.encode escapes the whole page url, so its own query characters travel intact inside
        // the link's url parameter.
        String page = UrlConstants.BOOK_INFO_URL + "1002";
        AppHost host = new AppHost();
        // tapped in a browser
        Activity front = host.start(host.linkIntent("nornenex://open?url=" + Uri.encode(page)));

        assertTrue(String.valueOf(front), front instanceof WebEmptyContainerActivity);
        assertEquals(page, shadowOf(AppHost.findView(front.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        front.onBackPressed();
        // Back from the page leaves the main screen in front, opened under the page by the link.
        assertTrue(String.valueOf(host.settle()), host.front() instanceof XXSYMainActivity);

        // tapped again while the main screen runs: the page opens over a main screen of its own
        front = host.start(host.linkIntent("nornenex://open?url=" + Uri.encode(page)));
        assertTrue(String.valueOf(front), front instanceof WebEmptyContainerActivity);
        assertEquals(page, shadowOf(AppHost.findView(front.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        front.onBackPressed();
        assertTrue(String.valueOf(host.settle()), host.front() instanceof XXSYMainActivity);
        // the link is used up: the next plain start opens no page
        host.closeAll();
        // After every screen is closed, a plain launcher start ends on the main screen and not on
        // the linked page again.
        assertTrue(String.valueOf(host.start(host.launcherIntent())), host.front() instanceof XXSYMainActivity);
    }

    /** The tab bar's entry with the text. */
    private static View tab(Activity main, String text) {
        // findByText returns the label, and its parent is the tab entry that receives the tap.
        return (View) AppHost.findByText(main.findViewById(android.R.id.tabs), text).getParent();
    }

    /** The tab is current and its fragment the only one shown. */
    private static void assertShown(Activity main, String tag) {
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        assertEquals(tag, tabs.getCurrentTabTag());
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            // Only tagged fragments in the tab content container are checked; untagged ones and
            // those in other containers are skipped.
            if (fragment.getTag() != null && fragment.getId() == R.id.realtabcontent) {
                // Each checked fragment must be visible exactly when its tag is the current tab,
                // and the fragment's tag is the failure message.
                assertEquals(fragment.getTag(), tag.equals(fragment.getTag()), !fragment.isHidden());
            }
        }
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match is enough, so a message with extra text around the event still
            // counts.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
