package com.nornenex.bookcity;

import static com.nornenex.bookcity.BookCityTest.find;
import static com.nornenex.bookcity.BookCityTest.hasCell;
import static com.nornenex.bookcity.BookCityTest.recyclerOf;
import static com.nornenex.bookcity.BookCityTest.scrollThrough;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.app.NewProcess;
import com.nornenex.app.XXSYLoadPageActivity;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.XXSYSearchActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookcity.data.BookHorizontalShortView;
import com.nornenex.bookcity.data.HeadView;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.login.LoginAccountActivity;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;
import com.nornenex.thirdplatform.scan.activity.CaptureActivity;
import com.nornenex.view.autolayout.XXSYWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Taps on the book city's cards and bars: a book, a link, a section's "more", search, scan and
 * sign (both behind the login), and the new-user welfare dialog.
 */
@RunWith(ServerRunner.class)
public class BookCityTapsTest {

    private final String server = ServerRunner.server().getAddress();

    @Test
    public void cardsOpenTheBookTheLinkTheMorePagesAndSearch() throws Exception {
        AppHost host = new AppHost();
        Activity main = host.start(host.launcherIntent());
        dismissDialogs();
        RecyclerView cards = recyclerOf((ViewPager) main.findViewById(R.id.bookcity_viewpager), 0);

        // a book card: the book's page of the site
        Activity page = host.tap(cellWith(cards, "青云剑歌"));
        assertTrue(page instanceof WebEmptyContainerActivity);
        String url = loadedUrl(page);
        assertEquals(server + "/Info?bookid=1001", url);
        main = back(host, page);

        // a link card
        page = host.tap(cellWith(cards, "排行"));
        assertEquals(server + "/rank", loadedUrl(page));
        main = back(host, page);

        // a section without a link of its own: the book city's "more" page and its cards
        page = host.tap(moreOf(host, cards, "精品推荐"));
        assertTrue(page instanceof BookCityMoreActivity);
        List<View> more = scrollThrough(host, (RecyclerView) page.findViewById(R.id.recycler_view));
        assertTrue(hasCell(more, BookHorizontalShortView.class, "南城旧事"));
        main = host.tap(page.findViewById(R.id.back_img));
        assertTrue(main instanceof XXSYMainActivity);

        // a section with its own link: that page, titled with the section
        page = host.tap(moreOf(host, cards, "新书上架"));
        assertTrue(page instanceof XXSYWebContainerActivity);
        assertEquals(server + "/book/default", loadedUrl(page));
        assertEquals("新书上架", ((TextView) page.findViewById(R.id.web_title)).getText().toString());
        main = back(host, page);

        // the search bar
        page = host.tap(main.findViewById(R.id.search_layout));
        assertTrue(page instanceof XXSYSearchActivity);
    }

    @Test
    public void welfareDialogAndTheLoginBeforeScanAndSign() {
        AppHost host = new AppHost();
        Activity main = host.start(host.launcherIntent());

        // a guest's first start of the day shows the welfare dialog; the book city's entry opens the page
        Dialog welfare = ShadowDialog.getLatestDialog();
        assertNotNull(welfare);
        assertTrue(welfare.isShowing());
        welfare.cancel();
        assertEquals(View.VISIBLE, main.findViewById(R.id.welfare_img).getVisibility());
        Activity page = host.tap(main.findViewById(R.id.welfare_img));
        assertWelfarePage(page);
        main = back(host, page);

        // scan and sign ask a guest to log in first
        page = host.tap(main.findViewById(R.id.scan_layout));
        assertTrue(page instanceof LoginAccountActivity);
        main = back(host, page);
        page = host.tap(main.findViewById(R.id.sign_layout));
        assertTrue(page instanceof LoginAccountActivity);

        // reader02 logs in: a new user, whose login day the server counts, gets the reward dialog
        ((EditText) page.findViewById(R.id.account_name)).setText("reader02");
        ((EditText) page.findViewById(R.id.password_input)).setText("read234567");
        main = host.tap(page.findViewById(R.id.login_btn));
        assertTrue(main instanceof XXSYMainActivity);
        Dialog reward = ShadowDialog.getLatestDialog();
        assertTrue(reward != welfare && reward.isShowing());
        assertEquals("已连续登录1天，获得奖励",
                ((TextView) reward.findViewById(R.id.reward_txt)).getText().toString());
        page = host.tap(reward.findViewById(R.id.welfare_dialog_img));
        assertFalse(reward.isShowing());
        assertWelfarePage(page);
        main = back(host, page);

        // now sign opens the task centre and scan the scanner
        page = host.tap(main.findViewById(R.id.sign_layout));
        assertTrue(page instanceof XXSYLoadPageActivity);
        Entity.WebViewParams params = (Entity.WebViewParams) page.getIntent().getSerializableExtra("web");
        assertEquals(UrlConstants.TASK_CENTER_URL, params.url);
        assertEquals(UrlConstants.TASK_CENTER_URL, loadedUrl(page));
        main = back(host, page);
        page = host.tap(main.findViewById(R.id.scan_layout));
        assertTrue(page instanceof CaptureActivity);
    }

    // ---------------------------------------------------------------- helpers

    private static void assertWelfarePage(Activity page) {
        assertTrue(page instanceof WebEmptyContainerActivity);
        assertEquals(UrlConstants.NEW_USER_WELFARE_URL, loadedUrl(page));
        assertEquals("新人福利", ((TextView) page.findViewById(R.id.web_title)).getText().toString());
    }

    static String loadedUrl(Activity page) {
        XXSYWebView web = (XXSYWebView) find(page.getWindow().getDecorView(), XXSYWebView.class);
        return shadowOf(web).getLastLoadedUrl();
    }

    static Activity back(AppHost host, Activity page) {
        page.onBackPressed();
        return host.settle();
    }

    /** The card of the list that shows text. */
    static View cellWith(RecyclerView cards, String text) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (AppHost.findByText(cards.getChildAt(i), text) != null) {
                return cards.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + text);
    }

    /** The "more" link of the section titled title, scrolled into view. */
    private static View moreOf(AppHost host, RecyclerView cards, String title) {
        cards.scrollToPosition(0);
        host.settle();
        for (int step = 0; step < 20; step++) {
            for (int i = 0; i < cards.getChildCount(); i++) {
                View cell = cards.getChildAt(i);
                if (cell instanceof HeadView && AppHost.findByText(cell, title) != null) {
                    return cell.findViewById(R.id.head_more);
                }
            }
            cards.scrollBy(0, cards.getHeight() / 3);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no section " + title);
    }

    private static void dismissDialogs() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
