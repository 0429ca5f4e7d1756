/*
 * Exercises the reading menu's buttons through ReaderSteps. For a shelf book it covers the
 * bookmark button pressed twice, the directory, detail and download pages with the extras they
 * receive, and night and day checked on the rendered bitmap. For a generated local book it covers
 * the chapter buttons, the progress bar and the download refusal. The helpers keep each button's
 * order: click through the menu, take the settled front activity, then finish it and confirm the
 * reader is back.
 */
package com.nornenex.bookread.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.app.NewProcessApplication;
import com.nornenex.bookdir.XXSYBookDirActivity;
import com.nornenex.download.XXSYBookDownloadActivity;
import com.nornenex.online.XXSYBookDetailActivity;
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

/** The reading menu: a tap in the middle of the page opens it. */
@RunWith(ServerRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = NewProcessApplication.class)
public class ReadMenuTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final ReaderSteps steps = new ReaderSteps();

    @Test
    public void menuOfASiteBookMarksOpensItsPagesAndSwitchesNight() {
        steps.openFromShelf("青云剑歌");

        click(R.id.read_menu_top_bookmark_img);
        assertTrue(steps.host.toasts().toString(), steps.host.toasts().contains("书签保存成功"));
        // A second save at the same place is refused with a toast instead of adding a duplicate.
        click(R.id.read_menu_top_bookmark_img);
        assertTrue(steps.host.toasts().toString(), steps.host.toasts().contains("书签已存在！"));

        Activity directory = open(R.id.read_menu_bottom_directory);
        assertTrue(String.valueOf(directory), directory instanceof XXSYBookDirActivity);
        assertEquals("1001", directory.getIntent().getStringExtra("bookid"));
        // The directory receives the book id and the id of the chapter being read, 1001001 for the
        // first chapter of book 1001.
        assertEquals("1001001", directory.getIntent().getStringExtra("currentchapterid"));
        leave(directory);

        Activity detail = open(R.id.read_menu_bottom_detail);
        assertTrue(String.valueOf(detail), detail instanceof XXSYBookDetailActivity);
        // The detail URL is the book-detail base plus the book id and a stat_page tag.
        assertEquals(UrlConstants.bookDetailUrl + "1001&stat_page=6_detail_p503",
                detail.getIntent().getStringExtra("web_activity_url"));
        leave(detail);

        Activity download = open(R.id.read_menu_bottom_download);
        assertTrue(String.valueOf(download), download instanceof XXSYBookDownloadActivity);
        assertEquals("1001", download.getIntent().getStringExtra("bookId"));
        leave(download);

        // night: the setting is kept and the page is drawn dark; day brings the light page back
        int day = brightness(steps.model().getCurrentBitmap().getPixel(2, steps.height() / 2));
        click(R.id.read_menu_bottom_night);
        assertTrue(ReadSettings.getInstance().isNightMode());
        // Night must at least halve the sum of the colour channels, and day must restore the exact
        // value.
        assertTrue(brightness(steps.model().getCurrentBitmap().getPixel(2, steps.height() / 2)) < day / 2);
        click(R.id.read_menu_bottom_day);
        assertFalse(ReadSettings.getInstance().isNightMode());
        assertEquals(day, brightness(steps.model().getCurrentBitmap().getPixel(2, steps.height() / 2)));
    }

    @Test
    public void chapterButtonsAndTheProgressBarMoveThroughALocalBook() throws IOException {
        StringBuilder text = new StringBuilder();
        for (String title : new String[]{"第一章 春", "第二章 夏", "第三章 秋", "第四章 冬"}) {
            text.append(title).append('\n');
            for (int i = 0; i < 8; i++) {
                // substring(4) keeps only the season, so paragraphs read e.g. 春天的第0段.
                text.append("　　").append(title.substring(4)).append("天的第").append(i).append("段，风从山那边吹过来。\n");
            }
        }
        File book = new File(folder.getRoot(), "四季.txt");
        try (OutputStream out = new FileOutputStream(book)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        steps.openFile(book);

        click(R.id.read_menu_bottom_next_chap);
        assertEquals("第二章 夏", steps.chapterName());
        click(R.id.read_menu_bottom_next_chap);
        click(R.id.read_menu_bottom_pre_chap);
        assertEquals("第二章 夏", steps.chapterName());

        // the bar dragged to 80%: the chapter there, and the bar set to where the book now is
        steps.openMenu();
        SeekBar bar = steps.reader.findViewById(R.id.read_menu_bottom_adjust_chapter_seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The start and stop calls are made by hand around setProgress, as a drag would make them;
        // setProgress alone reports no start or stop of tracking.
        listener.onStartTrackingTouch(bar);
        // 80 of the bar's 0–100 range falls in the fourth of the four chapters.
        bar.setProgress(80);
        listener.onStopTrackingTouch(bar);
        steps.run(1000);
        assertEquals("第四章 冬", steps.chapterName());
        // After the jump the bar is reset to the start of the fourth chapter: index 3 of 4
        // chapters gives 3 × 100 / 4 = 75.
        assertEquals(75, bar.getProgress());

        // a local book cannot be downloaded
        steps.reader.findViewById(R.id.read_menu_bottom_download).performClick();
        // A TXT book opened from a file has no site id, so the download button only shows this
        // toast.
        assertTrue(steps.host.toasts().toString(), steps.host.toasts().contains("本地书籍不支持此功能"));
    }

    /** Opens the menu (unless it shows) and clicks one of its buttons. */
    private void click(int id) {
        steps.menuClick(id);
    }

    private Activity open(int id) {
        click(id);
        // The settled front activity is the page the button opened, which callers check by type.
        return steps.host.settle();
    }

    /** The back key on a page the menu opened: the reader is in front again. */
    private void leave(Activity activity) {
        activity.finish();
        // Finishing the opened page must bring the reader back to the front before the next button
        // is tried.
        assertTrue(steps.host.settle() instanceof ReadActivity);
    }

    private static int brightness(int color) {
        // Sum of the three channels, 0 to 765; alpha is ignored.
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }
}
