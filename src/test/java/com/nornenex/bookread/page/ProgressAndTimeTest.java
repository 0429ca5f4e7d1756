package com.nornenex.bookread.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.NewProcessApplication;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebService;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.login.LoginSteps;
import com.nornenex.start.ServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The reading place kept on the phone and on the site, and the reading time the site counts. */
@RunWith(ServerRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = NewProcessApplication.class)
public class ProgressAndTimeTest {

    private final ReaderSteps steps = new ReaderSteps();

    @Test
    public void placeAndReadingTimeAreKeptAndSentWhenTheReaderCloses() throws Exception {
        LoginSteps.signIn(steps.host, "reader02", "read234567");
        steps.openFromShelf("青云剑歌");
        Thread.sleep(6000);
        assertTrue(steps.nextUntil("第二章 下山"));
        Activity front = steps.back();
        assertTrue(String.valueOf(front), front instanceof XXSYMainActivity);

        // the place is the automatic bookmark on the phone and the progress on the site
        Entity.BookMarkInfo mark = BookMarkController.getBookMarkByArgs("1001", "1", "10002");
        assertEquals("1001002", mark.chapterId);
        WebWrapper.GetReadProgressRsp[] sent = new WebWrapper.GetReadProgressRsp[1];
        WebService.getReadProgress(new WebWrapper.GetReadProgressReq("10002", "1001"), new WebWrapper.GetReadProgressCb() {
            @Override
            public void onGetReadProgress(int result, WebWrapper.GetReadProgressRsp rsp) {
                sent[0] = rsp;
            }
        });
        assertEquals(1001002, sent[0].Data.ChapterId);
        // the reading time of the visit went up, counted in seconds for the book
        Object server = ServerRunner.server();
        String times = String.valueOf(server.getClass().getMethod("getReadTimes", String.class).invoke(server, "10002"));
        assertTrue(times, times.contains("\"bookId\":\"1001\""));

        // the next open starts where the reader left
        steps.openRow("青云剑歌");
        assertEquals("第二章 下山", steps.chapterName());
    }

    @Test
    public void aPlaceFurtherOnTheSiteIsOfferedAndTaken() {
        LoginSteps.signIn(steps.host, "reader02", "read234567");
        // another phone of the same user read on to the second chapter
        WebService.commitReadProgress(new WebWrapper.CommitReadProgressReq("10002", "1002", "1002002", "0", "120"),
                new WebWrapper.CommitReadProgressCb() {
                    @Override
                    public void onCommitReadProgress(int result, WebWrapper.CommitReadProgressRsp rsp) {
                    }
                });
        steps.openFromShelf("长安月下");
        assertEquals("第一章 婚约", steps.chapterName());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        assertEquals("同步阅读进度", ((TextView) offer.findViewById(R.id.dialog_textview_layout_tv_title)).getText().toString());
        offer.findViewById(R.id.dialog_textview_layout_btn_confirm).performClick();
        steps.run(3000);
        assertEquals("第二章 旧宅", steps.chapterName());
    }

    @Test
    public void aReaderStartedWithoutABookClosesAndTheAppGoesOn() {
        Activity main = steps.host.start(steps.host.launcherIntent());
        // the voice notification tapped after its reader has gone: the intent holds no book
        Activity front = steps.host.start(new Intent("com.xxsy.controller.intent.action.VOICE_JUMPTO")
                .setClass(main, ReadActivity.class));
        assertSame(main, front);
    }

}
