/*
 * Starts the app through AppHost from its launcher intent with NewProcessApplication, so every
 * test begins from a freshly initialised app. The tests cover first-start setup and migration, the
 * settings and version kept from the server, and the splash screen with its daily limit and poster
 * tap. A last test covers the crash handler restarting the app. Test state goes in through
 * SharedPreferences before the start. Results are read back from preferences, broadcasts and the
 * intents recorded on the application's shadow.
 */
package com.nornenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import com.google.gson.Gson;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.VersionInfoStore;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/** The start chain and the crash handler. */
@RunWith(ServerRunner.class)
@Config(application = NewProcessApplication.class)
public class StartChainTest {

    /**
     * The application under test, the NewProcessApplication set by the Config annotation, whose
     * preferences and recorded intents the tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartGoesToTheMainScreenAndKeepsWhatTheServerSends() {
        AppHost host = new AppHost();
        Activity front = host.start(host.launcherIntent());

        assertTrue(String.valueOf(front), front instanceof XXSYMainActivity);
        // the application's init: image loader, crash handler, push registration (on its own
        // thread) answered by the Umeng stand-in
        assertTrue(ImageLoader.getInstance().isInited());
        // The crash handler's init installed it as the default handler for uncaught exceptions.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The push registration's result arrives as this broadcast, so a null here means no status
        // was ever sent.
        assertNotNull(broadcast(ReadApplicationLike.UPDATE_STATUS_ACTION));
        // first-run migration: the version is kept, and a shortcut to the welcome screen made
        SharedPreferences user = app.getSharedPreferences("user_info", 0);
        // The first run records the version name and clears FIRST_START, so the next start is
        // treated as a later one.
        assertEquals("1.0", user.getString("versionname", null));
        assertFalse(user.getBoolean("FIRST_START", true));
        Intent shortcut = broadcast("com.android.launcher.action.INSTALL_SHORTCUT");
        assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut opens the welcome screen, not the main screen.
        assertEquals(WelcomeActivity.class.getName(), target.getComponent().getClassName());
        assertFalse(NetworkUtil.needReDownload(app));
        // no splash without stored settings; the main screen stored the server's settings and version
        assertTrue(app.getSharedPreferences("splash", 0).getAll().isEmpty());
        SharedPreferences configuration = app.getSharedPreferences("configuration", 0);
        // the phone's clock agrees with the server's: no time span kept
        assertFalse(configuration.contains("timespan"));
        // The server's settings are kept as JSON under "control" and are parsed back here with the
        // app's own entity class.
        String control = configuration.getString("control", null);
        Entity.ExpanderItemList settings = new Gson().fromJson(control, Entity.ExpanderItemList.class);
        assertEquals(ServerRunner.server().getAddress() + "/AppPatch/novelsite_android_patch.zip?version=",
                settings.AndroidPatchDownloadUrl);
        assertFalse(settings.Splash.visible);
        WebWrapper.UpdateVersionInfo version = VersionInfoStore.load();
        assertEquals("1.0", version.version);
        assertEquals("当前已是最新版本", version.updateContent);
    }

    @Test
    public void aLaterStartShowsTheSplashWhosePosterOpensItsBook() {
        String book = UrlConstants.bookDetailUrl + "1001";
        // Stored settings allow one splash a day, and its jump url is a book's detail page.
        storeSplash(1, book);
        AppHost host = new AppHost();
        Activity front = host.start(host.launcherIntent());

        assertTrue(String.valueOf(front), front instanceof XXSYSplashActivity);
        // Showing the splash counts it under today's date key (yyyyMMdd), so today's count goes
        // from 0 to 1.
        assertEquals(1, app.getSharedPreferences("splash", 0).getInt(NetworkUtil.formatDate("yyyyMMdd"), 0));
        front.findViewById(R.id.poster).performClick();
        // the main screen first, the book's page over it (read here: the host opens the starts of
        // one step newest first)
        Intent detail = shadowOf(app).getNextStartedActivity();
        // Both intents come from one step, and the host records them newest first, so the book
        // page is read first.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(XXSYMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(XXSYBookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(book, detail.getStringExtra("web_activity_url"));
        // The splash finishes itself once the main screen and book have been started.
        assertTrue(front.isFinishing());
    }

    @Test
    public void theSplashShowsNoMoreThanItsTimesADay() {
        storeSplash(1, "normal");
        // Today's count already equals the limit of 1, so this start must skip the splash.
        app.getSharedPreferences("splash", 0).edit().putInt(NetworkUtil.formatDate("yyyyMMdd"), 1).commit();
        AppHost host = new AppHost();

        assertTrue(String.valueOf(host.start(host.launcherIntent())), host.front() instanceof XXSYMainActivity);
        // A skipped splash leaves the count at 1 instead of counting again.
        assertEquals(1, app.getSharedPreferences("splash", 0).getInt(NetworkUtil.formatDate("yyyyMMdd"), 0));
    }

    @Test
    public void anUncaughtExceptionIsLoggedAndTheAppStartsAgain() throws Exception {
        // the signature check at init has already asked for the process to end
        ShadowProcess.clearKilledProcesses();
        // Nothing catches this exception, so it reaches the default handler the app installed at
        // init.
        Thread crash = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("h12 test crash");
            }
        });
        crash.start();
        crash.join();
        Intent restart = null;
        // The restart is polled up to 100 times, 50 ms apart, giving the handler about five
        // seconds to start it.
        for (int i = 0; i < 100 && restart == null; i++) {
            Thread.sleep(50);
            restart = shadowOf(app).getNextStartedActivity();
        }

        assertNotNull("no restart", restart);
        // The app restarts at the welcome screen.
        assertEquals(WelcomeActivity.class.getName(), restart.getComponent().getClassName());
        // started before the process ends (its log config, like every class's, writes nothing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The settings an earlier start stored, with the splash the server turned on. */
    private void storeSplash(int timesADay, String jumpUrl) {
        Entity.ExpanderItemList settings = new Entity.ExpanderItemList();
        settings.Splash = new Entity.Splash();
        settings.Splash.visible = true;
        settings.Splash.timer = 10;
        settings.Splash.timesAday = timesADay;
        settings.Splash.imgUrl = ServerRunner.server().getAddress() + "/mnovelsite/androidcover_750x1334.png";
        settings.Splash.jumpUrl = jumpUrl;
        // commit writes synchronously, so the settings are there before the app starts and reads
        // them.
        app.getSharedPreferences("configuration", 0).edit().putString("control", new Gson().toJson(settings)).commit();
        // Marking the version as stored and FIRST_START as false makes the start a later one,
        // skipping the first-run migration.
        app.getSharedPreferences("user_info", 0).edit().putString("versionname", "1.0").putBoolean("FIRST_START", false).commit();
    }

    private Intent broadcast(String action) {
        // The first recorded broadcast with the action is returned, or null if none was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
