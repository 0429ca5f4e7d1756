/*
 * Checks a server-supplied version record and either offers a full APK update through a dialog or
 * quietly fetches a hot patch. checkUpdate passes through permission, version-record, SD card and
 * network checks, then compares versions: a newer full version sets the channel APK URL and shows
 * UpdateDialog, while a newer patch version builds the patch URL and calls downloadPatch. The
 * dialog's confirm button runs downloadRunnable on a new thread, which streams the APK to disk and
 * posts what-codes to handler. handleMessage then runs on the handler's thread to update the
 * progress views, install the APK or show an error. The progress, cancelled and downloading fields
 * are shared between the UI and the download thread, and progressBar and percentText exist only
 * after the dialog's onCreate has run.
 */
package com.nornenex.util2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.nornenex.account.R;
import com.nornenex.account.VersionInfoProvider;
import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.download.xx.download.DownloadCallback;
import com.nornenex.download.xx.download.DownloadManager;
import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.PermissionUtils;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.view.autolayout.BaseDialog;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class provide methods for checking whether there
 * is available new version and update the application (if necessary)
 */
public class AppUpdater {

    /**
     * Supplies the tag (this class's simple name) and level used by every Logger call in this
     * class.
     */
    private static final Logger.LogConfig logConfig = new Logger.LogConfig() {
        @Override
        public String tag() {
            return AppUpdater.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Message what-codes sent to handler, each handled by one case in handleMessage; MSG_PROGRESS
     * carries no value and the handler reads the shared progress field instead.
     */
    private final static int MSG_PROGRESS = 1;
    private final static int MSG_DOWNLOAD_COMPLETE = 2;
    private final static int MSG_DOWNLOAD_FAILED = 3;
    private final static int MSG_SERVER_APK_MISSING = 4;
    private final static int MSG_PATCH_READY = 5;
    private Activity activity;
    /**
     * Name the APK is written under in APK_DOWNLOAD_DIR and read back from on install, so both
     * places must build the same path.
     */
    private String apkName = "free.apk";
    /**
     * Percentage from 0 to 100, written by the download thread and read by handleMessage for
     * MSG_PROGRESS.
     */
    private int progress;
    /** Indicate whether user has cancelled downloading */
    private boolean cancelled = false;
    /**
     * Keeps the confirm button from starting a second download thread; set by that button and
     * cleared by dismissDialog and by the cancel button.
     */
    private boolean downloading = false;
    /**
     * Reset only in the patch download's onComplete, so while one patch download is pending,
     * further downloadPatch calls on this instance return at once.
     */
    private boolean downloadStarted = false;//是否正在下载更新不再反复下载
    private UpdateDialog dialog;
    private ProgressBar progressBar;
    private TextView percentText;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * AppUpdater must be constructed on a Looper thread, normally the main one, for the download
     * thread's messages to reach the views there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AppUpdater.this.handleMessage(msg);
        }
    };
    /**
     * Holds the latest download thread; it is never joined or interrupted here, and stopping
     * relies on the cancelled flag.
     */
    private Thread downloadThread;

    public AppUpdater(Activity activity) {
        this.activity = activity;
    }

