package com.nornenex.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookread.page.DateUtil;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.page.DeviceInfo;
import com.nornenex.bookshelf.BitmapLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.tsz.afinal.http.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Static helpers the whole app calls: network and storage state, screen metrics, device and
 * version info, the request field encoding, time strings, a small text cache, the font download
 * registry and a few memory and install helpers. Where the same logic exists elsewhere in the
 * tree, the member here delegates to it.
 *
 * <p>Request encoding, shared with the server:
 * <ul>
 * <li>{@link #encode(String)}: the UTF-8 bytes of the value in unpadded URL-safe Base64
 * (RFC 4648 section 5: alphabet A-Z a-z 0-9 '-' '_', no '=', no line breaks). null encodes as "".
 * The result needs no further escaping in a form body, a query string or a header.</li>
 * <li>{@link #decode(String)}: the inverse; padding is optional. null or text that is not such
 * Base64 decodes as "".</li>
 * <li>{@link #joinParams(String[])}: the "name=value" pairs, ordered by name (String.compareTo),
 * joined with '&amp;'. Callers pass the already encoded values, and the request's sign is
 * encode(joinParams(...)).</li>
 * <li>{@link #digest(int, String)}: MD5 of the UTF-8 bytes as 32 lower-case hex digits.</li>
 * </ul>
 */
public class NetworkUtil {

    private static final Logger.LogConfig logConfig = new Logger.LogConfig() {
        @Override
        public int logLevel() {
            return Logger.LEVEL_ERROR;
        }

        @Override
        public String tag() {
            return NetworkUtil.class.getSimpleName();
        }
    };

    /** The retcode of a successful request. */
    public static final int ERROR_SUCCESS = 0;

    /**
     * The key the signature check and the app id getters pass to the native side. The app's key
     * is not in this code; this is the placeholder the code shows in its place (WebWrapper).
     */
    private static final String KEY = "KEY_PLACEHOLDER";

    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /** The form of stored times, e.g. "2024-05-01 08:30:00". */
    private static final String TIME_PATTERN = DateUtil.DATE_TIME_DASH_SECONDS;

    /** Patterns parseTime accepts, longest first. */
    private static final String[] TIME_PATTERNS = {
            DateUtil.DATE_TIME_DASH_SECONDS, DateUtil.DATE_TIME_MINUTES, DateUtil.DATE_DASH};

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** A book counts as recently updated for this long after its update time. */
    private static final long RECENT_MILLIS = 7 * DAY_MILLIS;

    /** WelcomeActivity keeps the server time offset ("timespan") in this file. */
    private static final String PREFS_CONFIG = "configuration";
    private static final String KEY_TIMESPAN = "timespan";
    private static final String KEY_CHAPTER_VERSION = "chapter_version";
    private static final String KEY_RE_DOWNLOAD = "re_download_chapter_directory";

    private static final String PREFS_FONT_DOWNLOAD = "font_download";

    private static final String PREFS_SYN_FAV_BOOK = "syn_fav_book";
    private static final String KEY_SYN_BOOK = "syn_book";

    private static final String RANDOM_CHARS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /** Running font downloads by font short name. */
    private static final Map<String, HttpHandler<File>> downloadHandlers =
            Collections.synchronizedMap(new HashMap<String, HttpHandler<File>>());

    private static boolean deviceInfoLoaded;

    // ---------------------------------------------------------------- network and storage

    public static boolean isNetworkAvailable() {
        return DensityUtil.isNetworkAvailable();
    }

    public static boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    public static boolean isConnected() {
        return isNetworkAvailable();
    }

    public static boolean isOnline() {
        return isNetworkAvailable();
    }

    public static boolean isSdCardAvailable() {
        return StoragePaths.isExternalStorageMounted();
    }

    public static boolean isSdCardMounted() {
        return isSdCardAvailable();
    }

    // ---------------------------------------------------------------- screen

    public static int getScreenWidth() {
        return DensityUtil.getScreenWidth();
    }

    public static int getScreenHeight() {
        return DensityUtil.getScreenHeight();
    }

    public static int getStatusBarHeight(Context context) {
        return DensityUtil.getStatusBarHeight();
    }

    public static int getNavigationBarHeight(Context context) {
        return DensityUtil.getNavigationBarHeight();
    }

    public static boolean hasNavigationBar(Context context) {
        return ImmersiveHelper.hasNavigationBar(context);
    }

    /**
     * Whether the navigation bar takes screen space now: the display's real size exceeds the size
     * left to apps. Before API 17 the real size is unknown and this is false.
     */
    public static boolean isNavigationBarShown(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();
        Point realSize = new Point();
        display.getSize(size);
        display.getRealSize(realSize);
        return realSize.y > size.y || realSize.x > size.x;
    }

    public static boolean isPortrait(Activity activity) {
        return activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * A text size given in dp, in the sp unit that TextView.setTextSize(float) takes, so the
     * text keeps that size whatever the user's font scale.
     */
    public static float getScaledSize(int dp) {
        return DensityUtil.pxToSp(DensityUtil.dpToPx(dp));
    }

    public static float toSp(int dp) {
        return getScaledSize(dp);
    }

    public static float dp(int dp) {
        return getScaledSize(dp);
    }

    // ---------------------------------------------------------------- bitmaps and memory

    /**
     * The drawable decoded once and kept by BitmapLoader; null if it cannot be decoded. A bitmap
     * a caller recycles is decoded again on the next call.
     */
    public static Bitmap loadBitmap(int resId) {
        return BitmapLoader.getInstance().getBitmap(resId);
    }

    public static Bitmap decodeBitmap(int resId) {
        return loadBitmap(resId);
    }

    /**
     * An immutable copy of the bitmap, or the bitmap itself when no copy can be made.
     */
    public static Bitmap copyBitmap(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap copy = bitmap.copy(config, false);
        return copy != null ? copy : bitmap;
    }

    /**
     * Empties the image loader's memory cache (nothing to do before it is initialised).
     */
    public static void releaseImageCache() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
        }
    }

    public static void freeMemory() {
        releaseImageCache();
    }

    public static void trimMemory() {
        releaseImageCache();
    }

    // ---------------------------------------------------------------- device and versions

    /** DeviceInfo is filled on first use. */
    private static synchronized void loadDeviceInfo() {
        if (!deviceInfoLoaded && AppManager.getContext() != null) {
            deviceInfoLoaded = true;
            DeviceInfo.init(AppManager.getContext());
        }
    }

    /**
     * The device id (URL-encoded IMEI) from DeviceInfo; "" when the system gives none.
     */
    public static String getImei() {
        loadDeviceInfo();
        return DeviceInfo.deviceId == null ? "" : DeviceInfo.deviceId;
    }

    public static String getDeviceId() {
        return getImei();
    }

    /** The device model as the system names it, e.g. "MI 2S". */
    public static String getModel() {
        return Build.MODEL;
    }

    /** The Wi-Fi MAC address the system reports; "" when it cannot be read. */
    public static String getMacAddress() {
        try {
            WifiManager wifiManager = (WifiManager) AppManager.getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            }
        } catch (Exception e) {
            Logger.e(logConfig, "getMacAddress", e);
        }
        return "";
    }

    /**
     * The installed versionName, e.g. "1.0"; BuildInfo.VERSION_NAME when the package cannot be
     * read.
     */
    public static String getVersionName() {
        try {
            Context context = AppManager.getContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildInfo.VERSION_NAME;
        }
    }

    public static String getVersion() {
        return getVersionName();
    }

    public static String getAppVersion() {
        return getVersionName();
    }

    /** The distribution channel: the build flavor. */
    public static String getChannel() {
        return BuildInfo.FLAVOR;
    }

    public static String getChannelName() {
        return getChannel();
    }

    /**
     * The version of the loaded hot-fix patch; "" as no patch is ever applied, which callers read
     * as "no patch".
     */
    public static String getPatchVersion() {
        return "";
    }

    // ---------------------------------------------------------------- request encoding

    /**
     * Unpadded URL-safe Base64 of the UTF-8 bytes; null gives "". See the class comment.
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return Base64.encodeToString(value.getBytes(UrlConstants.CHARSET_NAME), BASE64_FLAGS);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The inverse of encode; "" for null or for text that is not URL-safe Base64.
     */
    public static String decode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return new String(Base64.decode(value, BASE64_FLAGS), UrlConstants.CHARSET_NAME);
        } catch (IllegalArgumentException e) {
            Logger.e(logConfig, "decode: not base64: " + value);
            return "";
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The string that is signed: the "name=value" pairs ordered by name and joined with '&amp;'.
     * For {"userid=MQ", "bookid=Mg"} it is "bookid=Mg&amp;userid=MQ".
     */
    public static String joinParams(String[] params) {
        String[] sorted = Arrays.copyOf(params, params.length);
        Arrays.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return paramName(a).compareTo(paramName(b));
            }
        });
        return TextUtils.join("&", sorted);
    }

    private static String paramName(String pair) {
        int eq = pair.indexOf('=');
        return eq < 0 ? pair : pair.substring(0, eq);
    }

    /**
     * MD5 of the UTF-8 bytes as lower-case hex: all 32 digits, or the middle 16 (digits 9 to 24)
     * when length is 16.
     */
    public static String digest(int length, String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(UrlConstants.CHARSET_NAME));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return length == 16 ? hex.substring(8, 24) : hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key passed to the native calls of Security; see KEY. */
    public static String getKey() {
        return KEY;
    }

    /**
     * The key made from the given seed. The code keeps no secret to add, so the key is the seed as
     * the caller holds it.
     */
    public static String getKey(String seed) {
        return seed;
    }

    /**
     * length characters from [0-9a-zA-Z], drawn by java.util.Random seeded with seed.hashCode()
     * (0 for null): the same arguments always give the same string.
     */
    public static String randomString(int length, String seed) {
        Random random = new Random(seed == null ? 0 : seed.hashCode());
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Appends a time-stamped line to BASE_DIR/log.txt.
     */
    public static void log(String message) {
        FileWriter writer = null;
        try {
            FileUtils.ensureDirectory(UrlConstants.BASE_DIR);
            writer = new FileWriter(UrlConstants.BASE_DIR + "/log.txt", true);
            writer.write(currentPhoneTime() + " " + message + "\n");
        } catch (IOException e) {
            Logger.e(logConfig, "log: " + message, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // ---------------------------------------------------------------- time

    private static SharedPreferences getConfigPrefs(Context context) {
        return context.getSharedPreferences(PREFS_CONFIG, Context.MODE_PRIVATE);
    }

    /** The server's clock in ms: the phone's minus the offset WelcomeActivity stores. */
    private static long serverTimeMillis() {
        Context context = AppManager.getContext();
        long timespan = context == null ? 0 : getConfigPrefs(context).getLong(KEY_TIMESPAN, 0);
        return System.currentTimeMillis() - timespan;
    }

    private static String formatMillis(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /** The current server time as "yyyy-MM-dd HH:mm:ss", the form stored times take. */
    public static String currentTime() {
        return formatMillis(serverTimeMillis(), TIME_PATTERN);
    }

    /** The phone's own clock as "yyyy-MM-dd HH:mm:ss". */
    public static String currentPhoneTime() {
        return formatMillis(System.currentTimeMillis(), TIME_PATTERN);
    }

    /**
     * The time in ms of "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd" (local time
     * zone); 0 for null or any other text.
     */
    public static long parseTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        for (String pattern : TIME_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(time.trim()).getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }

    public static long parseServerTime(String time) {
        return parseTime(time);
    }

    /**
     * The time in the stored form "yyyy-MM-dd HH:mm:ss", so stored times sort as text and compare
     * with parseTime. Text parseTime does not read (and null) is returned as it is.
     */
    public static String encodeTime(String time) {
        long millis = parseTime(time);
        return millis == 0 ? time : formatMillis(millis, TIME_PATTERN);
    }

    /** Whether the update time lies within the last seven days. */
    public static boolean isUpdated(String updateTime) {
        long millis = parseTime(updateTime);
        return millis > 0 && serverTimeMillis() - millis <= RECENT_MILLIS;
    }

    public static boolean isRecent(String updateTime) {
        return isUpdated(updateTime);
    }

    public static boolean isRecentlyUpdated(String updateTime) {
        return isUpdated(updateTime);
    }

    /** Now, in the given SimpleDateFormat pattern, e.g. "yyyyMMdd". */
    public static String formatDate(String pattern) {
        return formatMillis(System.currentTimeMillis(), pattern);
    }

    /** A time given in seconds since 1970, in the given pattern. */
    public static String formatDate(long seconds, String pattern) {
        return formatMillis(seconds * 1000, pattern);
    }

    /**
     * Calendar days from the given time (seconds since 1970) to today: 0 for today, 1 for
     * yesterday, negative for a later day.
     */
    public static int getDayDiff(Context context, long seconds) {
        Calendar today = startOfDay(System.currentTimeMillis());
        Calendar day = startOfDay(seconds * 1000);
        return Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / (float) DAY_MILLIS);
    }

    private static Calendar startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    // ---------------------------------------------------------------- formatting

    public static String formatSize(long size) {
        return FileUtils.formatFileSize(size);
    }

    /** A local book's title: its file name without extension. */
    public static String formatTitle(String title) {
        return FileUtils.getFileTitle(title);
    }

    public static String formatId(int id) {
        return String.valueOf(id);
    }

    /** The cover image of a book. */
    public static String getCoverUrl(String bookId) {
        return UrlConstants.SMALL_IMG_URL + bookId;
    }

    public static String getBookCoverUrl(String bookId) {
        return getCoverUrl(bookId);
    }

    /** The key the image caches keep a book's cover under: its URL. */
    public static String getBookKey(String bookId) {
        return getCoverUrl(bookId);
    }

    // ---------------------------------------------------------------- text cache

    /** External storage / dir / key. */
    private static String getCachePath(String key, String dir) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dir + "/" + key;
    }

    /**
     * Stores the text under external storage/dir/key; null data deletes the entry.
     */
    public static void writeCache(String data, String key, String dir) {
        String path = getCachePath(key, dir);
        if (data == null) {
            FileUtils.delete(path);
            return;
        }
        FileUtils.ensureDirectory(new File(path).getParent());
        FileUtils.writeText(path, data);
    }

    public static void saveCache(String data, String key, String dir) {
        writeCache(data, key, dir);
    }

    public static void saveToCache(String data, String key, String dir) {
        writeCache(data, key, dir);
    }

    public static void putCache(String data, String key, String dir) {
        writeCache(data, key, dir);
    }

    public static void saveString(String data, String key, String dir) {
        writeCache(data, key, dir);
    }

    /** The text writeCache stored; null when there is none. */
    public static String readCache(String key, String dir) {
        return FileUtils.readText(getCachePath(key, dir));
    }

    public static String getCache(String key, String dir) {
        return readCache(key, dir);
    }

    // ---------------------------------------------------------------- chapter directory

    public static void setChapterVersion(String version) {
        getConfigPrefs(AppManager.getContext()).edit()
                .putString(KEY_CHAPTER_VERSION, version).commit();
    }

    /** Marks whether the chapter directory must be loaded again. */
    public static void setReDownload(Context context, boolean reDownload) {
        getConfigPrefs(context).edit().putBoolean(KEY_RE_DOWNLOAD, reDownload).commit();
    }

    public static boolean needReDownload(Context context) {
        return getConfigPrefs(context).getBoolean(KEY_RE_DOWNLOAD, false);
    }

    // ---------------------------------------------------------------- font downloads

    private static SharedPreferences getFontPrefs() {
        return AppManager.getContext().getSharedPreferences(PREFS_FONT_DOWNLOAD, Context.MODE_PRIVATE);
    }

    /** Registers a running download under the handler's font short name. */
    public static void addDownloadHandler(HttpHandler<File> handler) {
        downloadHandlers.put(handler.getFontShortName(), handler);
    }

    public static void registerDownload(HttpHandler<File> handler) {
        addDownloadHandler(handler);
    }

    /**
     * Drops the font's download from the registry and saves the percent it had reached.
     */
    public static void removeDownloadHandler(String fontShortName) {
        HttpHandler<File> handler = downloadHandlers.remove(fontShortName);
        if (handler != null) {
            long progress = handler.getDownloadProgress();
            saveDownloadProgress(fontShortName, progress);
        }
    }

    public static void unregisterDownload(String fontShortName) {
        removeDownloadHandler(fontShortName);
    }

    /** The font's running download; null when none is registered. */
    public static HttpHandler<File> getDownloadHandler(String fontShortName) {
        return downloadHandlers.get(fontShortName);
    }

    /** Saves the percent a font's download has reached. */
    public static void saveDownloadProgress(String fontShortName, long progress) {
        getFontPrefs().edit().putLong(fontShortName, progress).commit();
    }

    public static void downloadFile(String fontShortName, long progress) {
        saveDownloadProgress(fontShortName, progress);
    }

    /** The saved percent of a font's download; 0 when none is saved. */
    public static long getSavedProgress(String fontShortName) {
        return getFontPrefs().getLong(fontShortName, 0);
    }

    public static long getPausedProgress(String fontShortName) {
        return getSavedProgress(fontShortName);
    }

    public static void clearProgress(String fontShortName) {
        getFontPrefs().edit().remove(fontShortName).commit();
    }

    public static void clearDownloadTask(String fontShortName) {
        clearProgress(fontShortName);
    }

    // ---------------------------------------------------------------- favourites

    /**
     * Takes userId off the book's pending sync entry in prefs "syn_fav_book" (a comma-separated
     * list of user ids under the book id); a book left with no user leaves the "syn_book" list.
     */
    public static void markSynced(String bookId, String userId) {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_SYN_FAV_BOOK, Context.MODE_PRIVATE);
        ArrayList<String> users = splitList(prefs.getString(bookId, ""));
        users.remove(userId);
        SharedPreferences.Editor editor = prefs.edit();
        if (users.isEmpty()) {
            editor.remove(bookId);
            ArrayList<String> books = splitList(prefs.getString(KEY_SYN_BOOK, ""));
            books.remove(bookId);
            editor.putString(KEY_SYN_BOOK, TextUtils.join(",", books));
        } else {
            editor.putString(bookId, TextUtils.join(",", users));
        }
        editor.commit();
    }

    private static ArrayList<String> splitList(String list) {
        ArrayList<String> items = new ArrayList<String>();
        for (String item : list.split(",")) {
            if (item.length() > 0) {
                items.add(item);
            }
        }
        return items;
    }

    // ---------------------------------------------------------------- other

    /**
     * Lets the system store the cookie for the domain (and its sub-domains) so web pages send it.
     */
    public static void saveCookie(Context context, String name, String value, String domain) {
        String host = domain.startsWith(".") ? domain.substring(1) : domain;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie("http://" + host, name + "=" + value + "; domain=" + domain + "; path=/");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(context).sync();
        }
    }

    /** Makes a downloaded file known to the system's media store. */
    public static void recordFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Opens the system installer for the APK at path (through the app's FileProvider from API
     * 24); shows "文件已损坏" when the file is missing.
     */
    public static void installApk(Activity activity, String path) {
        File apk = new File(path);
        if (!apk.exists()) {
            ToastUtil.show("文件已损坏");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /** Reads the stream to its end; the caller closes it. */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** Resets the app state after a failed database access, before the caller retries once. */
    public static void reset() {
        AppManager.reset();
    }

    public static void handleError() {
        reset();
    }

    public static void reportError() {
        reset();
    }

    public static void release() {
        AppManager.release();
    }

    /** The book city needs no Tangram settings beyond the cells DataFragment registers. */
    public static Object getTangramConfig() {
        return null;
    }
}
