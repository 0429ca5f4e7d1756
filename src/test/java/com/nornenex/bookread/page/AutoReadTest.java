/*
 * Drives auto-read end to end through ReaderSteps. A generated UTF-8 book is opened, auto-read is
 * switched on from the settings' second page, and time is let pass so the page turns by itself. A
 * tap then brings up the auto-read menu. The test checks that its speed buttons change both the
 * shown number and ReadSettings, then stops auto-read and expects the page to stay put.
 */
package com.nornenex.bookread.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.NewProcessApplication;
import com.nornenex.bookread.view.menu.WindowAutoReadMenu;
import com.nornenex.start.AppHost;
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

/** Auto-read: the button on the settings' second page starts it; a tap on the page opens its menu. */
@RunWith(ServerRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = NewProcessApplication.class)
public class AutoReadTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final ReaderSteps steps = new ReaderSteps();

    @Test
    public void autoReadTurnsPagesChangesSpeedAndStops() throws IOException {
        StringBuilder text = new StringBuilder("第一章 远山\n");
        // Sixty numbered paragraphs make the book longer than one page, so a turn has somewhere to
        // go and each page's text differs.
        for (int i = 0; i < 60; i++) {
            text.append("　　第").append(i).append("段：远山如黛，近水含烟，小船慢慢地划过了湖心。\n");
        }
        File book = new File(folder.getRoot(), "远山.txt");
        try (OutputStream out = new FileOutputStream(book)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        steps.openFile(book);
        String first = steps.pageText();

        steps.clickOnSecondSettingsPage(R.id.read_menu_auto_read);
        assertTrue(steps.readView().isAutoTurning());
        // the next page comes by itself
        steps.run(20000);
        assertNotEquals(first, steps.pageText());

        // a tap pauses it and shows its menu: faster
        steps.tapMenu();
        WindowAutoReadMenu menu = AppHost.findView(steps.reader.getWindow().getDecorView(), WindowAutoReadMenu.class);
        assertNotNull(menu);
        TextView speed = menu.findViewById(R.id.autoread_speed);
        int before = Integer.parseInt(speed.getText().toString());
        menu.findViewById(R.id.bookcontent_layout_accelerate).performClick();
        // Accelerate adds one to both the label and the setting: with 5 shown, both then read 6.
        assertEquals(String.valueOf(before + 1), speed.getText().toString());
        assertEquals(before + 1, ReadSettings.getInstance().getAutoTurnPageSpeed());
        menu.findViewById(R.id.bookcontent_layout_decelerate).performClick();
        menu.findViewById(R.id.bookcontent_layout_decelerate).performClick();
        // Two decelerate clicks from before + 1 land on before - 1, e.g. 6 to 5 to 4 when before
        // was 5.
        assertEquals(before - 1, ReadSettings.getInstance().getAutoTurnPageSpeed());

        // stop: the page stays where auto-read left it
        menu.findViewById(R.id.stop_autoread).performClick();
        steps.run(1000);
        assertFalse(steps.readView().isAutoTurning());
        String stopped = steps.pageText();
        // A further wait after the stop; unchanged text shows that no turn came after it.
        steps.run(3000);
        assertEquals(stopped, steps.pageText());
    }
}
