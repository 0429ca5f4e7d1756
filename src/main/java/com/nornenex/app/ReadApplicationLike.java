/*
 * Sets up the reading app's process around Tinker's application lifecycle, so Android calls
 * onBaseContextAttached before onCreate. The first installs MultiDex, fills AppManager's static
 * application and context, and installs and loads the Tinker patch. onCreate then runs init in a
 * fixed order: signature check, crash handler, image loaders, message bus, analytics, saved skin
 * restore, push, usage events, skin broadcast receiver. A successful skin load sends
 * "com.nornenex.change.skin". The receiver registered in init turns that broadcast into
 * updateTheme calls on every ThemeListener held by AppManager.
 */
package com.nornenex.app;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tmall.wireless.tangram.TangramBuilder;
import com.tmall.wireless.tangram.util.IInnerImageSetter;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.nornenex.account.UserSession;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.R;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookcity.BookCityDimens;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.account.MessageBus;
import com.nornenex.filemanager.jni.Security;
import com.nornenex.theme.SkinLoader;
import com.nornenex.theme.SkinStorage;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.tinker.TinkerHelper;
import com.nornenex.tinker.TinkerLogImpl;

import java.io.File;
import java.util.List;

/**
 * Tinker builds this object and forwards the real Application's lifecycle calls to it, so
 * getApplication() is the host Application throughout.
 */
@SuppressWarnings("deprecation")
public class ReadApplicationLike extends DefaultApplicationLike {

    public static final String UPDATE_STATUS_ACTION = "com.umeng.message.example.action.UPDATE_STATUS";

    /**
     * Shared by every Logger.log call in this class; the tag resolves to "ReadApplicationLike" and
     * level 0 is passed unchanged to Logger.
     */
    private static final Logger.LogConfig LOG = new Logger.LogConfig() {
        @Override
        public String tag() {
            return ReadApplicationLike.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private Handler handler;

    // 换肤广播监听
    private SkinChangeReceiver mSkinBroadCast;

    /**
     * All Tinker launch parameters go straight to DefaultApplicationLike; this class keeps none of
     * them.
     */
    public ReadApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
                               long applicationStartElapsedTime, long applicationStartMillis, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime,
                applicationStartMillis, tinkerResultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs after super.onCreate so the base Tinker setup is finished before any app services
        // start.
        init();
    }

    public void init() {
        // Runs first, so a failed check ends the process before the crash handler or any other
        // service is installed.
        verifySinature();
        // 未捕获的异常：记录日志并重启应用
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(getApplication()));

        // Configures two image pipelines: Tangram views load through Picasso, while other code
        // uses the globally initialised Universal Image Loader.
        initPicasso();
        MessageBus.init(getApplication());

        UmengAnalytics.init();

        initSkin();

        initPush();

        statistics();

        // 注册换肤广播
        IntentFilter skinFilter = new IntentFilter("com.nornenex.change.skin");
        // Kept in a field so onTerminate can unregister the same instance.
        mSkinBroadCast = new SkinChangeReceiver();
        getApplication().registerReceiver(mSkinBroadCast, skinFilter);

        BookCityDimens.computeSizes();
    }

