package com.nornenex.bookread.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.nornenex.account.R;
import com.nornenex.app.NewProcessApplication;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A long press on the page selects text; the bar over it copies, shares and looks it up. */
@RunWith(ServerRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = NewProcessApplication.class)
public class TextSelectionTest {

    private final ReaderSteps steps = new ReaderSteps();

    @Test
    public void selectedTextIsCopiedSharedAndLookedUp() {
        steps.openFromShelf("青云剑歌");

        String selected = select();
        // the selection runs across a paragraph end, which the copy keeps as a line break
        assertTrue(selected, steps.pageText().contains(selected.replace("\n", "")));
        assertTrue(selected, selected.length() > 10);
        clickOnBar("复制");
        ClipboardManager clipboard = (ClipboardManager) steps.reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(selected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(steps.host.toasts().contains("复制完成"));

        selected = select();
        clickOnBar("分享");
        // the share dialog with its platforms shows over the reader
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        assertTrue(share.getWindow().getDecorView().findViewById(R.id.share_grid) != null);
        share.dismiss();

        selected = select();
        clickOnBar("百科");
        WebView page = AppHost.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("http://baike.baidu.com/search/word?word=" + Uri.encode(selected.trim()) + "&pic=1&enc=utf8",
                Shadows.shadowOf(page).getLastLoadedUrl());
    }

    /** A long press on the page's second line, drawn down two lines; the text selected. */
    private String select() {
        steps.longPressAndDrag(steps.width() * 0.2f, steps.height() * 0.2f, steps.width() * 0.8f, steps.height() * 0.35f);
        return steps.model().getSelectedText();
    }

    private void clickOnBar(String item) {
        Dialog bar = ShadowDialog.getLatestDialog();
        AppHost.findByText(bar.getWindow().getDecorView(), item).performClick();
        steps.run(500);
    }
}