    public void checkUpdate() {
        Logger.d(logConfig, "------------checkUpdate----------------");
        try {

            boolean havePermission = PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean havePermission2 = PermissionUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            Logger.d(logConfig, "write permission:" + havePermission + "read permission:" + havePermission2);
            // If either permission is missing, both are requested with request code 0 and the
            // method returns without checking, so the caller must call checkUpdate again once
            // access is granted.
            if (!havePermission || !havePermission2) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                return;
            }
            // Without a version record there is nothing to compare, so the check stops quietly.
            WebWrapper.UpdateVersionInfo config = VersionInfoProvider.getUpdateVersionInfo();
            if (config == null) {
                return;
            }
            if (!NetworkUtil.isSdCardAvailable()) {
                Logger.w(logConfig, "SD卡不可用");
                ToastUtil.show(R.string.nosdcard);
                return;
            }

            if (!NetworkUtil.isNetworkAvailable()) {
                return;
            }

            // The "control" entry of the "configuration" preferences is parsed only to read
            // AndroidPatchDownloadUrl; the long literal is the default used when no entry is
            // stored.
            SharedPreferences s = activity.getSharedPreferences("configuration", Activity.MODE_PRIVATE);
            String json = s.getString("control", "{\"Personcenter\":[{\"title\":\"充值\",\"analyticFlag\":\"6_center_a10\",\"englishName\":\"recharge\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#F71212\",\"url\":\"http://android.reader.example/Acount/ChongZhi\",\"needLogin\":\"true\"},{\"title\":\"签到\",\"analyticFlag\":\"6_center_a7\",\"englishName\":\"sign\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.reader.example/Acount/QianDaoRule?stat_page=6_sign_p1\",\"needLogin\":\"true\"},{\"title\":\"我的勋章\",\"analyticFlag\":\"6_center_a16\",\"englishName\":\"usermedal\",\"hint\":\"如何点亮\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.reader.example/Acount/LevelRule\",\"needLogin\":\"false\"},{\"title\":\"我的书评\",\"analyticFlag\":\"6_center_a9\",\"englishName\":\"userbookcomment\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.reader.example/Acount/UserReview\",\"needLogin\":\"true\"},{\"title\":\"包月专区\",\"analyticFlag\":\"6_center_a11\",\"englishName\":\"baoyuezhuanqu\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.reader.example/Member/BaoYue\",\"needLogin\":\"true\"},{\"title\":\"奖励\",\"analyticFlag\":\"6_center_a12\",\"englishName\":\"award\",\"hint\":\"元宝/体验币\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.reader.example/Acount/MyTiyanbi\",\"needLogin\":\"true\"},{\"title\":\"消费记录\",\"analyticFlag\":\"6_center_a13\",\"englishName\":\"consumerecord\",\"hint\":\"章节订阅/特价全书/为Ta加油\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.reader.example/Acount/XiaoFei\",\"needLogin\":\"true\"}],\"Setting\":[{\"title\":\"手机绑定\",\"analyticFlag\":\"6_setting_a2\",\"englishName\":\"bindnumber\",\"hint\":\"\",\"url\":\"http://android.reader.example/Acount/PhoneBinding\",\"needLogin\":\"true\"},{\"title\":\"密码修改\",\"analyticFlag\":\"6_setting_a3\",\"englishName\":\"changepassword\",\"hint\":\"\",\"url\":\"http://android.reader.example/Acount/UpdatePassword\",\"needLogin\":\"true\"},{\"title\":\"自动订阅\",\"analyticFlag\":\"6_setting_a4\",\"englishName\":\"autosubscribe\",\"hint\":\"\",\"url\":\"http://.reader.example/Member/AutoSubscribe\",\"needLogin\":\"true\"},{\"title\":\"建议/客服\",\"analyticFlag\":\"6_setting_a5\",\"englishName\":\"suggest\",\"hint\":\"\",\"url\":\"http://android.reader.example/Acount/UserSuggest\",\"needLogin\":\"true\"},{\"title\":\"关于我们\",\"analyticFlag\":\"6_setting_a6\",\"englishName\":\"abouts\",\"hint\":\"\",\"url\":\"http://android.reader.example/Acount/About\",\"needLogin\":\"false\"}],\"Splash\":{\"timer\":5,\"timesAday\":1,\"imgUrl\":\"http://images.reader.example/mobile/androidcover_750x1334.png\",\"jumpUrl\":\"normal\",\"imgVersion\":\"1.0\",\"visible\":\"false\"},\"ReadRecommend\":{\"state\":1,\"pageState\":0,\"url\":\"file:///android_asset/read_no_next_chapter.html\",\"localRecommend\":\"file:///android_asset/read_no_next_chapter.html\"},\"Skins\":[{\"Name\":\"粉色\",\"EnglishName\":\"pink.apk\",\"Level\":1,\"ApkVersion\":\"4.72\",\"SkinVersion\":\"1.1\",\"UseTheme\":\"6_userinfo_a9\",\"HintLevel\":\"6_userinfo_a10\",\"DownloadUrl\":\"http://android.reader.example/AppTheme/pink/pink.apk\",\"CoverUrl\":\"http://android.reader.example/AppTheme/pink/pink_cover.png\",\"Length\":\"432K\",\"DisplayUrl\":\"http://android.reader.example/AppTheme/pink/pink_dis_1.png,http://android.reader.example/AppTheme/pink/pink_dis_2.png,http://android.reader.example/AppTheme/pink/pink_dis_3.png,http://android.reader.example/AppTheme/pink/pink_dis_4.png,http://android.reader.example/AppTheme/pink/pink_dis_5.png\"},{\"Name\":\"小萌鸡\",\"ApkVersion\":\"4.72\",\"SkinVersion\":\"1.1\",\"EnglishName\":\"chicken.apk\",\"Level\":1,\"UseTheme\":\"6_userinfo_a13\",\"HintLevel\":\"6_userinfo_a14\",\"DownloadUrl\":\"http://android.reader.example/AppTheme/chicken/chicken.apk\",\"CoverUrl\":\"http://android.reader.example/AppTheme/chicken/chicken_cover.png\",\"Length\":\"302K\",\"DisplayUrl\":\"http://android.reader.example/AppTheme/chicken/chicken_dis_1.png,http://android.reader.example/AppTheme/chicken/chicken_dis_2.png,http://android.reader.example/AppTheme/chicken/chicken_dis_3.png,http://android.reader.example/AppTheme/chicken/chicken_dis_4.png,http://android.reader.example/AppTheme/chicken/chicken_dis_5.png\"}],\"EnableThirdPartyLoginMark\":\"false\",\"NickNameUrl\":\"http://android.reader.example/Acount/NickNameSet\",\"OfficialDownloadUrl\":\"http://android.reader.example/download/reader.apk?version=\",\"ChannelDownloadUrl\":\"http://down.reader.example\",\"AndroidPatchDownloadUrl\":\"http://android.reader.example/AppPatch/reader_android_patch.zip?version=\",\"IsNetHttps\":\"false\",\"IsApiHttps\":\"false\",\"ReadCheerTxt\":\"\",\"ChapterEndLink\":{\"state\":1,\"huodongState\":0,\"title\":\"投月票\",\"url\":\"http://android.reader.example/Info/Jiayou?bookid=\",\"content\":\"投月票涨粉丝值，支持作者么么哒，去投票>\",\"iconUrl\":\"\",\"pageHeadState\":1}}");

            Logger.d(logConfig, "checkUpdate---->configJson--->" + json);

            Gson gson = new Gson();
            Entity.ExpanderItemList expanders = gson.fromJson(json, new TypeToken<Entity.ExpanderItemList>() {
            }.getType());

            // Full versions are compared part by part as integers: version "4.10" against
            // oldVersion "4.9" compares 4 with 4, then 10 with 9, returns 1, and shows the dialog
            // with the channel URL ending in "4.10".
            if (compareVersions(config.version, config.oldVersion) > 0) {
                UrlConstants.DOWNLOAD_CHANNEL_APK_URL = UrlConstants.CHANNEL_DOWNLOAD_URL + config.version;
                showUpdateDialog();
            } else if (config.patchVersion != null && config.patchVersion.length() > 0) {
                if (config.version != null && config.version.length() > 0) {
                    // Patch versions are compared as floats, not part by part: patchVersion "4.72"
                    // against version "4.8" gives 4.72 < 4.8, so no patch is fetched.
                    if (Float.valueOf(config.patchVersion) < Float.valueOf(config.version)) {
                        return;
                    }
                }
                if (config.oldVersion != null && config.oldVersion.length() > 0) {
                    if (Float.valueOf(config.patchVersion) < Float.valueOf(config.oldVersion)) {
                        return;
                    }
                }
                // Records the locally installed patch version on the config object before
                // comparing.
                config.oldPatchVersion = NetworkUtil.getPatchVersion();
                if (config.oldPatchVersion != null && config.oldPatchVersion.length() > 0) {
                    // The patch must be strictly newer than the installed patch; equal values such
                    // as "1.3" and "1.3" skip the download.
                    if (Float.valueOf(config.patchVersion) <= Float.valueOf(config.oldPatchVersion)) {
                        return;
                    }
                }
                if (expanders != null) {
                    // With parsed settings the URL is the configured base plus the patch version;
                    // otherwise the tail after "version=" is stripped from the current URL, so
                    // "...?version=1.2" with patchVersion "1.3" becomes "...?version=1.3".
                    UrlConstants.PATCH_DOWNLOAD_URL = expanders.AndroidPatchDownloadUrl + config.patchVersion;
                } else {
                    UrlConstants.PATCH_DOWNLOAD_URL = UrlConstants.PATCH_DOWNLOAD_URL.replaceAll("version=.*$", "version=") + config.patchVersion;
                }

                downloadPatch();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Used by each terminal download message; clearing downloading lets the confirm button start a
     * new download if the dialog is shown again.
     */
    private void dismissDialog() {
        dialog.cancel();
        downloading = false;
    }

    /**
     * Clears cancelled so a dialog reopened after a cancel can download again; it touches the
     * views set in onCreate, so it must run after dialog.show().
     */
    private void resetProgress() {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        percentText.setText("0%");
        percentText.setVisibility(View.INVISIBLE);
        cancelled = false;
    }

    /**
     * One UpdateDialog is reused per AppUpdater, and showing it is delayed by 300 ms through
     * handler.
     */
    public void showUpdateDialog() {
        try {
            if (dialog == null) {
                dialog = new UpdateDialog(activity);
            }
            handler.postDelayed(new Runnable() {
                public void run() {
                    dialog.show();
                    /* Initialize */
                    resetProgress();
                }
            }, 300);
        } catch (Exception e) {
            // If the first attempt throws, a second dialog is tried on the parent activity with
            // the styled constructor; it is built only when dialog is still null.
            try {
                if (dialog == null) {
                    dialog = new UpdateDialog(activity.getParent(), 0);
                }
                handler.postDelayed(new Runnable() {
                    public void run() {
                        dialog.show();
                        /* Initialize */
                        resetProgress();
                    }
                }, 300);
            } catch (Exception e1) {
                // When both attempts fail, only a log line records it and no dialog appears.
                Logger.e(logConfig, "Check new version failed");
            }
        }

    }

    /**
     * Runs on the handler's Looper thread, so view updates here are off the download thread.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PROGRESS:
                progressBar.setProgress(progress);
                percentText.setText(progress + "%");
                break;

            case MSG_DOWNLOAD_COMPLETE:
                dismissDialog();
                // Installs from the same directory and apkName that downloadRunnable wrote to.
                NetworkUtil.installApk(activity, UrlConstants.APK_DOWNLOAD_DIR + apkName);
                break;

            case MSG_DOWNLOAD_FAILED:
                dismissDialog();
                ToastUtil.show("下载失败");
                break;

            case MSG_SERVER_APK_MISSING:
                dismissDialog();
                ToastUtil.show("服务器Apk文件不存在或已移除");
                break;
            case MSG_PATCH_READY:
                // Hands Tinker the fixed path PATCH_DOWNLOAD_DIR plus "patch.zip", the same name
                // downloadPatch passes to DownloadManager, using the application context.
                TinkerInstaller.onReceiveUpgradePatch(AppManager.getContext(),UrlConstants.PATCH_DOWNLOAD_DIR+"patch.zip");
                break;
        }
    }

    /**
     * Downloads the patch in the background through DownloadManager without showing any dialog.
     */
    public void downloadPatch() {
        if (downloadStarted) {
            return;
        }
        downloadStarted = true;
        try {
            // Empties the patch directory first so an old patch.zip is not picked up; a failure
            // here is ignored and the download still starts.
            FileUtils.deleteFile(UrlConstants.PATCH_DOWNLOAD_DIR);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Progress reports are ignored; only onComplete posts MSG_PATCH_READY and resets
        // downloadStarted.
        DownloadManager.getInstance(activity).download(UrlConstants.PATCH_DOWNLOAD_URL, UrlConstants.PATCH_DOWNLOAD_DIR, "patch.zip", new DownloadCallback() {
            @Override
            public void onComplete(File file) {
                handler.sendEmptyMessage(MSG_PATCH_READY);
                downloadStarted = false;
            }

            @Override
            public void onProgress(String file, int percent) {

            }
        });
    }

    /**
     * Body of the download thread started by the confirm button; it reports back only through
     * handler messages.
     */
    private Runnable downloadRunnable = new Runnable() {
        public void run() {
            HttpURLConnection conn = null;
            InputStream ins = null;
            FileOutputStream fos = null;
            try {

                Logger.d(logConfig, "DOWNLOAD_CHANNEL_APK_URL:" + UrlConstants.DOWNLOAD_CHANNEL_APK_URL);
                URL url = new URL(UrlConstants.DOWNLOAD_CHANNEL_APK_URL);

                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // getContentLength returns -1 when the server sends no length, which keeps the
                // progress at 0 for the whole download.
                int length = conn.getContentLength();
                ins = conn.getInputStream();
                File file = new File(UrlConstants.APK_DOWNLOAD_DIR);
                if (!file.exists()) {
                    // Create the directory
                    file.mkdirs();
                }
                String apkFile = UrlConstants.APK_DOWNLOAD_DIR + apkName;
                File ApkFile = new File(apkFile);
                // Opening the stream replaces any APK left by an earlier download.
                fos = new FileOutputStream(ApkFile);
                int count = 0;
                byte buf[] = new byte[1024];

                // cancelled is checked after each 1 KB chunk is written; on cancel the loop exits
                // without a completion message and the partial file stays on disk.
                do {
                    int numread = ins.read(buf);
                    // read returns -1 at end of stream, which is taken as a finished download.
                    if (numread <= 0) {
                        // Download completed
                        handler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
                        break;
                    }
                    count += numread;
                    // The float cast avoids integer division: count 500,000 of length 2,000,000
                    // gives 0.25 times 100, so 25.
                    progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
                    // Update progress
                    handler.sendEmptyMessage(MSG_PROGRESS);
                    // Write buffer to file
                    fos.write(buf, 0, numread);
                } while (!cancelled);// Click cancel to stop

                // These streams are closed again in the finally block; closing an already closed
                // stream has no effect.
                fos.close();
                ins.close();

            } catch (MalformedURLException e) {
                handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                e.printStackTrace();
            } catch (IOException e) {
                // HttpURLConnection throws FileNotFoundException from getInputStream for a 404
                // response, which is shown as a missing server APK.
                if (e instanceof FileNotFoundException) {
                    handler.sendEmptyMessage(MSG_SERVER_APK_MISSING);
                } else {
                    handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                }
                e.printStackTrace();
            } finally {
                closeQuietly(fos);
                closeQuietly(ins);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    };

    /** Compares dotted versions part by part as numbers: "1.10" is newer than "1.9". */
    public static int compareVersions(String a, String b) {
        // Missing parts count as 0, so "1.0" equals "1"; a non-numeric part such as "2b" makes
        // parseInt throw NumberFormatException, and a null argument throws NullPointerException.
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int x = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Used in the finally block so a failed close neither hides the earlier result nor stops the
     * other resources being released.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Confirmation dialog for a full update; it also creates the progress views that the outer
     * class updates.
     */
    private class UpdateDialog extends BaseDialog {

        private TextView titleView = null;
        private TextView contentView = null;
        private Button confirmButton = null;
        private Button cancelButton = null;
        private Context context;

        public UpdateDialog(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Applies the dialog style and a blank window background; used by the fallback path in
         * showUpdateDialog.
         */
        public UpdateDialog(Context context, int currPage) {
            super(context, R.style.TANCStyle);
            getWindow().setBackgroundDrawableResource(R.drawable.blank);
            this.context = context;
        }

        @Override
        protected View createContentView() {
            View v = View.inflate(context, R.layout.dialog_update_layout, null);
            return v;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Logger.d(logConfig, "VersionDialog: onCreate ");
            // With cancelling turned off, the back key and touches outside leave the dialog open,
            // so it closes only through its buttons or a terminal download message.
            setCancelable(false);

            // These outer fields stay null until this first show, which is why progress updates
            // depend on the dialog having been created.
            progressBar = (ProgressBar) findViewById(R.id.dialog_update_layout_pb);
            percentText = (TextView) findViewById(R.id.progress);
            titleView = (TextView) findViewById(R.id.dialog_update_layout_tv_title);
            titleView.setText(R.string.version_dialog_title);
            contentView = (TextView) findViewById(R.id.dialog_update_layout_tv_content);

            String updateContent = null;
            String version = null;
            // The version record is read again here to fill in the text, and its fields are used
            // directly.
            WebWrapper.UpdateVersionInfo config = VersionInfoProvider.getUpdateVersionInfo();
            updateContent = config.updateContent;
            version = config.version;

            if (null != updateContent) {
                // Each "<p>" in the server text becomes a line break before it is shown under the
                // version line.
                updateContent = updateContent.toString().replace("<p>", "\n");
                contentView.setText("新版本(" + version + ")，是否升级？\n" + updateContent);
            } else {
                contentView.setText("获取更新信息失败");
            }

            confirmButton = (Button) findViewById(R.id.dialog_update_layout_btn_1);
            confirmButton.setText(R.string.certain);
            confirmButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Starts one new thread per accepted click; a second click during a download
                    // only shows a toast.
                    if (!downloading) {
                        progressBar.setVisibility(View.VISIBLE);
                        percentText.setVisibility(View.VISIBLE);
                        downloading = true;
                        downloadThread = new Thread(downloadRunnable);
                        downloadThread.start();
                    } else {
                        ToastUtil.show("正在下载...");
                    }
                }
            });

            cancelButton = (Button) findViewById(R.id.dialog_update_layout_btn_2);
            cancelButton.setText(R.string.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closes the dialog and sets cancelled, which ends the download loop after its
                    // current chunk.
                    cancel();
                    downloading = false;
                    cancelled = true;
                }
            });
        }

    }

}
