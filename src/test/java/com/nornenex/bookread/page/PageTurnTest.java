/*
 * Switches the reader through four page-turn modes from the settings' second page on one generated
 * UTF-8 book. For each mode, it checks that the read view and ReadSettings agree on the mode. It
 * then turns forward and back by tap and by drag, comparing page texts, so each mode must move
 * exactly one page each way.
 */
package com.nornenex.bookread.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.nornenex.account.R;
import com.nornenex.app.NewProcessApplication;
import com.nornenex.bookread.view.PageTurnMode;
import com.nornenex.start.ServerRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Each turn mode of the settings' second page turns forward and back by tap and by drag. */
@RunWith(ServerRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = NewProcessApplication.class)
public class PageTurnTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final ReaderSteps steps = new ReaderSteps();

    @Test
    public void everyModeTurnsByTapAndByDrag() throws IOException {
        StringBuilder text = new StringBuilder("第一章 长夜\n");
        // Eighty paragraphs give enough pages for four modes, each moving on a page and then
        // turning forward and back.
        for (int i = 0; i < 80; i++) {
            text.append("　　第").append(i).append("段：夜很长，灯很暗，远处有人在唱一支古老的歌。\n");
        }
        File book = new File(folder.getRoot(), "长夜.txt");
        try (OutputStream out = new FileOutputStream(book)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        steps.openFile(book);

        // buttons and modes are parallel arrays: the button at index i must select modes[i].
        int[] buttons = {R.id.read_menu_turn_page_3d, R.id.read_menu_turn_page_smooth,
                R.id.read_menu_turn_page_cover, R.id.read_menu_turn_page_no_effect};
        PageTurnMode[] modes = {PageTurnMode.MODE_3D, PageTurnMode.MODE_SMOOTH, PageTurnMode.MODE_COVER,
                PageTurnMode.MODE_NO_EFFECT};
        for (int i = 0; i < buttons.length; i++) {
            steps.clickOnSecondSettingsPage(buttons[i]);
            // a tap above the settings window closes it
            steps.tap(steps.width() / 2f, 5);
            assertEquals(modes[i], steps.readView().getPageTurningMode());
            // The stored setting is the mode's ordinal, so reordering PageTurnMode would change
            // what is saved.
            assertEquals(modes[i].ordinal(), ReadSettings.getInstance().getPageMode());

            String page = steps.pageText();
            steps.tapNext();
            String next = steps.pageText();
            assertNotEquals(modes[i] + " tap", page, next);
            steps.tapPrev();
            assertEquals(modes[i] + " tap back", page, steps.pageText());
            steps.dragNext();
            // A forward drag from the first page must reach the same page the forward tap reached.
            assertEquals(modes[i] + " drag", next, steps.pageText());
            steps.dragPrev();
            // The backward drag must return to the starting page, so the mode turns exactly one
            // page each way.
            assertEquals(modes[i] + " drag back", page, steps.pageText());
            // on to a fresh page for the next mode
            steps.tapNext();
        }
    }
}
