/*
 * Drives the personal center tab under Robolectric, with the test server as backend, and checks
 * what the user sees: the night switch, cache clearing, the update check, and the about and
 * suggestion pages. Each test reaches the tab through openPersonalCenter, which passes through the
 * tab labelled "我的" and any first-visit guide. Storage is mounted before each test and the
 * server's version is reset after it, so every test starts from the same phone and release.
 * Outcomes are read from the latest dialog, the last toast, saved preferences, files and database
 * rows.
 */
package com.nornenex.personalcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.app.AppManager;
import com.nornenex.app.NewProcessApplication;
import com.nornenex.app.XXSYGuideActivity;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/** The personal center. */
@RunWith(ServerRunner.class)
@Config(application = NewProcessApplication.class)
public class PersonalCenterTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @Before
    public void phoneWithStorage() {
        // The cache test depends on mounted storage to get its confirm dialog, and later unmounts
        // it itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void sameReleaseAgain() {
        // The update tests make the server offer a newer version; clearing it here keeps the next
        // test's start-up check from seeing that version.
        ServerRunner.server().setVersion(null, null, null);
    }

    @Test
    public void theNightSwitchIsKeptAndTheScreensFollowIt() {
        Activity main = openPersonalCenter();
        View night = main.findViewById(R.id.night_switcher);

        host.tap(night);
        // The default passed to getBoolean is the opposite of the expected value, so this passes
        // only if the switch actually wrote the key; the same holds at the second tap.
        assertTrue(main.getSharedPreferences("setting", 0).getBoolean("isnightmode", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.night).getVisibility());
        Activity about = host.tap(main.findViewById(R.id.about_layout));
        assertTrue(String.valueOf(about), about instanceof AboutActivity);
        // A screen opened after the switch shows the night overlay too, so the mode reaches new
        // screens, not only the one tapped.
        assertEquals(View.VISIBLE, about.findViewById(R.id.night).getVisibility());
        about.onBackPressed();
        // Settling after back lets main come to the front again before its switch is tapped.
        host.settle();

        host.tap(night);
        assertFalse(main.getSharedPreferences("setting", 0).getBoolean("isnightmode", true));
        assertEquals(View.GONE, main.findViewById(R.id.night).getVisibility());
    }

    @Test
    public void clearingTheCacheTakesTheChapterFilesAndRows() {
        Activity main = openPersonalCenter();
        // two chapters of a book read before: their rows and cached texts
        for (String id : new String[]{"500101", "500102"}) {
            Entity.Chapter chapter = new Entity.Chapter();
            chapter.Id = id;
            chapter.BookId = "1001";
            chapter.Title = "第" + id + "章";
            chapter.PreviousId = "0";
            chapter.NextId = "0";
            chapter.Content = "正文" + id;
            // Each chapter gets both a database row and a cached text file under cacheDir + book
            // id + "/" + chapter id, so clearing has two things to remove.
            AppManager.getWeakHandler().upsertChapter(chapter);
            AppManager.getWeakHandler().saveChapterContent(chapter);
        }
        assertTrue(new File(UrlConstants.cacheDir + "1001/500101").exists());
        assertEquals(2, AppManager.getWeakHandler().queryChapters("1001").size());

        host.tap(main.findViewById(R.id.clear_cache));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(AppHost.findByText(ask.getWindow().getDecorView(), main.getString(R.string.clear_local_cache)));
        host.tap(ask.findViewById(R.id.bottom_alert_dialog_confirm));

        // Clearing removes the whole cache directory, not just this book's folder. Afterwards
        // queryChapters returns null, not an empty list.
        assertFalse(new File(UrlConstants.cacheDir).exists());
        assertNull(AppManager.getWeakHandler().queryChapters("1001"));
        assertEquals("清除成功！", last(host.toasts()));
        // nothing left to clear
        host.tap(main.findViewById(R.id.clear_cache));
        host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bottom_alert_dialog_confirm));
        assertEquals("已清除!", last(host.toasts()));
        // no storage: nothing is asked
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Dialog before = ShadowDialog.getLatestDialog();
        host.tap(main.findViewById(R.id.clear_cache));
        assertEquals(main.getString(R.string.nosdcard), last(host.toasts()));
        // The latest dialog is unchanged, which shows that without storage no confirm dialog was
        // opened.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theUpdateCheckSaysLatestWhenTheServerHasTheSameVersion() {
        Activity main = openPersonalCenter();
        // The hint shows the installed version, then the version the server reports. Here both are
        // 1.0, because no newer version was set.
        assertEquals("当前版本1.0，最新版本1.0", ((TextView) main.findViewById(R.id.upd_hint)).getText().toString());

        host.tap(main.findViewById(R.id.upd_version));
        assertEquals(main.getString(R.string.latest_version), last(host.toasts()));
    }

    @Test
    public void theUpdateCheckOffersANewerVersionAndWantsTheNetworkForIt() {
        // The notes use "<p>" as a separator. The dialog shows each part on its own line under the
        // prompt, as checked below.
        ServerRunner.server().setVersion("2.0", "", "修复若干问题<p>新增夜间模式");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = host.start(host.launcherIntent());
        // the check at start offers it; not now
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // btn_2 declines the offer and closes the dialog without updating.
        host.tap(offer.findViewById(R.id.dialog_update_layout_btn_2));
        main = openPersonalCenter(main);
        assertEquals("当前版本1.0，最新版本2.0", ((TextView) main.findViewById(R.id.upd_hint)).getText().toString());

        host.tap(main.findViewById(R.id.upd_version));
        offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("新版本(2.0)，是否升级？\n修复若干问题\n新增夜间模式",
                ((TextView) offer.findViewById(R.id.dialog_update_layout_tv_content)).getText().toString());
        host.tap(offer.findViewById(R.id.dialog_update_layout_btn_2));
        assertFalse(offer.isShowing());

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the tap shows the network-error toast. No new dialog appears: the
        // latest dialog is still the offer already closed.
        shadowOf(network).setActiveNetworkInfo(null);
        host.tap(main.findViewById(R.id.upd_version));
        assertEquals(main.getString(R.string.net_error), last(host.toasts()));
        assertEquals(offer, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDottedNewerVersionIsOfferedAtStartAndOnTheTap() {
        // "1.0.1" against the installed "1.0" must count as newer, so the comparison looks at the
        // extra dotted part.
        ServerRunner.server().setVersion("1.0.1", "", "修复若干问题");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = host.start(host.launcherIntent());
        // the check at start offers it; not now
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // This confirms the latest dialog at start is the update offer and not some other dialog.
        assertNotNull("no update offer at start", offer.findViewById(R.id.dialog_update_layout_tv_content));
        host.tap(offer.findViewById(R.id.dialog_update_layout_btn_2));
        main = openPersonalCenter(main);

        host.tap(main.findViewById(R.id.upd_version));
        offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("新版本(1.0.1)，是否升级？\n修复若干问题",
                ((TextView) offer.findViewById(R.id.dialog_update_layout_tv_content)).getText().toString());
    }

    @Test
    public void theAboutAndSuggestionPagesOpen() {
        Activity main = openPersonalCenter();

        Activity about = host.tap(main.findViewById(R.id.about_layout));
        assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.version_info)).getText().toString());
        Activity agreement = host.tap(about.findViewById(R.id.xieyi));
        assertPage(agreement, UrlConstants.agreementUrl);
        agreement.onBackPressed();
        host.settle();
        host.tap(about.findViewById(R.id.about_back));
        // The about page's own back button, not the system back, returns to main.
        assertEquals(main, host.front());

        assertPage(host.tap(main.findViewById(R.id.suggest_layout)), UrlConstants.SUGGEST_URL);
    }

    private Activity openPersonalCenter() {
        // A fresh launch from the launcher intent, for tests that don't need start-up state of
        // their own.
        return openPersonalCenter(host.start(host.launcherIntent()));
    }

    /** Taps the tab; the first visit's night guide is closed as a user closes it. */
    private Activity openPersonalCenter(Activity main) {
        assertTrue(String.valueOf(main), main instanceof XXSYMainActivity);
        // The label's parent is the tab's clickable indicator, so tapping it switches tabs.
        Activity front = host.tap((View) AppHost.findByText(main.findViewById(android.R.id.tabs), "我的").getParent());
        if (front instanceof XXSYGuideActivity) {
            // Only the first visit opens the night guide; isee2 closes it the way a user would,
            // which brings main back to the front.
            front = host.tap(front.findViewById(R.id.isee2));
        }
        assertEquals(main, front);
        return main;
    }

    private static void assertPage(Activity page, String url) {
        assertTrue(String.valueOf(page), page instanceof WebEmptyContainerActivity);
        // The page's WebView is found in its window and checked for the URL it loaded last.
        assertEquals(url, shadowOf(AppHost.findView(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }

    private static String last(List<String> toasts) {
        // Returns null when no toast was shown, so an assertEquals fails with a readable message
        // instead of an index error.
        return toasts.isEmpty() ? null : toasts.get(toasts.size() - 1);
    }
}
