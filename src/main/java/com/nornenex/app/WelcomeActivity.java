/*
 * Runs the launch screen. It opens the "configuration" and "splash" preference stores and builds a
 * WeakHandler with this activity as listener. If isNotMainLaunch returns false it closes at once.
 * Otherwise it passes any url query parameter to BookcityHelper, runs one-time upgrade steps keyed
 * on the saved version name, and asks the server for its time. Both async results come back as
 * messages. The cached control JSON decides, through CONTROL_INFO_MSG, between a delayed splash
 * screen and XXSYMainActivity. The server time reply may store a clock offset under "timespan".
 */
package com.nornenex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornenex.account.R;
import com.nornenex.account.BookcityHelper;
import com.nornenex.account.UserSession;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.util.ChapterDirectory;
import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ActivityTransition;

/**
 * 欢迎页面 - 负责启动时的初始化，初始化Preference
 */
public class WelcomeActivity extends Activity implements WeakHandler.MessageListener {
    /**
     * Logger config used by every log call in this class: level 0, with the class's simple name as
     * the tag.
     */
    private static final Logger.LogConfig sLogger = new Logger.LogConfig() {

        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return WelcomeActivity.class.getSimpleName();
        }

    };

    /**
     * Created in onCreate before any message is posted; postMessage does nothing while it is null.
     */
    private WeakHandler handler;
    /**
     * "configuration" store: loadControlInfo reads the cached "control" JSON from it, and the
     * server time branch writes "timespan" to it.
     */
    private SharedPreferences configPrefs;

    /** 闪屏页的信息 **/
    private Entity.Splash splash;
    /**
     * "splash" store: each key is a yyyyMMdd date holding how many times the splash was shown that
     * day, plus "splash_img_version".
     */
    private SharedPreferences splashPrefs;

    private static final int THEME_ATTR = android.R.attr.theme;
    /**
     * These android.R.attr ids are used only as distinct msg.what codes; they have no attribute
     * meaning here.
     */
    private static final int INSERT_BOOK_MSG = android.R.attr.icon;
    private static final int CONTROL_INFO_MSG = android.R.attr.name;
    private static final int GOTO_MAIN_MSG = android.R.attr.label;
    private static final int GET_SERVER_TIME_MSG = android.R.attr.manageSpaceActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first, because loadControlInfo reads configPrefs and the message branches read
        // splashPrefs.
        initPreferences();

        // Must exist before checkVersionAndSetup, whose final call posts CONTROL_INFO_MSG through
        // postMessage.
        handler = new WeakHandler(this);

        // isNotMainLaunch returns false only when XXSYMainActivity reports itself alive and the
        // intent action is MAIN; in that case this screen closes without running any setup.
        if (!isNotMainLaunch(getIntent())) {
            this.finish();
            return;
        }

        // 处理URL Scheme
        Uri dataUri = getIntent().getData();
        if (dataUri != null) {
            // A non-empty value of the url query parameter goes to BookcityHelper.handleUrl;
            // startup continues the same way whether or not one is present.
            String url = dataUri.getQueryParameter("url");
            if (!TextUtils.isEmpty(url)) {
                BookcityHelper.handleUrl(url);
            }
        }

        // Upgrade steps and the control check run first; the server time request is then fired
        // without waiting, and its reply is handled later on the handler.
        checkVersionAndSetup();
        requestServerTime();
    }

    /**
     * Takes a pooled Message from the handler, sets its code and payload, and queues it, so the
     * work runs in the listener instead of inline.
     */
    private void postMessage(int msgId, Object msgObj) {
        if(handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = msgId;
            msg.obj = msgObj;
            handler.sendMessage(msg);
        }
    }

    private void requestServerTime() {
        final WelcomeActivity activity = this;
        // The request carries the current session key. The callback posts only when both the
        // transport status and the response Code are 0; any other reply is dropped with no retry.
        WebWrapper.getServerTime(new WebWrapper.GetServerTimeReq(UserSession.getSessionKey(this)),
                new WebWrapper.GetServerTimeCb() {
                    @Override
                    public void onGetServerTime(int status, WebWrapper.GetServerTimeRsp data) {
                        if ( status == 0) {
                            if ( data != null && data.Code == 0) {
                                Logger.log(sLogger, "onGetServerTime:" + data.Data);
                                activity.postMessage(GET_SERVER_TIME_MSG, data.Data);
                            }
                        }
                    }
                });
    }

    /**
     * Has the same branches and outcomes as onMessage, and returns true for every code, including
     * ones it does not handle.
     */
    public boolean dispatchMessage(Message msg) {
        switch (msg.what) {
        case GOTO_MAIN_MSG:
            Logger.log(sLogger, "onHandleMessage: GOTO_MAIN_MSG");
            gotoMain();
            break;

        case INSERT_BOOK_MSG:
            Logger.log(sLogger, "onHandleMessage: INSERT_ASSERT_BOOK_MSG");
            Logger.log(sLogger, "Insert datas into database successfully.");
            gotoMain();
            break;

        case CONTROL_INFO_MSG:
            Logger.log(sLogger, "onHandleMessage: CONTROL_INFO_MSG");
            splash = (Entity.Splash) msg.obj;
            // A null splash, a splash marked not visible, or a missing store wipes the daily
            // counts and goes straight to the main screen.
            if (splash == null || !splash.visible || splashPrefs == null) {
                clearSplashPrefs(WelcomeActivity.this);
                gotoMain();
            } else {
                final String date = NetworkUtil.formatDate("yyyyMMdd");
                // Example with timesAday 2: the first launch of a day reads 0, stores 1 and shows
                // the splash; the second stores 2; the third reads 2, fails 2 < 2, and goes to
                // main.
                int num = splashPrefs.getInt(date, 0);
                if (num < splash.timesAday) {
                    num++;
                    // The image version is written back unchanged; if it was never stored, it
                    // defaults to "0.1".
                    saveSplashCount(date, num, splashPrefs.getString("splash_img_version", "0.1"));
                    openSplashDelayed(splash.timer, splash.imgUrl, splash.jumpUrl);
                } else {
                    gotoMain();
                }
            }
            break;
        case GET_SERVER_TIME_MSG:
            Logger.log(sLogger, "onHandleMessage: GET_SERVER_TIME");
            String serverTime = (String) msg.obj;
            String phoneTime = NetworkUtil.currentPhoneTime();
            // Phone milliseconds minus parsed server milliseconds, so a positive value means the
            // phone is ahead. A 45000 ms lead is stored; 10000 ms or any negative gap writes
            // nothing and leaves the old value in place.
            long timespan = System.currentTimeMillis() - NetworkUtil.parseServerTime(serverTime);
            Logger.logInfo(sLogger, "GET_SERVER_TIME: serverTime:" + serverTime + "; PhoneTime:" + phoneTime + "; timespan:" + timespan);
            if ( timespan > 30000 ) {
                if ( configPrefs != null ) {
                    SharedPreferences.Editor editor = configPrefs.edit();
                    editor.putLong("timespan", timespan);
                    editor.commit();
                }
            }
            break;
        }

        return true;
    }

    private boolean isNotMainLaunch(final Intent intent) {
        // Returns true if the main activity is not alive, the intent is null, or the action is not
        // MAIN.
        if(!XXSYMainActivity.isMainActivityAlive || (intent == null || !TextUtils.equals(intent.getAction(), "android.intent.action.MAIN"))) {
            return true;
        }
        return false;
    }

    /**
     * commit writes synchronously, so the flag is on disk before createShortcut runs.
     */
    private void setFirstStart(boolean isFirstStart) {
        SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FIRST_START", isFirstStart);
        editor.commit();
    }

    private void saveVersionName(String versionName) {
        SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("versionname", versionName);
        editor.commit();
    }

    /**
     * Callers reach this only after checking that splashPrefs is non-null.
     */
    private void saveSplashCount(String date, int num, String version) {
        SharedPreferences.Editor editor = splashPrefs.edit();
        editor.putInt(date, num);
        editor.putString("splash_img_version", version);
        editor.commit();
    }

    private void initPreferences() {
        configPrefs = getSharedPreferences("configuration", Context.MODE_PRIVATE);
        splashPrefs = getSharedPreferences("splash", Context.MODE_PRIVATE);
    }

    private void checkVersionAndSetup() {
        SharedPreferences preferences = getSharedPreferences("user_info",
                Context.MODE_PRIVATE);
        // With no saved name the old version counts as "3.00". After parsing, that skips the <=2.3
        // and <3.0 steps but runs the <3.2, <3.8 and <6.31 steps, provided the current name
        // differs.
        String oldversion = preferences.getString("versionname", "3.00");
        String curVersion = "";

        // Defaults to true, so a store that has never been written counts as a first start.
        boolean isFirstStart = preferences.getBoolean("FIRST_START", true);
        try {
            // If the lookup fails, curVersion stays "". That differs from any saved name, so the
            // upgrade block runs and "" is saved.
            curVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logWarn(sLogger, "createShortcut--->Not found the version name");
        }

        Logger.log(sLogger, "oldversion:" + oldversion + "; curVersion:" + curVersion);
        if (!oldversion.equals(curVersion)) {
            // The new name is saved before the steps, so a step that throws is not retried on the
            // next launch.
            saveVersionName(curVersion);
            /*
             * 需要升级
             */
            try {
                // A name like "3.5" parses to 3.5f. One like "6.3.1" throws NumberFormatException,
                // which the outer catch handles by skipping every step below.
                float old = Float.valueOf(oldversion).floatValue();
                Logger.log(sLogger, "old:" + old);
                // 如果不大于2.3版本，且未设置主题，则设置主题
                if (old <= 2.3f) {
                    SharedPreferences prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // -5 marks a theme that was never set; only then is theme 1 written, so a
                    // user's own choice is kept.
                    int theme = prefs.getInt("theme", -5);
                    if (theme == -5) {
                        theme = 1;
                        editor.putInt("theme", theme);
                        editor.commit();
                    }
                }
                // 如果小于3.0版本，则删除老快捷方式，并按首次启动处理
                if (old < 3.0f) {
                    // Forced so that the shortcut removed below is created again at the end of
                    // setup.
                    isFirstStart = true;
                    /*
                     * 删除老版本快捷方式
                     */
                    Intent shortcutIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
                    // The uninstall broadcast names the app title and a MAIN/LAUNCHER intent for
                    // this class, matching what createShortcut installs.
                    String titleString = getString(R.string.app_name);
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, titleString);
                    Intent intent = new Intent();
                    intent.setClass(this, getClass());
                    intent.setAction("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                    sendBroadcast(shortcutIntent);

                    /*
                     * 清除目录
                     */
                    NetworkUtil.setChapterVersion("0");
                    // Resets the chapter version to "0", sets the redownload flag and deletes the
                    // chapter directory. needReDownload then decides whether to reload at once;
                    // any failure in that check is swallowed so the later steps still run.
                    NetworkUtil.setReDownload(this, true);

                    if (FileUtils.exists(ChapterDirectory.DIRECTORY)) {
                        FileUtils.deleteDir(ChapterDirectory.DIRECTORY);
                    }
                    boolean reDownload = false;
                    try {
                        // 检测章节的版本号
                        reDownload = NetworkUtil.needReDownload(this);
                        Logger.log(sLogger, "setupView: reDownloadChapterDirectory" + reDownload);
                        if (reDownload) {
                            AppManager.getInstance().reloadChapterDirectory();
                            NetworkUtil.setReDownload(this, false);
                        }
                    } catch (Exception e) {
                    }
                }

                // The ranges stack: an old version of 2.0 passes through every block in order and
                // can reload the chapter directory up to three times.
                if (old < 3.2f) {
                    // 初始化，加载章节目录
                    try {
                        AppManager.getInstance().reloadChapterDirectory();
                        NetworkUtil.setReDownload(this, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                if (old < 3.8f) {
                    Logger.logWarn(sLogger, "-----------3.8------------setupView--------------------");
                    // Applies to every old version below 3.8 and clears the redownload flag after
                    // the cache reset.
                    AppManager.getInstance().resetCache();
                    NetworkUtil.setReDownload(this, false);
                }

                if (old < 6.31f) {
                    // 初始化，加载章节目录
                    try {
                        AppManager.getInstance().reloadChapterDirectory();
                        NetworkUtil.setReDownload(this, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // True on a first install or when forced by the <3.0 step; the flag is cleared before the
        // shortcut broadcast is sent.
        if (isFirstStart) {
            Logger.log(sLogger, "First launch.");
            setFirstStart(false);
            createShortcut();
        }

        // Runs on every launch, whatever path came before, and leads to the next screen.
        loadControlInfo();
    }

    private void loadControlInfo() {
        // The stored JSON, if any, comes from outside this class; null or empty skips the splash
        // logic entirely.
        String control = configPrefs.getString("control", null);
        if (TextUtils.isEmpty(control)) {
            Logger.logWarn(sLogger, "control is null.");
            gotoMain();
        } else {
            Entity.ExpanderItemList info = new Entity.ExpanderItemList();
            Logger.log(sLogger, "getSettingInfoFromPerence： shareString:" + control);
            // The object built at 307 is replaced by the Gson result; only its Splash field is
            // used.
            info = new Gson().fromJson(control, new TypeToken<Entity.ExpanderItemList>() {
            }.getType());
            splash = info.Splash;
            // The splash entry is posted rather than handled inline, so the decision runs on the
            // handler after onCreate has returned.
            postMessage(CONTROL_INFO_MSG, splash);
        }
    }

    /**
     * clear() removes every key, including the daily counts and the image version.
     */
    private void clearSplashPrefs(Context context) {
        if (context == null) {
            return;
        }
        if (splashPrefs == null) {
            return;
        }
        SharedPreferences.Editor editor = splashPrefs.edit();
        editor.clear();
        editor.commit();
    }

    private void gotoMain() {
        try {
            // Starts the main screen and then finishes this one. If starting throws, the catch
            // still finishes and applies the transition, so the welcome screen is not left open.
            Intent intent = new Intent(WelcomeActivity.this, XXSYMainActivity.class);
            startActivity(intent);
            finish();
            ActivityTransition.applyTransition(WelcomeActivity.this);
        } catch (Throwable e) {
            this.finish();
            ActivityTransition.applyTransition(WelcomeActivity.this);
        }

    }

    /**
     * Waits 400 ms, then opens the splash screen with timer, imgUrl and jumpUrl passed as extras
     * unchanged. This screen finishes in both the normal and the exception path.
     */
    private void openSplashDelayed(final int timer, final String imgUrl, final String jumpUrl) {
        final WelcomeActivity activity = this;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(activity, XXSYSplashActivity.class);
                    intent.putExtra("timer", timer);
                    intent.putExtra("imgUrl", imgUrl);
                    intent.putExtra("jumpUrl", jumpUrl);
                    activity.startActivity(intent);
                    activity.finish();
                    ActivityTransition.applyTransition(activity);
                } catch (Throwable e) {
                    activity.finish();
                    ActivityTransition.applyTransition(WelcomeActivity.this);
                }
            }
        }, 400);
    }

    /**
     * 创建快捷方式
     */
    private void createShortcut() {
        // 创建快捷方式的Intent
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // 快捷方式的标题
        String titleString = getString(R.string.app_name);
        // The shortcut uses the app title, sets "duplicate" to false, and points at this class
        // through a MAIN/LAUNCHER intent, the same target the <3.0 step removes.
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, titleString);
        // 不允许重复创建
        shortcutIntent.putExtra("duplicate", false);
        // 指定发送到那个Activity
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(getPackageName(), getClass().getName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        // 快捷方式的图标
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.logo);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        sendBroadcast(shortcutIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also runs after the early finish in onCreate, when no setup has happened.
        NetworkUtil.release();
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
        case GOTO_MAIN_MSG:
            Logger.log(sLogger, "onHandleMessage: GOTO_MAIN_MSG");
            gotoMain();
            break;

        case INSERT_BOOK_MSG:
            Logger.log(sLogger, "onHandleMessage: INSERT_ASSERT_BOOK_MSG");
            Logger.log(sLogger, "Insert datas into database successfully.");
            gotoMain();
            break;

        case CONTROL_INFO_MSG:
            Logger.log(sLogger, "onHandleMessage: CONTROL_INFO_MSG");
            splash = (Entity.Splash) msg.obj;
            if (splash == null || !splash.visible || splashPrefs == null) {
                clearSplashPrefs(WelcomeActivity.this);
                gotoMain();
            } else {
                final String date = NetworkUtil.formatDate("yyyyMMdd");
                int num = splashPrefs.getInt(date, 0);
                if (num < splash.timesAday) {
                    // Pre-increment stores the already-raised count, so the value saved equals the
                    // number of shows including this one.
                    saveSplashCount(date, ++num, splashPrefs.getString("splash_img_version", "0.1"));
                    openSplashDelayed(splash.timer, splash.imgUrl, splash.jumpUrl);
                } else {
                    gotoMain();
                }
            }
            break;
        case GET_SERVER_TIME_MSG:
            Logger.log(sLogger, "onHandleMessage: GET_SERVER_TIME");
            String serverTime = (String) msg.obj;
            String phoneTime = NetworkUtil.currentPhoneTime();
            long timespan = System.currentTimeMillis() - NetworkUtil.parseServerTime(serverTime);
            Logger.logInfo(sLogger, "GET_SERVER_TIME: serverTime:" + serverTime + "; PhoneTime:" + phoneTime + "; timespan:" + timespan);
            // Offsets of 30000 ms or less are treated as normal drift and not stored.
            if ( timespan > 30000 ) {
                if ( configPrefs != null ) {
                    SharedPreferences.Editor editor = configPrefs.edit();
                    editor.putLong("timespan", timespan);
                    editor.commit();
                }
            }
            break;
        }
    }
}
