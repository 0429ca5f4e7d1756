/*
 * Checks that a skin recorded by an earlier run is loaded or dropped when the app starts. Each
 * nested Application subclass calls earlierRun in attachBaseContext before super, so the app
 * starts on the state it wrote: the signed-in user, the "skin" preferences, optionally the server
 * settings kept under "control", and the skin package under nornenex/theme. skinPackage builds
 * that package once per JVM by running aapt on a manifest, three colours and three drawables. The
 * first test waits for SkinLoader to hold resources and then inspects the launcher screen. The
 * other three tests share assertSkinCleared, which idles the main looper for a second and then
 * checks that the stored skin is disabled, its English name is "xxsy" and the loader holds no
 * resources.
 */
package com.nornenex.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.UserInfoStore;
import com.nornenex.app.NewProcessApplication;
import com.nornenex.app.webservice.Entity;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A skin chosen before (kept in the "skin" preferences, its package in
 * nornenex/theme on the storage) is loaded at the app's start when the signed-in user may use it,
 * and the screens take its colours. Each test's application finds the phone as an earlier run
 * left it; the skin package is built from the three colours and drawables the screens look up.
 */
@RunWith(ServerRunner.class)
public class SkinTest {

    /**
     * These are the expected colours: tab_text, header_bg and statusbar_bg from the package's
     * colors.xml with full alpha added, because a #RRGGBB colour resource resolves to 0xFFRRGGBB
     * (for example, #FF4081 becomes 0xFFFF4081).
     */
    private static final int TAB_TEXT = 0xFFFF4081;
    private static final int HEADER_BG = 0xFFF48FB1;
    private static final int STATUS_BAR = 0xFFEC407A;

