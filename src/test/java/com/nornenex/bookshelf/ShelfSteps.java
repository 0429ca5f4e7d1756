package com.nornenex.bookshelf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebService;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.start.AppHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What a user does on the bookshelf tab, for the tests of this area: open the tab, go to a page,
 * read the rows shown, tap and long-press them; and what the login screen leaves behind.
 */
final class ShelfSteps {

    final AppHost host = new AppHost();
    Activity main;

    /** Starts the app from its launcher and taps the shelf tab. */
    Activity openShelf() {
        main = host.start(host.launcherIntent());
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("bookshelf");
        host.settle();
        return main;
    }

    ViewPager pager() {
        return main.findViewById(R.id.bookshelf_viewpager);
    }

    /** Swipes the shelf's pager to the page (0 history, 1 favourites, 2 local). */
    void goToPage(int page) {
        ViewPager pager = pager();
        pager.setCurrentItem(page, true);
        // the pager's scroll moves on with the frames drawn, and settles on the frame after its end
        View decor = main.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            decor.draw(new Canvas(frame));
        }
        host.settle();
    }

    /** The page shown now. */
    View page() {
        ViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    ListView list() {
        return page().findViewById(R.id.shelf_list_view);
    }

    /** The book names of the rows shown on the page, in order. */
    List<String> names() {
        return texts(list(), R.id.book_name);
    }

    /** The position of the row showing the book name. */
    int row(String name) {
        int position = names().indexOf(name);
        if (position < 0) {
            throw new AssertionError(name + " is not shown: " + names());
        }
        return position;
    }

    static List<String> texts(View root, int id) {
        return com.nornenex.bookread.updown.ReaderSteps.texts(root, id);
    }

    void tap(AbsListView list, int position) {
        shadowOf(list).performItemClick(position);
        host.settle();
    }

    void longPress(AbsListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        host.settle();
    }

    void click(View view) {
        view.performClick();
        host.settle();
    }

    /**
     * What the system does when an activity started for a result finishes: the result reaches
     * the one that asked for it.
     */
    Activity backWithResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        return host.settle();
    }

    /** The latest dialog shown. */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The user has allowed the app to use the phone's storage. */
    static void allowStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
    }

    /** The phone's shared storage is in place (a mounted SD card). */
    static File storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Environment.getExternalStorageDirectory();
    }

    /** The phone is on a Wi-Fi network, with this host's loopback address as its own. */
    static void onWifi() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        WifiInfo info = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
    }

    /** Signs in with the name and password, as the login screen does, and keeps what it keeps. */
    /** A book put in the user's bookcase elsewhere (the site, another phone). */
    static void addToBookcase(String userId, String bookId) {
        WebService.setBookcase(new WebWrapper.SetBookcaseReq("0", userId, bookId, 6), new WebWrapper.SetBookcaseCb() {
            @Override
            public void onSetBookcase(int code, WebWrapper.SetBookcaseRsp rsp) {
            }
        });
    }

    /** The ids in the user's bookcase on the server, latest first. */
    static List<String> bookcase(String userId) {
        final List<String> ids = new ArrayList<>();
        WebService.getBookcaseList(new WebWrapper.GetBookcaseListReq(userId, 0, 99999), new WebWrapper.GetBookcaseListCb() {
            @Override
            public void onGetBookcaseList(int code, WebWrapper.GetBookcaseListRsp rsp) {
                if (rsp != null && rsp.Data != null) {
                    for (Entity.Book book : rsp.Data) {
                        ids.add(book.Id);
                    }
                }
            }
        });
        return ids;
    }
}
