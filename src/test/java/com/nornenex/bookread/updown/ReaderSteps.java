package com.nornenex.bookread.updown;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebService;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookread.page.BookReadModel;
import com.nornenex.start.AppHost;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What a reader does for the tests of the up-down, voice and directory areas: open a book from
 * the shelf, touch and drag the page, open the menus and lists, and what the login screen keeps.
 */
public final class ReaderSteps {

    public final AppHost host = new AppHost();

    /** Starts the app from its launcher and taps the shelf tab; returns the main screen. */
    public Activity openShelf() {
        Activity main = host.start(host.launcherIntent());
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("bookshelf");
        return host.settle();
    }

    /** Taps the shelf row of the book and runs the app until the reader settles. */
    public Activity openBook(String name) {
        View text = AppHost.findByText(host.front().getWindow().getDecorView(), name);
        ListView list = listOf(text);
        list.performItemClick(rowOf(text), list.getPositionForView(text), 0);
        return host.settle();
    }

    /** Long-presses the shelf row of the book and picks the item of its menu. */
    public Activity shelfMenu(String name, String item) {
        View text = AppHost.findByText(host.front().getWindow().getDecorView(), name);
        longPress(listOf(text), listOf(text).getPositionForView(text));
        return pick(item);
    }

    /** Picks the item in the list of the dialog shown last. */
    public Activity pick(String item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View text = AppHost.findByText(dialog.getWindow().getDecorView(), item);
        ListView list = listOf(text);
        shadowOf(list).performItemClick(list.getPositionForView(text));
        return host.settle();
    }

    /** Taps the row of a list that shows the text, and runs the app until it settles. */
    public Activity tapRow(Activity activity, String text) {
        View view = AppHost.findByText(activity.getWindow().getDecorView(), text);
        ListView list = listOf(view);
        shadowOf(list).performItemClick(list.getPositionForView(view));
        return host.settle();
    }

    public void longPress(AbsListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        host.settle();
    }

    /** A finger down and up at the fractions of the view's size; the main thread runs on for ms. */
    public void tap(View view, float fx, float fy, long ms) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() * fx;
        float y = view.getHeight() * fy;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(ms);
    }

    /** A key pressed and let go, as the phone's keys send it to the activity in front. */
    public void key(Activity activity, int code) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
    }

    /** The back key, and the app run until it settles. */
    public void back(Activity activity) {
        key(activity, KeyEvent.KEYCODE_BACK);
        host.settle();
    }

    /** A finger drawn slowly from one height to another (fractions of the view's height). */
    public void drag(View view, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float from = view.getHeight() * fromY;
        float to = view.getHeight() * toY;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 100, MotionEvent.ACTION_MOVE, x,
                    from + (to - from) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1200, MotionEvent.ACTION_UP, x, to, 0));
        idle(1000);
    }

    /** Runs the main thread for ms of its clock, drawing a frame every 100 ms as a screen does. */
    public void idle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Activity front = host.front();
            if (front != null) {
                View decor = front.getWindow().getDecorView();
                if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                    decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
        }
    }

    /**
     * Waits (real time, up to 10 s) until the model has its chapter, running only the main
     * thread's work that is due, so the clock (and a voice reading by it) does not move on.
     */
    public void awaitLoaded(BookReadModel model) {
        long end = System.currentTimeMillis() + 10000;
        do {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (model.isLoading() && System.currentTimeMillis() < end);
    }

    /** Taps the tab of a directory screen with the title. */
    public void tab(Activity activity, String title) {
        ((View) AppHost.findByText(activity.getWindow().getDecorView(), title).getParent()).performClick();
        idle(1000);
        host.settle();
    }

    /** The reader's model (the up-down ReadPresenter or the page ReadModel). */
    public static BookReadModel model(Activity reader) {
        return (BookReadModel) field(reader, "readModel");
    }

    public static Object field(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // the field is declared higher up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static ListView listOf(View view) {
        View v = view;
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return (ListView) v.getParent();
    }

    static View rowOf(View view) {
        View v = view;
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The texts of the shown views with the id under root, in order. */
    public static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View view, int id, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }
}
