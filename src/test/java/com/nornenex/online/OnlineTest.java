package com.nornenex.online;

import static com.nornenex.bookcity.BookCityTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.bookcity.BookCityTest;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;
import com.nornenex.view.autolayout.XXSYWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The site's book page and what its links open: the comments page, the comment editor (whose
 * sendComment publishes through the web service to the stand-in server, which keeps the comment
 * for the comments page), and the chapter subscribe page, which the stand-in answers unpaid.
 */
@RunWith(ServerRunner.class)
public class OnlineTest {

    private final String server = ServerRunner.server().getAddress();

    @Test
    public void aCommentPublishedFromTheBookPageShowsOnItsCommentsPage() throws Exception {
        AppHost host = new AppHost();
        Activity main = host.start(host.launcherIntent());
        BookCityTest.closeWelfareDialog();
        main = BookCityTest.logIn(host, host.tap(main.findViewById(R.id.sign_layout)), "reader01", "read123456");

        // search lists the site's books; a book's link opens the book page
        Activity search = host.tap(main.findViewById(R.id.search_layout));
        Activity detail = follow(host, webOf(search), server + "/Info?bookid=1002");
        assertTrue(detail instanceof XXSYBookDetailActivity);
        XXSYWebView web = webOf(detail);
        assertEquals(server + "/Info?bookid=1002", shadowOf(web).getLastLoadedUrl());

        // its comments link stays in the page
        String comments = server + "/Book/Comment?bookid=1002";
        assertSame(detail, follow(host, web, comments));
        assertEquals(comments, shadowOf(web).getLastLoadedUrl());

        // "write a comment" opens the editor; an empty comment is refused with the server's word
        Activity editor = follow(host, web, server + "/Book/PublishComment?bookid=1002");
        assertTrue(editor instanceof XXSYPublishCommentActivity);
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(10, request.requestCode);
        host.tap(editor.findViewById(R.id.dialog_comment_title_send));
        assertEquals("书评内容不能为空", last(host.toasts()));
        assertFalse(editor.isFinishing());

        EditText input = editor.findViewById(R.id.dialog_comment_layout_et_mycomt);
        input.setText("长安城的月色写得真好");
        assertEquals("已输入10字", ((TextView) editor.findViewById(R.id.comment_count_txt)).getText().toString());
        host.tap(editor.findViewById(R.id.dialog_comment_title_send));
        assertEquals("书评发表成功", last(host.toasts()));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // the book page takes the result and reloads; the comments page shows the comment
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void theBookPagesSubscribeLinkOpensTheSubscribePageWhichTheSiteAnswersUnpaid() throws Exception {
        AppHost host = new AppHost();
        Activity detail = host.start(new Intent(RuntimeEnvironment.getApplication(), XXSYBookDetailActivity.class)
                .putExtra("web_activity_url", server + "/Info?bookid=1001").putExtra("use_txt_close", true));
        String subscribe = server + "/Chapter/DingYue?bookid=1001&chapterid=1001003";

        // another book's link stays in the book page
        assertSame(detail, follow(host, webOf(detail), server + "/Info?bookid=1004"));

        Activity page = follow(host, webOf(detail), subscribe);
        assertTrue(page instanceof XXSYSubscribeActivity);
        assertEquals("1001", page.getIntent().getStringExtra("bookid"));
        assertEquals("1001003", page.getIntent().getStringExtra("chapterid"));
        assertEquals("作品订阅", ((TextView) page.findViewById(R.id.web_title)).getText().toString());
        assertEquals(subscribe, shadowOf(webOf(page)).getLastLoadedUrl());

        // the subscribe page's own links to subscribe pages stay in it
        assertSame(page, follow(host, webOf(page), server + "/Chapter/DingYue?bookid=1001&chapterid=1001004"));
    }

    @Test
    public void aGuestsCommentIsRefusedAndLeavingAsksFirst() {
        AppHost host = new AppHost();
        Activity editor = host.start(new Intent(RuntimeEnvironment.getApplication(), XXSYPublishCommentActivity.class)
                .putExtra("bookid", "1001"));
        ((EditText) editor.findViewById(R.id.dialog_comment_layout_et_mycomt)).setText("想看第三章");
        host.tap(editor.findViewById(R.id.dialog_comment_title_send));
        assertEquals("请先登录", last(host.toasts()));
        assertFalse(editor.isFinishing());

        // back asks whether to drop the comment: cancel keeps it, confirm leaves
        host.tap(editor.findViewById(R.id.dialog_comment_back));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals("确定放弃这条书评吗？", ((TextView) AppHost.findByText(ask.getWindow().getDecorView(),
                "确定放弃这条书评吗？")).getText().toString());
        host.tap(ask.findViewById(R.id.bottom_alert_dialog_cancel));
        assertFalse(ask.isShowing());
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(ask, again);
        host.tap(again.findViewById(R.id.bottom_alert_dialog_confirm));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    // ---------------------------------------------------------------- helpers

    public static XXSYWebView webOf(Activity activity) {
        return (XXSYWebView) BookCityTest.find(activity.getWindow().getDecorView(), XXSYWebView.class);
    }

    /** The page's link to url is tapped: the web view's client routes it; the front activity after. */
    public static Activity follow(AppHost host, XXSYWebView web, String url) {
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
        return host.settle();
    }
}