    private void initPush() {
        PushAgent mPushAgent = PushAgent.getInstance(getApplication());
        // Notification messages keep the library's default handling; custom messages are dropped,
        // and getNotification builds no Notification of its own.
        mPushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public void dealWithNotificationMessage(Context context, UMessage uMessage) {
                super.dealWithNotificationMessage(context, uMessage);
            }

            @Override
            public void dealWithCustomMessage(Context context, UMessage uMessage) {
            }

            @Override
            public Notification getNotification(Context context, UMessage uMessage) {
                return null;
            }
        });

        // Registration runs on a new background thread so that init does not block on it; the task
        // gets both this object and the configured agent.
        new Thread(new PushRegisterTask(this, mPushAgent)).start();

    }

    private void verifySinature() {
        // Any false result kills this app's own process at once, so init never continues past this
        // call.
        boolean isPass = Security.verifySinature();
        if (!isPass) {
            //签名验证没通过时kill进程
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }

    @Override
    public void onTerminate() {
        // The null check covers a termination that happens before init has registered the
        // receiver.
        if (mSkinBroadCast != null) {
            getApplication().unregisterReceiver(mSkinBroadCast);
        }
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_MODERATE
        if (level >= 60) {
            NetworkUtil.trimMemory();
        }
    }

    private void initPicasso() {
        // Each Tangram image request goes to Picasso with the view and url as given; the binding
        // is registered for ImageView and its subclasses.
        TangramBuilder.init(AppManager.getContext(), new IInnerImageSetter() {
            @Override
            public <IMAGE extends ImageView> void doLoadImageUrl(@NonNull IMAGE view, @Nullable String url) {
                    Picasso.with(getApplication())
                            .load(url)
                            .into(view);
            }
        }, ImageView.class);

        // Default options for every ImageLoader display: memory and disk caching, RGB_565 bitmaps
        // (2 bytes per pixel instead of 4), and the same book placeholder while loading, for an
        // empty URI and on failure.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.book_item_default)
                .showImageForEmptyUri(R.drawable.book_item_default)
                .showImageOnFail(R.drawable.book_item_default)
                .build();

        // Three loader threads at normal priority, at most 35% of app memory for the memory cache
        // with one size per image, and a disk cache of 50 * 1024 * 1024 = 52,428,800 bytes whose
        // files are named by MD5 hash.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplication())
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSizePercentage(35)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);

    }

    private void statistics() {
        // 有书架文件夹时上报统计
        String userId = UserSession.getUserId();
        // do/while(false) serves as a block that break can leave early; the page-turn event below
        // is sent whichever way it exits.
        do {
            // A user id of "0" skips the folder event altogether, so no folder lookup is made for
            // it.
            if ("0".equals(userId)) {
                break;
            }
            List<Entity.BookFolder> folders = AppManager.getWeakHandler().getBookFolders(userId);
            // Both a null list and an empty list count as "no folders", so the event fires only
            // when at least one folder exists.
            if (folders == null || folders.size() <= 0) {
                break;
            }
            Logger.log(LOG, "书架文件夹统计");
            UmengAnalytics.onEvent(getApplication(), "bookshelf_folder_use");
        } while (false);

        // 上传阅读翻页方式
        int mode = ReaderSettings.getInstance().getPageTurnMode();
        // The mode number becomes part of the event name, e.g. mode 2 is reported as
        // "bookread_mode_2".
        UmengAnalytics.onEvent(getApplication(), "bookread_mode_" + mode);
    }

    private void initSkin() {
        SkinStorage storage = SkinStorage.getInstance(getApplication());
        // The record is read and logged before the try below, so only the later steps fall back to
        // clearing the skin on error.
        Entity.Skin record = storage.loadSkin();

        Logger.log(LOG, "initSkin: " + UserSession.getLevel(getApplication()) + ";" + record.Level);

        // Each break ends the restore; when every check passes, the saved skin file is loaded.
        do {
            try {

                // An enabled saved skin is counted as in use even if a later check then clears it.
                if (record.Enable) {
                    Logger.log(LOG, "主题使用统计");
                    UmengAnalytics.onEvent(getApplication(), "skin_use");
                }

                // Any one of three cases resets to "xxsy": the record already names it, the user
                // id is "0", or the user level is below the skin's; e.g. level 0 with record Level
                // 1 clears.
                if ("xxsy".equals(record.EnglishName)
                        || "0".equals(UserSession.getUserId(getApplication()))
                        || UserSession.getLevel(getApplication()) < record.Level) {
                    Logger.log(LOG, "clear skin. " + UserSession.getLevel(getApplication()) + ";" + record.Level);
                    storage.clearSkin("xxsy");
                    break;
                }

                // Skin files live at <external storage>/nornenex/theme/<EnglishName>; a missing
                // file shows a toast and clears that skin.
                File theme = new File(Environment.getExternalStorageDirectory(), "nornenex/theme");
                File file = new File(theme, record.EnglishName);
                if (!file.exists()) {
                    ToastUtil.show("主题文件已损坏");
                    storage.clearSkin(record.EnglishName);
                    break;
                }

                // Reads the "control" JSON from the "configuration" preferences, falling back to
                // the built-in default whose Skins list feeds the version check below.
                String data = getApplication().getSharedPreferences("configuration", Context.MODE_PRIVATE).getString("control",
                        "{\"Personcenter\":[{\"title\":\"充值\",\"analyticFlag\":\"6_center_a10\",\"englishName\":\"recharge\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#F71212\",\"url\":\"http://android.novelsite.example/Acount/ChongZhi\",\"needLogin\":\"true\"},{\"title\":\"签到\",\"analyticFlag\":\"6_center_a7\",\"englishName\":\"sign\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelsite.example/Acount/QianDaoRule?stat_page=6_sign_p1\",\"needLogin\":\"true\"},{\"title\":\"我的勋章\",\"analyticFlag\":\"6_center_a16\",\"englishName\":\"usermedal\",\"hint\":\"如何点亮\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelsite.example/Acount/LevelRule\",\"needLogin\":\"false\"},{\"title\":\"我的书评\",\"analyticFlag\":\"6_center_a9\",\"englishName\":\"userbookcomment\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelsite.example/Acount/UserReview\",\"needLogin\":\"true\"},{\"title\":\"包月专区\",\"analyticFlag\":\"6_center_a11\",\"englishName\":\"baoyuezhuanqu\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelsite.example/Member/BaoYue\",\"needLogin\":\"true\"},{\"title\":\"奖励\",\"analyticFlag\":\"6_center_a12\",\"englishName\":\"award\",\"hint\":\"元宝/体验币\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelsite.example/Acount/MyTiyanbi\",\"needLogin\":\"true\"},{\"title\":\"消费记录\",\"analyticFlag\":\"6_center_a13\",\"englishName\":\"consumerecord\",\"hint\":\"章节订阅/特价全书/为Ta加油\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelsite.example/Acount/XiaoFei\",\"needLogin\":\"true\"}],\"Setting\":[{\"title\":\"手机绑定\",\"analyticFlag\":\"6_setting_a2\",\"englishName\":\"bindnumber\",\"hint\":\"\",\"url\":\"http://android.novelsite.example/Acount/PhoneBinding\",\"needLogin\":\"true\"},{\"title\":\"密码修改\",\"analyticFlag\":\"6_setting_a3\",\"englishName\":\"changepassword\",\"hint\":\"\",\"url\":\"http://android.novelsite.example/Acount/UpdatePassword\",\"needLogin\":\"true\"},{\"title\":\"自动订阅\",\"analyticFlag\":\"6_setting_a4\",\"englishName\":\"autosubscribe\",\"hint\":\"\",\"url\":\"http://.novelsite.example/Member/AutoSubscribe\",\"needLogin\":\"true\"},{\"title\":\"建议/客服\",\"analyticFlag\":\"6_setting_a5\",\"englishName\":\"suggest\",\"hint\":\"\",\"url\":\"http://android.novelsite.example/Acount/UserSuggest\",\"needLogin\":\"true\"},{\"title\":\"关于我们\",\"analyticFlag\":\"6_setting_a6\",\"englishName\":\"abouts\",\"hint\":\"\",\"url\":\"http://android.novelsite.example/Acount/About\",\"needLogin\":\"false\"}],\"Splash\":{\"timer\":5,\"timesAday\":1,\"imgUrl\":\"http://images.novelsite.example/mobile/androidcover_750x1334.png\",\"jumpUrl\":\"normal\",\"imgVersion\":\"1.0\",\"visible\":\"false\"},\"ReadRecommend\":{\"state\":1,\"pageState\":0,\"url\":\"file:///android_asset/read_no_next_chapter.html\",\"localRecommend\":\"file:///android_asset/read_no_next_chapter.html\"},\"Skins\":[{\"Name\":\"粉色\",\"EnglishName\":\"pink.apk\",\"Level\":1,\"ApkVersion\":\"4.72\",\"SkinVersion\":\"1.1\",\"UseTheme\":\"6_userinfo_a9\",\"HintLevel\":\"6_userinfo_a10\",\"DownloadUrl\":\"http://android.novelsite.example/AppTheme/pink/pink.apk\",\"CoverUrl\":\"http://android.novelsite.example/AppTheme/pink/pink_cover.png\",\"Length\":\"432K\",\"DisplayUrl\":\"http://android.novelsite.example/AppTheme/pink/pink_dis_1.png,http://android.novelsite.example/AppTheme/pink/pink_dis_2.png,http://android.novelsite.example/AppTheme/pink/pink_dis_3.png,http://android.novelsite.example/AppTheme/pink/pink_dis_4.png,http://android.novelsite.example/AppTheme/pink/pink_dis_5.png\"},{\"Name\":\"小萌鸡\",\"ApkVersion\":\"4.72\",\"SkinVersion\":\"1.1\",\"EnglishName\":\"chicken.apk\",\"Level\":1,\"UseTheme\":\"6_userinfo_a13\",\"HintLevel\":\"6_userinfo_a14\",\"DownloadUrl\":\"http://android.novelsite.example/AppTheme/chicken/chicken.apk\",\"CoverUrl\":\"http://android.novelsite.example/AppTheme/chicken/chicken_cover.png\",\"Length\":\"302K\",\"DisplayUrl\":\"http://android.novelsite.example/AppTheme/chicken/chicken_dis_1.png,http://android.novelsite.example/AppTheme/chicken/chicken_dis_2.png,http://android.novelsite.example/AppTheme/chicken/chicken_dis_3.png,http://android.novelsite.example/AppTheme/chicken/chicken_dis_4.png,http://android.novelsite.example/AppTheme/chicken/chicken_dis_5.png\"}],\"EnableThirdPartyLoginMark\":\"false\",\"NickNameUrl\":\"http://android.novelsite.example/Acount/NickNameSet\",\"OfficialDownloadUrl\":\"http://android.novelsite.example/download/novelsite.apk?version=\",\"ChannelDownloadUrl\":\"http://down.novelsite.example\",\"AndroidPatchDownloadUrl\":\"http://android.novelsite.example/AppPatch/novelsite_android_patch.zip?version=\",\"IsNetHttps\":\"false\",\"IsApiHttps\":\"false\",\"ReadCheerTxt\":\"\",\"ChapterEndLink\":{\"state\":1,\"huodongState\":0,\"title\":\"投月票\",\"url\":\"http://android.novelsite.example/Info/Jiayou?bookid=\",\"content\":\"投月票涨粉丝值，支持作者么么哒，去投票>\",\"iconUrl\":\"\",\"pageHeadState\":1}}");
                // This empty instance is replaced at once by the Gson result on the following
                // lines.
                Entity.ExpanderItemList remoteConfig = new Entity.ExpanderItemList();
                Logger.log(LOG, "getSettingInfoFromPerence： shareString:" + data);
                remoteConfig = new Gson().fromJson(data,
                        new TypeToken<Entity.ExpanderItemList>() {
                        }.getType());

                List<Entity.Skin> list = remoteConfig.Skins;

                Entity.Skin item = null;
                // Linear search that stops at the first remote entry whose EnglishName equals the
                // saved one; with no match item stays null and the version check is skipped.
                for (int idx = 0; idx < list.size(); idx ++) {
                    if (record.EnglishName.equals(list.get(idx).EnglishName)) {
                        item = list.get(idx);
                        break;
                    }
                }

                // All three must hold: e.g. saved SkinVersion 1.0 < remote 1.1, app version 4.72
                // >= remote ApkVersion 4.72, saved ApkVersion 4.70 < 4.72, so the skin is removed.
                // Versions compare as floats.
                if (item != null
                        && Float.valueOf(record.SkinVersion) < Float.valueOf(item.SkinVersion)
                        && Float.valueOf(NetworkUtil.getVersionName()) >= Float.valueOf(item.ApkVersion)
                        && Float.valueOf(record.ApkVersion) < Float.valueOf(item.ApkVersion)
                        ) {
                    // 1. 皮肤已更新
                    // 2. 当前版本版本已更新
                    // 3. 已安装的主题还不能用
                    ToastUtil.show("主题已更新，请更新后使用");
                    // The stale file is deleted and the record cleared, so next launch takes the
                    // missing-file or reset path instead.
                    file.delete();
                    storage.clearSkin(record.EnglishName);
                    break;
                }

                Logger.log(LOG, "load theme");
                // On success the skin-change broadcast reaches SkinChangeReceiver, which notifies
                // the theme listeners; failure and cancel leave the current state unchanged.
                SkinLoader.getInstance(getApplication()).loadSkin(file.getAbsolutePath(), new SkinLoader.Callback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent("com.nornenex.change.skin");
                        getApplication().sendBroadcast(intent);
                    }

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });

            } catch (Throwable e) {
                // Any error in the steps above, whether parse, null or file access, resets the
                // skin to "xxsy" instead of reaching the caller.
                storage.clearSkin("xxsy");
                break;
            }
        } while (false);

    }

    /**
     * Does nothing when AppManager has no listener list and skips null entries; each remaining
     * listener gets updateTheme in list order.
     */
    private void changeSkin() {
        if (AppManager.getListeners() == null) {
            return;
        }
        for (ThemeListener listener : AppManager.getListeners()) {
            if (listener != null) {
                listener.updateTheme();
            }
        }
    }

    @Override
    @TargetApi(14)
    public void onBaseContextAttached(Context base) {
        // MultiDex is installed first after super so later code here can reach classes stored in
        // secondary dex files.
        super.onBaseContextAttached(base);
        MultiDex.install(base);
        // Both AppManager fields hold the host Application; this is the earliest point in this
        // class where they are set.
        AppManager.application = getApplication();
        AppManager.context = getApplication();
        // 初始化tinker
        TinkerHelper.installTinker(this);
        TinkerHelper.setupTinker();

        TinkerHelper.setEnabled(true);
        TinkerInstaller.setLogIml(new TinkerLogImpl());
        TinkerHelper.loadPatch(this);
        Tinker.with(getApplication());

    }

    /**
     * Plain pass-through so callers holding this object can register callbacks on the host
     * Application.
     */
    @TargetApi(14)
    public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * Implemented by parts of the app that must redraw after a skin change; changeSkin calls each
     * one on the main thread via the broadcast.
     */
    public interface ThemeListener {
        void updateTheme();
    }

    /**
     * 改变皮肤广播
     *
     */
    private class SkinChangeReceiver extends BroadcastReceiver {

        /**
         * The action is checked again, so only "com.nornenex.change.skin" triggers changeSkin; the
         * action is logged either way.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log(LOG, "SkinBroadCast: action:" + action);
            if ("com.nornenex.change.skin".equals(action)) {
                changeSkin();
            }
        }

    }

}
