package com.nornenex.bookcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nornenex.account.NetworkUtil;
import com.nornenex.account.R;
import com.nornenex.app.NewProcess;
import com.nornenex.bookcity.data.BookHorizontalView;
import com.nornenex.bookcity.data.BookVerticalView;
import com.nornenex.bookcity.data.HeadView;
import com.nornenex.bookcity.data.NavigateItemView;
import com.nornenex.bookcity.data.TypeView;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;
import com.nornenex.view.autolayout.XXSYWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The book city tab as a user sees it: the channel strip and each channel's cards from the stand-in
 * server, the web channel, and pull to refresh with the cache and the bundled pages behind it.
 */
@RunWith(ServerRunner.class)
public class BookCityTest {

    @Test
    public void eachChannelShowsItsCardsFromTheServerAndTheWebChannelLoadsItsPage() throws Exception {
        AppHost host = new AppHost();
        Activity main = host.start(host.launcherIntent());
        ViewPager pager = main.findViewById(R.id.bookcity_viewpager);

        // 精选: the server's page (its section titles are not in the bundled asset), kept as the cache
        RecyclerView cards = recyclerOf(pager, 0);
        List<View> shown = scrollThrough(host, cards);
        assertTrue(hasCell(shown, NavigateItemView.class, "排行"));
        assertTrue(hasCell(shown, HeadView.class, "精品推荐"));
        assertTrue(hasCell(shown, BookHorizontalView.class, "青云剑歌"));
        assertTrue(hasCell(shown, BookVerticalView.class, "雾山探案录"));
        assertTrue(NetworkUtil.readCache("book_city_0", "nornenex").contains("新书上架"));

        // 男生: loaded when its tab is tapped
        main = host.tap(AppHost.findByText(main.findViewById(R.id.bookcity_pagerslidingtabstrip), "男生"));
        assertEquals(1, pager.getCurrentItem());
        List<View> male = scrollThrough(host, recyclerOf(pager, 1));
        assertTrue(hasCell(male, TypeView.class, "玄幻"));
        assertTrue(hasCell(male, BookHorizontalView.class, "星海归途"));

        // 书库: a web channel, the site's book city page with the app's headers
        host.tap(AppHost.findByText(main.findViewById(R.id.bookcity_pagerslidingtabstrip), "书库"));
        assertEquals(3, pager.getCurrentItem());
        XXSYWebView web = (XXSYWebView) find(pager.getChildAt(3), XXSYWebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(ServerRunner.server().getAddress() + "/book/default", url);
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals("6", headers.get("xxsysite"));
        assertEquals("Android", headers.get("xxsysys"));
        assertTrue(headers.containsKey("xxsysessioncode"));

        // a link of the page loads in it; a pull brings the channel's own page back
        String find = ServerRunner.server().getAddress() + "/book/find";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, find));
        assertEquals(find, shadowOf(web).getLastLoadedUrl());
        pull(host, (SwipeRefreshLayout) pager.getChildAt(3).findViewById(R.id.find_refresh_layout));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // a book's link opens the book page
        String book = ServerRunner.server().getAddress() + "/Info?bookid=1006";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, book);
        Activity detail = host.settle();
        assertTrue(detail instanceof com.nornenex.online.XXSYBookDetailActivity);
        assertEquals(book, detail.getIntent().getStringExtra("web_activity_url"));
    }

    @Test
    public void cachedPageShowsOfflineAndPullToRefreshBringsTheServersPage() {
        String server = ServerRunner.server().getAddress();
        // a page an earlier run kept; channel 男生 has none, so it shows the bundled asset
        NetworkUtil.writeCache("[{\"type\":\"container-oneColumn\",\"items\":[{\"type\":\"navigation-view\","
                + "\"Title\":\"上次的排行\",\"Src\":\"" + server + "/img/rank.png\",\"Href\":\"" + server + "/rank\"}]}]",
                "book_city_0", "nornenex");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost host = new AppHost();
        Activity main = host.start(host.launcherIntent());
        ViewPager pager = main.findViewById(R.id.bookcity_viewpager);
        RecyclerView cards = recyclerOf(pager, 0);
        assertTrue(hasCell(scrollThrough(host, cards), NavigateItemView.class, "上次的排行"));

        main = host.tap(AppHost.findByText(main.findViewById(R.id.bookcity_pagerslidingtabstrip), "男生"));
        List<View> asset = scrollThrough(host, recyclerOf(pager, 1));
        assertTrue(hasCell(asset, TypeView.class, "玄幻"));

        // offline, a pull only says so and keeps the page
        host.tap(AppHost.findByText(main.findViewById(R.id.bookcity_pagerslidingtabstrip), "精选"));
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) pager.getChildAt(0).findViewById(R.id.swipe_refresh_layout);
        pull(host, refresh);
        assertEquals("网络异常", last(host.toasts()));
        assertFalse(refresh.isRefreshing());
        assertTrue(hasCell(scrollThrough(host, cards), NavigateItemView.class, "上次的排行"));

        // online again, a pull replaces it with the server's page and keeps that instead
        shadowOf(cm).setActiveNetworkInfo(online);
        pull(host, refresh);
        List<View> fresh = scrollThrough(host, cards);
        assertFalse(hasCell(fresh, NavigateItemView.class, "上次的排行"));
        assertTrue(hasCell(fresh, HeadView.class, "精品推荐"));
        assertFalse(refresh.isRefreshing());
        assertTrue(NetworkUtil.readCache("book_city_0", "nornenex").contains("精品推荐"));
    }

    // ---------------------------------------------------------------- helpers

    /** Types the user's name and password into the login screen and taps login; the front activity after. */
    public static Activity logIn(AppHost host, Activity loginPage, String name, String password) {
        ((android.widget.EditText) loginPage.findViewById(R.id.account_name)).setText(name);
        ((android.widget.EditText) loginPage.findViewById(R.id.password_input)).setText(password);
        return host.tap(loginPage.findViewById(R.id.login_btn));
    }

    /** Closes the welfare dialog a guest's first start of the day shows. */
    public static void closeWelfareDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    static RecyclerView recyclerOf(ViewPager pager, int page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            ViewPager.LayoutParams lp = (ViewPager.LayoutParams) child.getLayoutParams();
            if (!lp.isDecor && pager.getAdapter() != null && positionOf(pager, child) == page) {
                return child.findViewById(R.id.recycler_view);
            }
        }
        throw new AssertionError("no page " + page);
    }

    private static int positionOf(ViewPager pager, View child) {
        // the pages are added in order, one per channel
        return pager.indexOfChild(child);
    }

    /** Scrolls the list from top to bottom as a finger would, collecting every cell shown on the way. */
    static List<View> scrollThrough(AppHost host, RecyclerView list) {
        List<View> seen = new ArrayList<>();
        list.scrollToPosition(0);
        host.settle();
        for (int step = 0; step < 20; step++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (!seen.contains(list.getChildAt(i))) {
                    seen.add(list.getChildAt(i));
                }
            }
            if (!list.canScrollVertically(1)) {
                break;
            }
            list.scrollBy(0, list.getHeight() / 2);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return seen;
    }

    static boolean hasCell(List<View> cells, Class<?> type, String text) {
        for (View cell : cells) {
            if (type.isInstance(cell) && AppHost.findByText(cell, text) != null) {
                return true;
            }
        }
        return false;
    }

    public static View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A pull on the list: Robolectric runs the spinner's animation without the end callback that
     * starts the refresh, so the layout's refresh listener is called as that callback would.
     */
    static void pull(AppHost host, SwipeRefreshLayout layout) {
        try {
            java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
            field.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        host.settle();
    }

    public static String last(List<String> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
