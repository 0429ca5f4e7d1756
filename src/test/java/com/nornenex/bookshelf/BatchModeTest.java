/*
 * Signs in one account and drives shelf batch mode on three shelf pages. On the first page, chosen
 * books are collected into favourites. On the favourites page, both books are moved into a new
 * folder and one is deleted from inside it. On the history page, one book is deleted and batch
 * mode is left with the cancel button. Every finished action hides the batch bar, so
 * enterBatchMode is called again before each new step. Every view is read from steps.main, and the
 * toasts are read from steps.host.
 */
package com.nornenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.login.LoginSteps;
import com.nornenex.start.ServerRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Batch mode from the shelf menu, with the main screen's batch bar. */
@RunWith(ServerRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class BatchModeTest {

    /**
     * Shared shelf driver; it holds the app host, the main screen and the helpers for tapping list
     * rows and switching shelf pages.
     */
    private final ShelfSteps steps = new ShelfSteps();

    @After
    public void closeApp() {
        steps.host.closeAll();
    }

    @Test
    public void selectSeveralCollectMoveDeleteAndLeave() {
        // Signing in first gives the shelf this account's books and a server bookcase that the
        // later checks can read.
        LoginSteps.signIn(steps.host, "reader03", "read345678");
        steps.openShelf();
        enterBatchMode();
        assertEquals(View.VISIBLE, steps.main.findViewById(R.id.cancel_edit).getVisibility());
        // The delete label shows how many books are selected, so it starts at zero on entry.
        assertEquals("删除(0)", text(R.id.bottom_delete));
        assertEquals("移入收藏", text(R.id.bottom_move));

        // collecting with nothing selected is refused
        steps.click(steps.main.findViewById(R.id.bottom_move));
        // With no selection the move button only shows a toast; no book is collected.
        assertTrue(steps.host.toasts().contains("没有可收藏的书籍"));

        enterBatchMode();
        steps.click(steps.main.findViewById(R.id.bottom_selectall));
        // Select-all checks every book on the page, three here, and reveals the cancel-all button,
        // which clears them again.
        assertEquals("删除(3)", text(R.id.bottom_delete));
        assertEquals(View.VISIBLE, steps.main.findViewById(R.id.bottom_cancelall).getVisibility());
        steps.click(steps.main.findViewById(R.id.bottom_cancelall));
        assertEquals("删除(0)", text(R.id.bottom_delete));

        steps.tap(steps.list(), steps.row("青云剑歌"));
        steps.tap(steps.list(), steps.row("星海归途"));
        assertEquals("删除(2)", text(R.id.bottom_delete));
        steps.click(steps.main.findViewById(R.id.bottom_move));
        assertTrue(steps.host.toasts().contains("收藏成功"));
        // The collect is checked on the server side as well: the bookcase for that id must now
        // hold both book ids.
        assertTrue(ShelfSteps.bookcase("10003").containsAll(Arrays.asList("1001", "1003")));
        assertBatchBarGone();

        // the favourites page shows them; move both into a folder from the bar, then delete one
        steps.goToPage(1);
        assertTrue(steps.names().toString(), steps.names().containsAll(Arrays.asList("青云剑歌", "星海归途")));
        enterBatchMode();
        // On the favourites page the same bar button reads as a plain move, which opens the folder
        // chooser instead of collecting.
        assertEquals("移动", text(R.id.bottom_move));
        steps.tap(steps.list(), steps.row("青云剑歌"));
        steps.tap(steps.list(), steps.row("星海归途"));
        steps.click(steps.main.findViewById(R.id.bottom_move));
        Dialog chooser = ShelfSteps.dialog();
        ((EditText) chooser.findViewById(R.id.new_folder_edit)).setText("在读");
        steps.click(chooser.findViewById(R.id.new_folder_button));
        // Row 1 of the chooser is tapped after the folder is created; the checks below show the
        // books landed in that folder, which now heads the page with two works.
        steps.tap((ListView) chooser.findViewById(R.id.dialog_favorites_category_layout_lv_bookfav), 1);
        assertEquals("在读", steps.names().get(0));
        assertEquals(Arrays.asList("作品数：2本"), ShelfSteps.texts(steps.list().getChildAt(0), R.id.book_record));
        assertBatchBarGone();

        enterBatchMode();
        // In batch mode a tap on a folder row opens its own list, and rows in that list are
        // selected the same way.
        steps.click(steps.list().getChildAt(0).findViewById(R.id.folder_list_click));
        ListView inFolder = steps.page().findViewById(R.id.fav_category_list_view);
        steps.tap(inFolder, 0);
        String deleted = ShelfSteps.texts(inFolder, R.id.book_name).get(0);
        steps.click(steps.main.findViewById(R.id.bottom_delete));
        steps.click(ShelfSteps.dialog().findViewById(R.id.delete_ok));
        assertBatchBarGone();
        String deletedId = "青云剑歌".equals(deleted) ? "1001" : "1003";
        assertFalse(ShelfSteps.bookcase("10003").contains(deletedId));
        assertFalse(AppManager.getInstance().isFavorite("10003", deletedId));
        assertEquals(Arrays.asList("作品数：1本"), ShelfSteps.texts(steps.list().getChildAt(0), R.id.book_record));

        // history: delete the checked book, then enter and leave with the cancel button
        steps.goToPage(0);
        enterBatchMode();
        steps.tap(steps.list(), steps.row("长安月下"));
        // On the history page delete acts at once, without the confirm dialog the folder needed.
        steps.click(steps.main.findViewById(R.id.bottom_delete));
        assertFalse(steps.names().contains("长安月下"));
        assertFalse(AppManager.getInstance().isHistory("1002"));
        assertBatchBarGone();

        enterBatchMode();
        steps.click(steps.main.findViewById(R.id.cancel_edit));
        assertBatchBarGone();
        assertEquals(View.GONE, steps.main.findViewById(R.id.cancel_edit).getVisibility());
        // Two of the three history books remain after one was deleted.
        assertEquals(2, steps.names().size());
        // out of batch mode a tap opens the book again
        steps.tap(steps.list(), 0);
        // Out of batch mode a row tap opens a book, so a new screen comes to the front.
        assertTrue(String.valueOf(steps.host.front()), steps.host.front() != steps.main);
    }

    /**
     * Opens batch mode through the shelf menu and asserts that the bottom bar appeared.
     */
    private void enterBatchMode() {
        steps.click(steps.main.findViewById(R.id.menu));
        steps.click(steps.main.findViewById(R.id.batch_manage));
        assertEquals(View.VISIBLE, steps.main.findViewById(R.id.bottom_view).getVisibility());
    }

    private void assertBatchBarGone() {
        assertEquals(View.GONE, steps.main.findViewById(R.id.bottom_view).getVisibility());
    }

    private String text(int id) {
        return ((TextView) steps.main.findViewById(id)).getText().toString();
    }
}
