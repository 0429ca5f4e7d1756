/*
 * Checks the update check that the launcher runs, and DownloadService. Before each test, external
 * storage is mounted at the parent of UrlConstants.BASE_DIR, and the release bytes are read from
 * the resource package named in Robolectric's test configuration. After each test, the server's
 * version and published files are cleared again. Each test sets the server's version and files,
 * starts the app or the service, and uses awaitStart to run the main looper until an install
 * activity is started. RecordingLog collects Tinker's log lines so the test can check what
 * happened to a downloaded patch.
 */
package com.nornenex.util2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.app.NewProcessApplication;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.download.DownloadService;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;
import com.tencent.tinker.lib.util.TinkerLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The app update (package, patch) and the download service. */
@RunWith(ServerRunner.class)
@Config(application = NewProcessApplication.class)
public class AppUpdateTest {

    /**
     * These are the storage permissions the update code asks for, granted or denied together.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * These are the server paths of the full package and the patch archive, which publishFile sets
     * or clears.
     */
    private static final String APK_PATH = "/free_all.apk";
    private static final String PATCH_PATH = "/AppPatch/novelsite_android_patch.zip";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /** The app's own package, built with the project: the release the server offers. */
    private byte[] release;

    @Before
    public void phoneWithStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the storage the app's folders were laid out on (UrlConstants keeps them for the JVM)
        File storage = new File(UrlConstants.BASE_DIR).getParentFile();
        storage.mkdirs();
        // Pointing Robolectric's external storage at that folder makes Environment return the same
        // paths the app's constants use.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Properties config = new Properties();
        // Robolectric's Gradle integration writes this properties file, and android_resource_apk
        // names the package built from the project.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        // The release bytes are kept so the downloaded file can be compared with them byte for
        // byte.
        release = Files.readAllBytes(new File(config.getProperty("android_resource_apk")).toPath());
    }

    @After
    public void serverAsBefore() {
        // Clearing the version and the files afterwards keeps one test's offer from reaching the
        // next test's start.
        ServerRunner.server().setVersion(null, null, null);
        ServerRunner.server().publishFile(APK_PATH, null);
        ServerRunner.server().publishFile(PATCH_PATH, null);
    }

    @Test
    public void aNewerVersionIsDownloadedWithItsProgressThenInstalled() throws Exception {
        // The server offers 2.0 as a full package with these release notes, so the start shows the
        // update dialog.
        ServerRunner.server().setVersion("2.0", "", "修复若干问题");
        ServerRunner.server().publishFile(APK_PATH, release);
        shadowOf(app).grantPermissions(STORAGE);
        // Deleting an earlier download makes the final comparison read the file from this run.
        new File(UrlConstants.APK_DOWNLOAD_DIR + "free.apk").delete();
        host.start(host.launcherIntent());

        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The first button starts the download inside the dialog, which then shows its progress
        // bar.
        offer.findViewById(R.id.dialog_update_layout_btn_1).performClick();
        ProgressBar progress = (ProgressBar) offer.findViewById(R.id.dialog_update_layout_pb);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Intent install = awaitStart();

        assertNotNull("no install", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over through the app's content provider rather than as a file
        // path.
        assertEquals("content://com.nornenex.provider/download/free.apk", install.getData().toString());
        // the whole package came: the progress ends full
        assertEquals(100, progress.getProgress());
        assertEquals("100%", ((TextView) offer.findViewById(R.id.progress)).getText().toString());
        assertFalse(offer.isShowing());
        assertArrayEquals(release, Files.readAllBytes(new File(UrlConstants.APK_DOWNLOAD_DIR + "free.apk").toPath()));
        // the address of this version, asked once per check
        assertEquals("2.0", Uri.parse(UrlConstants.DOWNLOAD_CHANNEL_APK_URL).getQueryParameter("version"));
    }

    @Test
    public void aPackageGoneFromTheServerIsSaidSo() {
        ServerRunner.server().setVersion("2.0", "", "");
        shadowOf(app).grantPermissions(STORAGE);
        host.start(host.launcherIntent());

        host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_update_layout_btn_1));
        // No package is published at APK_PATH, so the download fails with this toast and the
        // dialog closes.
        assertEquals("服务器Apk文件不存在或已移除", last(host.toasts()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPatchIsFetchedOnceTheStoragePermissionIsGivenAndHandedToTinker() throws Exception {
        // The version is 1.0 with patch 1.1, higher than the version, so the start asks for
        // storage in order to fetch the patch.
        ServerRunner.server().setVersion("1.0", "1.1", "");
        byte[] patch = "a Tinker patch".getBytes("UTF-8");
        ServerRunner.server().publishFile(PATCH_PATH, patch);
        final List<String> tinker = new ArrayList<String>();
        // The log implementation is replaced before the start, so Tinker's line about the patch is
        // recorded.
        TinkerLog.setTinkerLogImp(new RecordingLog(tinker));
        new File(UrlConstants.PATCH_DOWNLOAD_DIR + "patch.zip").delete();

        // the check at start asks for the storage first: the user says no, then yes
        XXSYMainActivity main = (XXSYMainActivity) host.start(host.launcherIntent());
        assertFalse(new File(UrlConstants.PATCH_DOWNLOAD_DIR + "patch.zip").exists());
        // With both permissions denied, nothing is fetched and the no-storage message is shown.
        main.onRequestPermissionsResult(0, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.nosdcard), last(host.toasts()));
        shadowOf(app).grantPermissions(STORAGE);
        // Answering again with both granted, after the permissions really were granted, lets the
        // check continue and fetch the patch.
        main.onRequestPermissionsResult(0, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        host.settle();

        assertArrayEquals(patch, Files.readAllBytes(new File(UrlConstants.PATCH_DOWNLOAD_DIR + "patch.zip").toPath()));
        // This line shows that the fetched file was handed to Tinker at the download path.
        assertTrue(tinker.toString(), tinker.contains("patch " + UrlConstants.PATCH_DOWNLOAD_DIR + "patch.zip received, not applied: this build applies no patch"));
    }

    @Test
    public void aPatchOlderThanTheVersionIsLeftAlone() {
        // The version is 1.0 with patch 0.9, lower than the version, so no patch is fetched and
        // the file, deleted first, stays absent.
        ServerRunner.server().setVersion("1.0", "0.9", "");
        ServerRunner.server().publishFile(PATCH_PATH, new byte[]{1});
        shadowOf(app).grantPermissions(STORAGE);
        new File(UrlConstants.PATCH_DOWNLOAD_DIR + "patch.zip").delete();
        host.start(host.launcherIntent());

        assertFalse(new File(UrlConstants.PATCH_DOWNLOAD_DIR + "patch.zip").exists());
    }

    @Test
    public void theDownloadServiceNotifiesItsProgressAndInstallsThePackage() throws Exception {
        ServerRunner.server().publishFile(APK_PATH, release);
        // The service writes to downloadDirPath; deleting the old file lets the comparison prove
        // this download happened.
        new File(UrlConstants.downloadDirPath + "update.apk").delete();
        Intent start = new Intent(app, DownloadService.class)
                .putExtra("download_url", ServerRunner.server().getAddress() + APK_PATH)
                .putExtra("download_file_name", "update.apk");
        // The service is created and started with flags 0 and startId 1, the same way the system
        // delivers its first command.
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service shows its progress under notification id 100.
        Notification shown = shadowOf(notifications).getNotification(100);
        assertEquals("开始下载", String.valueOf(shown.tickerText));
        Intent install = awaitStart();

        assertNotNull("no install", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(release, Files.readAllBytes(new File(UrlConstants.downloadDirPath + "update.apk").toPath()));
        // When the download is done, the service stops itself and cancels its notification.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(100));
    }

    /** Runs the app (main thread and its own threads) until it starts an activity; that intent. */
    private Intent awaitStart() throws InterruptedException {
        // Each round advances the main looper by 100 ms and then sleeps 50 ms for the app's own
        // threads. After 200 rounds, about 10 seconds of real time, it returns null, so callers
        // fail with "no install".
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static String last(List<String> toasts) {
        // An empty list gives null rather than throwing, so the assertEquals reports what was
        // expected.
        return toasts.isEmpty() ? null : toasts.get(toasts.size() - 1);
    }

    /** Tinker's log, kept. */
    private static class RecordingLog implements TinkerLog.TinkerLogImp {
        /**
         * This is the caller's list, which the test reads after the app has logged to it.
         */
        private final List<String> lines;

        RecordingLog(List<String> lines) {
            this.lines = lines;
        }

        private void add(String format, Object... params) {
            // String.format runs only when there are arguments, so a message containing '%' with
            // no arguments is kept unchanged instead of throwing.
            lines.add(params == null || params.length == 0 ? format : String.format(format, params));
        }

        /**
         * Every level goes to the same list, so a test can find a message whatever level Tinker
         * logged it at.
         */
        @Override public void v(String tag, String format, Object... params) { add(format, params); }
        @Override public void d(String tag, String format, Object... params) { add(format, params); }
        @Override public void i(String tag, String format, Object... params) { add(format, params); }
        @Override public void w(String tag, String format, Object... params) { add(format, params); }
        @Override public void e(String tag, String format, Object... params) { add(format, params); }
        @Override public void printErrStackTrace(String tag, Throwable tr, String format, Object... params) { add(format, params); }
    }
}