    @Test
    @Config(application = SignedInWithSkin.class)
    public void theSkinIsLoadedAtStartAndTheScreensTakeItsColours() throws InterruptedException {
        // the start's skin is loaded, and its broadcast handled, before the first screen shows
        SkinLoader loader = SkinLoader.getInstance(RuntimeEnvironment.getApplication());
        // The loop sleeps so that work outside the main looper can progress, and it idles the
        // looper so that whatever that work posts gets run. It gives up after 100 rounds of 50 ms,
        // about 5 seconds, and the assertions below then report the failure.
        for (int i = 0; i < 100 && loader.resources == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs whatever was posted in the round that set resources, because the loop
        // exits before idling again.
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher activity is started only after the skin is loaded, so its views are built
        // with the skin's colours rather than repainted later.
        AppHost host = new AppHost();
        Activity main = host.start(host.launcherIntent());

        // The package name comes from the manifest that skinPackage writes, which shows the loader
        // read the copied file.
        assertEquals("com.nornenex.skin.pink", loader.packageName);
        assertTrue(SkinStorage.getInstance(main).isSkinEnabled());
        // The status bar background is expected to be a ColorDrawable filled with statusbar_bg
        // from the skin.
        assertEquals(STATUS_BAR, ((ColorDrawable) main.findViewById(R.id.status_bar_bg).getBackground()).getColor());
        View tabs = main.findViewById(android.R.id.tabs);
        // Each of these three tabs takes its text colour from tab_text and its icon from one of
        // the three selector drawables in the package, so a null icon means a lookup in the skin
        // failed.
        for (String name : new String[]{"书城", "书架", "我的"}) {
            TextView text = (TextView) AppHost.findByText(tabs, name);
            assertEquals(name, TAB_TEXT, text.getCurrentTextColor());
            assertTrue(name, ((ImageView) ((View) text.getParent()).findViewById(R.id.tab_img)).getDrawable() != null);
        }
        // The tap goes to the tab text's parent view, which is the view the tab bar reacts to, and
        // it opens the fragment registered under FIND_TAB.
        host.tap((View) AppHost.findByText(tabs, "发现").getParent());
        View findHeader = ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag(UrlConstants.FIND_TAB).getView().findViewById(R.id.find_head);
        // The find fragment's header must carry header_bg once that fragment's view exists.
        assertEquals(HEADER_BG, ((ColorDrawable) findHeader.getBackground()).getColor());
    }

    @Test
    @Config(application = SkinAboveTheUsersLevel.class)
    public void noSkinAboveTheUsersLevel() {
        // The user is level 1 and the skin is level 2, so the start must turn the skin off.
        assertSkinCleared();
    }

    @Test
    @Config(application = SkinPackageGone.class)
    public void aSkinWhosePackageIsGoneIsDropped() {
        // The preferences name a skin, but no file was copied, so the start drops the skin and
        // shows this toast.
        assertSkinCleared();
        assertEquals("主题文件已损坏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(application = SkinOutdated.class)
    public void aSkinTheServerHasRenewedForThisVersionIsDropped() {
        assertSkinCleared();
        // The stored settings list skin version 1.2 for this app version, while the stored skin is
        // 1.1, so the skin is dropped with this toast.
        assertEquals("主题已更新，请更新后使用", ShadowToast.getTextOfLatestToast());
        // Dropping an outdated skin also deletes its package file, unlike the case where the file
        // is missing.
        assertFalse(themeFile().exists());
    }

    private static void assertSkinCleared() {
        Context app = RuntimeEnvironment.getApplication();
        // One simulated second lets the start's checks and their posted messages finish before the
        // state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(SkinStorage.getInstance(app).isSkinEnabled());
        // "xxsy" is the English name the storage reports once no skin is chosen.
        assertEquals("xxsy", SkinStorage.getInstance(app).getSkinEnglishName());
        assertNull(SkinLoader.getInstance(app).resources);
    }

    // ------------------------------------------------ the phone as an earlier run left it

    /** Signed in (level 3) with the pink skin (level 1) chosen and its package on the storage. */
    public static class SignedInWithSkin extends NewProcessApplication {
        @Override
        protected void attachBaseContext(Context base) {
            // The user is level 3 and the skin is level 1, with the package file present and no
            // server entry, so nothing blocks the skin.
            earlierRun(base, 3, 1, true, null);
            super.attachBaseContext(base);
        }
    }

    public static class SkinAboveTheUsersLevel extends NewProcessApplication {
        @Override
        protected void attachBaseContext(Context base) {
            // The user's level of 1 is below the skin's level of 2.
            earlierRun(base, 1, 2, true, null);
            super.attachBaseContext(base);
        }
    }

    public static class SkinPackageGone extends NewProcessApplication {
        @Override
        protected void attachBaseContext(Context base) {
            // The preferences say the skin is on, but the package file is not copied.
            earlierRun(base, 3, 1, false, null);
            super.attachBaseContext(base);
        }
    }

    /** The settings kept from the server list a newer pink skin that this version of the app can use. */
    public static class SkinOutdated extends NewProcessApplication {
        @Override
        protected void attachBaseContext(Context base) {
            // The server entry carries a SkinVersion of 1.2 against the stored 1.1, and an
            // ApkVersion of 1.0 against the stored 0.9, so it counts as a renewal for this app.
            Entity.Skin renewed = skin(1);
            renewed.SkinVersion = "1.2";
            renewed.ApkVersion = "1.0";
            earlierRun(base, 3, 1, true, renewed);
            super.attachBaseContext(base);
        }
    }

    /**
     * userLevel 0: nobody signed in. renewed: the server's entry for the skin in the stored
     * settings (none: the app's default settings).
     */
    static void earlierRun(Context base, int userLevel, int skinLevel, boolean file, Entity.Skin renewed) {
        // A userLevel of 0 or below saves no user, so the start sees a guest.
        if (userLevel > 0) {
            Entity.User user = new Entity.User();
            user.Id = "10001";
            user.Nickname = "reader01";
            user.Level = userLevel;
            user.bLogin = true;
            UserInfoStore.saveUser(base, user);
        }
        // The stored skin copies skin()'s name, colour and version, but it gets its own ApkVersion
        // of 0.9 in place of 4.72, so a renewed entry can be compared against it.
        Entity.Skin stored = skin(skinLevel);
        stored.ApkVersion = "0.9";
        stored.Enable = true;
        // commit writes synchronously, so the values are on disk before super.attachBaseContext
        // lets the app read them; apply could leave them pending.
        base.getSharedPreferences("skin", 0).edit()
                .putString("skin_name", stored.Name).putInt("skin_level", stored.Level)
                .putBoolean("skin_enable", stored.Enable).putString("skin_color", stored.SkinColor)
                .putString("skin_english_name", stored.EnglishName).putString("skin_version", stored.SkinVersion)
                .putString("apk_version", stored.ApkVersion).commit();
        // Without a renewed entry, no "configuration" preferences are written, and the app falls
        // back to its default settings.
        if (renewed != null) {
            Entity.ExpanderItemList settings = new Entity.ExpanderItemList();
            settings.Skins = new ArrayList<Entity.Skin>();
            settings.Skins.add(renewed);
            // The settings object is stored as JSON under "control" in the "configuration"
            // preferences, with the renewed skin as the only entry in Skins.
            base.getSharedPreferences("configuration", 0).edit().putString("control", new Gson().toJson(settings)).commit();
        }
        if (file) {
            try {
                // Creating the parent folders first lets the copy succeed on fresh storage.
                themeFile().getParentFile().mkdirs();
                // REPLACE_EXISTING overwrites a package that an earlier test's run left at the
                // same path; without it, Files.copy throws when the target exists.
                Files.copy(skinPackage().toPath(), themeFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // attachBaseContext cannot throw checked exceptions, so a failed copy becomes an
                // unchecked one and fails the start.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * This builds one pink skin description; callers change only its level, versions and Enable
     * flag.
     */
    static Entity.Skin skin(int level) {
        Entity.Skin skin = new Entity.Skin();
        skin.Name = "粉色";
        skin.EnglishName = "pink.apk";
        skin.Level = level;
        skin.SkinVersion = "1.1";
        skin.ApkVersion = "4.72";
        skin.SkinColor = "FF4081";
        return skin;
    }

    static File themeFile() {
        // This is the same path inside external storage where the app looks for the skin's
        // package, named after the English name "pink.apk".
        return new File(Environment.getExternalStorageDirectory(), "nornenex/theme/pink.apk");
    }

    private static File skinPackage;

    /** The pink skin's package, built once with aapt (as the app's own resources are built). */
    static synchronized File skinPackage() throws IOException {
        // The package is cached in a static field, so aapt runs once per JVM, and synchronized
        // stops two callers from building it at once.
        if (skinPackage != null) {
            return skinPackage;
        }
        File dir = Files.createTempDirectory("pink-skin").toFile();
        // hasCode="false" marks a package that holds only resources, which is all the loader reads
        // from it.
        write(new File(dir, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.nornenex.skin.pink\" android:versionCode=\"2\" android:versionName=\"1.1\">"
                + "<application android:hasCode=\"false\" /></manifest>");
        // These three colour names are the ones the screens look up in the skin.
        write(new File(dir, "res/values/colors.xml"), "<resources><color name=\"tab_text\">#FF4081</color>"
                + "<color name=\"header_bg\">#F48FB1</color><color name=\"statusbar_bg\">#EC407A</color></resources>");
        // There is one oval drawable for each skinned tab icon, named after the selectors the tabs
        // use.
        for (String name : new String[]{"bookcity_pic_selector", "bookshelf_pic_selector", "center_pic_selector"}) {
            write(new File(dir, "res/drawable/" + name + ".xml"), "<shape xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " android:shape=\"oval\"><solid android:color=\"#FF4081\" /><size android:width=\"24dp\" android:height=\"24dp\" /></shape>");
        }
        File apk = new File(dir, "pink.apk");
        List<String> command = new ArrayList<String>();
        // -f overwrites an existing output, -M and -S name the manifest and resources, -I supplies
        // the framework resources so android: attributes resolve, and -F names the package to
        // write.
        for (String part : new String[]{"aapt", "package", "-f", "-M", new File(dir, "AndroidManifest.xml").getPath(),
                "-S", new File(dir, "res").getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()}) {
            command.add(part);
        }
        try {
            // inheritIO sends aapt's messages to the test's output, so a build error shows up
            // there.
            Process aapt = new ProcessBuilder(command).inheritIO().start();
            // A nonzero exit code or a missing file both mean the build failed; checking the file
            // catches an exit code of 0 with no output.
            if (aapt.waitFor() != 0 || !apk.isFile()) {
                throw new IOException("aapt did not build the skin");
            }
        } catch (InterruptedException e) {
            // The interruption is rethrown as an IOException so callers deal with one kind of
            // failure.
            throw new IOException(e);
        }
        // The cache is set only after a successful build, so a failure is retried on the next
        // call.
        skinPackage = apk;
        return apk;
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Each file gets an XML declaration in front and is written as UTF-8 bytes, which
            // matches the encoding the declaration names.
            out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + text).getBytes(StandardCharsets.UTF_8));
        }
    }
}
