package com.nornenex.thirdplatform.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.nornenex.account.UrlConstants;
import com.nornenex.bookcity.BookCityTest;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.login.LoginAccountActivity;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The invite panel and the share panel whose made shares are reported to the site (nothing in the
 * app opens them), over a web page: the invite's login rule, the
 * stand-in SDK's missing client, and the report of a share the SDK says was made, which makes the
 * open web pages reload.
 */
@RunWith(ServerRunner.class)
public class ShareRulesTest {

    /**
     * This is the test server's base address, used to build the cover, book and page URLs so
     * everything loads locally.
     */
    private final String server = ServerRunner.server().getAddress();

    @Test
    public void inviteNeedsALoginWhenAskedAndTheStandInHasNoClient() {
        AppHost host = new AppHost();
        Activity page = host.start(eventPage());
        // With the trailing true, a guest who taps a platform gets the login toast below instead
        // of a share.
        InviteShare invite = new InviteShare(page, server + "/cover/1001.jpg", "青云剑歌", "少年问剑天下",
                server + "/Info?bookid=1001", true);
        invite.show();
        host.settle();
        GridView grid = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.nornenex.account.R.id.share_grid);
        // The invite panel offers five platforms, and item 3 needs an installed client.
        assertEquals(5, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        host.settle();
        assertEquals("请先登录", BookCityTest.last(host.toasts()));

        // Logging in starts the login screen on top, and the same grid is tapped again afterwards.
        logIn(host);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        host.settle();
        assertEquals("请安装客户端后重试", BookCityTest.last(host.toasts()));
    }

    @Test
    public void aMadeShareIsReportedForALoggedInUserAndThePagesReload() {
        AppHost host = new AppHost();
        Activity page = host.start(eventPage());
        // There are two entries, for WEIXIN and SINA, so the panel shows two platforms in that
        // order.
        String json = "[{\"title\":\"青云剑歌\",\"content\":\"少年问剑天下\",\"platformName\":\"WEIXIN\",\"jumpUrl\":\""
                + server + "/Info?bookid=1001\",\"imgUrl\":\"\"},{\"title\":\"青云剑歌\",\"content\":\"少年问剑天下\","
                + "\"platformName\":\"SINA\",\"jumpUrl\":\"" + server + "/Info?bookid=1001\",\"imgUrl\":\"\"}]";
        PlatformShare share = new PlatformShare(page, json, true);
        share.show();
        host.settle();
        GridView grid = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.nornenex.account.R.id.share_grid);
        assertEquals(2, grid.getAdapter().getCount());

        // Weibo needs its client installed
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        host.settle();
        // Tapping the second entry, Weibo, stops at the missing client.
        assertEquals("请安装客户端后重试", BookCityTest.last(host.toasts()));

        // a guest's made share is not reported
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.settle();
        // A new listener for this panel is told that the WeChat share succeeded, the same way the
        // SDK would report it.
        new ShareListener(share).onResult(SHARE_MEDIA.WEIXIN);
        host.settle();
        assertEquals("分享成功", BookCityTest.last(host.toasts()));
        // A guest still sees the success toast, but no ACTION_SHARE broadcast is sent.
        assertFalse(shared());

        // reader01's is: the site accepts it, the app tells its pages, which reload
        logIn(host);
        // The reload count is taken before the report, so the check below can see exactly one more
        // reload.
        int reloads = shadowOf(com.nornenex.online.OnlineTest.webOf(page)).getReloadInvocations();
        new ShareListener(share).onResult(SHARE_MEDIA.WEIXIN);
        host.settle();
        assertTrue(shared());
        // The page reloads once, after the site accepted the report and the app broadcast
        // ACTION_SHARE.
        assertEquals(reloads + 1, shadowOf(com.nornenex.online.OnlineTest.webOf(page)).getReloadInvocations());
    }

    private Intent eventPage() {
        // The page is opened at the server's /book/default address with the text close button.
        return new Intent(RuntimeEnvironment.getApplication(), WebEmptyContainerActivity.class)
                .putExtra("web_activity_url", server + "/book/default").putExtra("use_txt_close", true);
    }

    private static void logIn(AppHost host) {
        Activity login = host.start(new Intent(RuntimeEnvironment.getApplication(), LoginAccountActivity.class));
        // The account must already exist on the test server, and after this call the app has a
        // signed-in user.
        BookCityTest.logIn(host, login, "reader01", "read123456");
    }

    private static boolean shared() {
        // Every broadcast the application sent during the test is scanned, so any single
        // ACTION_SHARE, at any point, makes this true.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (UrlConstants.ACTION_SHARE.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
