package com.nornenex.bookread.page;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.nornenex.account.R;
import com.nornenex.bookread.view.ReadView;
import com.nornenex.bookread.view.menu.SettingViewPager;
import com.nornenex.start.AppHost;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * What a reader does on the reading screen, for the tests of this area: open a book from the
 * shelf or from a file, tap and drag the page, long-press it, open the menu and its windows; and
 * what the page then shows.
 */
final class ReaderSteps {

    final AppHost host = new AppHost();
    Activity main;
    Activity reader;

    /** The app from its launcher, the shelf tab, then the book's row: the reader with its first page. */
    Activity openFromShelf(String bookName) {
        main = host.start(host.launcherIntent());
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("bookshelf");
        host.settle();
        return openRow(bookName);
    }

    /** Taps the book's row on the shelf shown (the history list) and lets the reader open. */
    Activity openRow(String bookName) {
        View row = AppHost.findByText(main.getWindow().getDecorView(), bookName);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        reader = host.settle();
        dismissHelp();
        return reader;
    }

    /** A file shown by another app (a VIEW intent), as a file manager opens it. */
    Activity openFile(File file) {
        reader = host.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "*/*"));
        dismissHelp();
        return reader;
    }

    /** The tap-zone help shows over the first page once: a tap takes it away. */
    private void dismissHelp() {
        if (!(reader instanceof ReadActivity)) {
            return;
        }
        View help = reader.findViewById(R.id.read_view_help);
        if (help != null && help.getVisibility() == View.VISIBLE) {
            tap(width() / 2f, height() / 2f);
        }
    }

    ReadView readView() {
        return AppHost.findView(reader.getWindow().getDecorView(), ReadView.class);
    }

    ReadModel model() {
        try {
            Field field = ReadActivity.class.getDeclaredField("readModel");
            field.setAccessible(true);
            return (ReadModel) field.get(reader);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    int width() {
        return readView().getWidth();
    }

    int height() {
        return readView().getHeight();
    }

    /** The text lines of the page shown (none on a pay, login, loading or error page). */
    List<String> pageLines() {
        model().generatePageLines();
        return model().getCurrentPageContent();
    }

    String pageText() {
        List<String> lines = pageLines();
        return lines == null ? "" : String.join("", lines);
    }

    String chapterName() {
        return model().getCurrentChapter().getName();
    }

    /** A finger down and up on the window at a point, then the app runs a while. */
    void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, x, y);
        touch(MotionEvent.ACTION_UP, now + 60, x, y);
        run(1500);
    }

    /** The right middle of the page, clear of the chapter-end link under the text. */
    void tapNext() {
        tap(width() * 5 / 6f, height() / 2f);
    }

    /** Taps the next page until the chapter shows (at most 12 taps); false when it never does. */
    boolean nextUntil(String chapter) {
        for (int i = 0; i < 12 && !chapter.equals(chapterName()); i++) {
            tapNext();
        }
        return chapter.equals(chapterName());
    }

    void tapPrev() {
        tap(width() / 6f, height() / 2f);
    }

    void tapMenu() {
        tap(width() / 2f, height() / 2f);
    }

    /** A finger drawn across the page from one point to another in steps, then lifted. */
    void drag(float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, fromX, fromY);
        for (int i = 1; i <= 10; i++) {
            run(20);
            touch(MotionEvent.ACTION_MOVE, now + i * 20, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, now + 240, toX, toY);
        run(2000);
    }

    void dragNext() {
        drag(width() * 0.8f, height() / 2f, width() * 0.15f, height() / 2f);
    }

    void dragPrev() {
        drag(width() * 0.2f, height() / 2f, width() * 0.85f, height() / 2f);
    }

    /** A finger held still on the page past the long-press time, then drawn to a second point. */
    void longPressAndDrag(float x, float y, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, x, y);
        run(900);
        touch(MotionEvent.ACTION_MOVE, now + 950, (x + toX) / 2, (y + toY) / 2);
        run(100);
        touch(MotionEvent.ACTION_MOVE, now + 1000, toX, toY);
        run(100);
        touch(MotionEvent.ACTION_UP, now + 1050, toX, toY);
        run(500);
    }

    private void touch(int action, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        reader.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Runs the main thread for about ms of its clock while the app's own threads (server calls,
     * timers) get real time, drawing the window now and then as the display does, since the
     * reader's animations move on with the frames drawn.
     */
    void run(int ms) {
        View decor = reader.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        for (int t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(new Canvas(frame));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Opens the menu with a tap in the middle of the page. */
    void openMenu() {
        tapMenu();
    }

    /** A button of the reading menu, the menu opened first when it is closed. */
    void menuClick(int id) {
        if (reader.findViewById(R.id.read_view_menu).getVisibility() != View.VISIBLE) {
            openMenu();
        }
        reader.findViewById(id).performClick();
        run(1000);
    }

    /** The menu's settings button: the settings window with its two pages. */
    SettingViewPager openSettings() {
        openMenu();
        reader.findViewById(R.id.read_menu_bottom_setting).performClick();
        run(1000);
        return AppHost.findView(reader.getWindow().getDecorView(), SettingViewPager.class);
    }

    /** Settings, its second page, then one of the page's buttons. */
    void clickOnSecondSettingsPage(int id) {
        SettingViewPager pager = openSettings();
        pager.setCurrentItem(1);
        run(500);
        pager.findViewById(id).performClick();
        run(1000);
    }

    /** Leaves the reader with the back key, as a user does, and lets the app settle. */
    Activity back() {
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return host.settle();
    }

    void picture(String name) {
        try {
            AppHost.savePicture(reader, new File("target/" + name + ".png"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
