/*
 * Runs one reading session against a generated text file: the settings window's font size, line
 * spacing, brightness, a preset background, a picked colour and a downloaded font are changed one
 * by one, and each change is checked on the page lines, the window's brightness or a page pixel.
 * The book is then left with back and opened again from the same file, and every value plus the
 * exact page lines must match. All helpers go through the shared steps object, whose reader is
 * only set by openFile, so that call has to come first.
 */
package com.nornenex.bookread.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nornenex.account.R;
import com.nornenex.app.NewProcessApplication;
import com.nornenex.bookread.view.menu.ColorPickerView;
import com.nornenex.bookread.view.menu.SettingViewPager;
import com.nornenex.bookread.view.menu.WindowSetFont;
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
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The settings window's first page: each change shows on the page and is kept for the next open. */
@RunWith(ServerRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = NewProcessApplication.class)
public class SettingsTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final ReaderSteps steps = new ReaderSteps();

    @Test
    public void changesShowOnThePageAndStayForTheNextOpen() throws IOException {
        File book = book();
        steps.openFile(book);
        SettingViewPager settings = steps.openSettings();

        // Bigger type fits fewer characters on a line, so the same line must shrink after the
        // three clicks.
        int lineChars = firstTextLine().length();
        click(settings, R.id.read_menu_adjust_font_size_big);
        click(settings, R.id.read_menu_adjust_font_size_big);
        click(settings, R.id.read_menu_adjust_font_size_big);
        assertEquals("21", ((android.widget.TextView) settings.findViewById(R.id.read_menu_adjust_font_size_txt)).getText().toString());
        assertTrue(firstTextLine().length() < lineChars);

        // Sparser spacing leaves fewer lines on a page, which works only because the book fills
        // more than one page.
        int lines = steps.pageLines().size();
        click(settings, R.id.read_menu_adjust_linespace_sparse);
        assertTrue(steps.pageLines().size() < lines);

        int day = ReadSettings.getInstance().getDayBrightness();
        click(settings, R.id.read_menu_adjust_bright_big);
        // The day brightness is a percent and the window takes a fraction: with day at 50, one
        // click gives (50 + 5) / 100 = 0.55.
        assertEquals((day + 5) / 100f, steps.reader.getWindow().getAttributes().screenBrightness, 0.001f);

        // the fourth background of the strip
        int paper = pixel();
        ((ViewGroup) settings.findViewById(R.id.read_menu_bg)).getChildAt(3).findViewById(R.id.read_bg_img).performClick();
        // The page is redrawn before the pixel is read again.
        steps.run(500);
        assertNotEquals(paper, pixel());

        // the last one opens the colour picker: a touch on its colours, then done
        ViewGroup strip = settings.findViewById(R.id.read_menu_bg);
        // The strip's last item opens the colour picker instead of setting a background.
        strip.getChildAt(strip.getChildCount() - 1).findViewById(R.id.read_bg_img).performClick();
        steps.run(500);
        ColorPickerView picker = AppHost.findView(steps.reader.getWindow().getDecorView(), ColorPickerView.class);
        // The touch goes straight to the picker at 40% of its width and half its height, which
        // picks whatever colour is drawn there.
        touch(picker, picker.getWidth() * 0.4f, picker.getHeight() * 0.5f);
        steps.reader.findViewById(R.id.read_menu_color_picker_complete_btn).performClick();
        steps.run(500);
        int custom = ReaderSettings.getInstance().getBackgroundColor();
        assertEquals(11, ReadSettings.getInstance().getCurrentMode());
        assertEquals(custom, pixel());

        // a font from the site: its row in the font window downloads it, a second tap takes it,
        // then the window is closed
        settings = steps.openSettings();
        settings.findViewById(R.id.read_menu_adjust_font_style_btn).performClick();
        steps.run(1000);
        WindowSetFont fontWindow = AppHost.findView(steps.reader.getWindow().getDecorView(), WindowSetFont.class);
        View row = fontRow(fontWindow, "信黑体");
        assertEquals("点击下载", ((android.widget.TextView) row.findViewById(R.id.progress_txt)).getText().toString());
        row.performClick();
        File font = new File(Environment.getExternalStorageDirectory(), "novelread/信黑体.ttf");
        // The download runs on the app's own threads, so up to 50 rounds of 200 ms of main clock
        // each are given while waiting for the file to appear.
        for (int i = 0; i < 50 && !font.exists(); i++) {
            steps.run(200);
        }
        // The saved font must be the same bytes as the file the test server sends.
        assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/standin/server/data/font.ttf").toPath()),
                Files.readAllBytes(font.toPath())));
        // The row already holds the downloaded font, so this tap chooses it.
        row.performClick();
        fontWindow.findViewById(R.id.read_set_font_x).performClick();
        steps.run(1000);
        assertEquals("信黑体", ReadSettings.getInstance().getFontName());
        assertNotEquals(Typeface.DEFAULT, ReadSettings.getInstance().getTypeface());
        // Kept as the reference layout with every setting applied, to compare after the reopen.
        List<String> shown = steps.pageLines();

        // the next open of the book shows it the same way
        steps.back();
        // Opening the same file again must bring back each setting set above.
        steps.openFile(book);
        assertEquals(21, ReadSettings.getInstance().getTextSize());
        assertEquals("信黑体", ReadSettings.getInstance().getFontName());
        assertNotEquals(Typeface.DEFAULT, ReadSettings.getInstance().getTypeface());
        assertEquals((day + 5) / 100f, steps.reader.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(11, ReadSettings.getInstance().getCurrentMode());
        assertEquals(custom, pixel());
        assertEquals(shown, steps.pageLines());
    }

    /**
     * Builds a heading and 40 numbered paragraphs, written as UTF-8 into the temporary folder
     * under the book's title, so the page is full and a size or spacing change alters its lines.
     */
    private File book() throws IOException {
        StringBuilder text = new StringBuilder("第一章 雨巷\n");
        for (int i = 0; i < 40; i++) {
            text.append("　　第").append(i).append("段：撑着油纸伞，独自彷徨在悠长、悠长又寂寥的雨巷。\n");
        }
        File book = new File(folder.getRoot(), "雨巷.txt");
        try (OutputStream out = new FileOutputStream(book)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        return book;
    }

    private static View fontRow(WindowSetFont fontWindow, String name) {
        // Rows are matched by their font_name text; when none matches, an AssertionError names the
        // font.
        ViewGroup rows = fontWindow.findViewById(R.id.font_list_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.widget.TextView title = rows.getChildAt(i).findViewById(R.id.font_name);
            if (name.contentEquals(title.getText())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    private String firstTextLine() {
        // Index 1 is the page's second line, so the page must hold at least two.
        return steps.pageLines().get(1);
    }

    private int pixel() {
        // Two pixels in from the left at half height sits in the margin, so it reads the
        // background rather than text.
        return steps.model().getCurrentBitmap().getPixel(2, steps.height() / 2);
    }

    private void click(View settings, int id) {
        settings.findViewById(id).performClick();
        // The 500 ms let the change reach the page before the next check.
        steps.run(500);
    }

    private void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The up event is stamped 50 ms after down, and both go to the view itself rather than
        // through the window.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        steps.run(300);
    }
}
