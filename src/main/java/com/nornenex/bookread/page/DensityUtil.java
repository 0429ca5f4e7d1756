/*
 * Static helpers for the reader page, mostly independent and each reading the application context
 * from AppManager on every call. It covers screen size and dp/sp/px conversion, system settings
 * such as brightness, status and navigation bar detection, view layer and system UI calls made by
 * reflection on older API levels, and book file-type checks that map txt, umd and epub to the
 * codes "7", "8" and "9". It also maps taps to page-turn zones, and looks up theme drawables,
 * nine-patch backgrounds and line spacing for drawing. The only static state is cachedValue,
 * written by setCachedValue, so no call order is needed.
 */
package com.nornenex.bookread.page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.bookread.page.BookInfo;
import com.nornenex.bookread.view.ReadViewEventListener.ViewClickType;

import java.io.File;
import java.lang.reflect.Method;

public class DensityUtil {
    private static float cachedValue;

    public static int getScreenWidth() {
        // A new DisplayMetrics is filled on each call, so the value follows the current rotation
        // of the default display.
        WindowManager wm = (WindowManager) AppManager.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) AppManager.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int pxToDp(float px) {
        //px/density = dp
        Resources r = AppManager.getContext().getResources();
        float density = r.getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest whole unit: 10 px
        // at density 3 gives 3.33 + 0.5 = 3.83, which becomes 3.
        return (int) (px / density + 0.5f);
    }

    public static int dpToPx(float dp) {
        Resources r = AppManager.getContext().getResources();
        float density = r.getDisplayMetrics().density;
        // Rounds like pxToDp: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Same result as dpToPx.
     */
    public static int dp(float dp) {
        return dpToPx(dp);
    }

    /**
     * Same result as dpToPx.
     */
    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int pxToSp(float px) {
        Resources r = AppManager.getContext().getResources();
        // Uses scaledDensity rather than density, so the user's font size setting changes the
        // result.
        float scaleDensity = r.getDisplayMetrics().scaledDensity;
        return (int) (px / scaleDensity + 0.5f);
    }

    /**
     * Inverse of pxToSp with the same rounding, using scaledDensity so text sizes follow the
     * user's font scale.
     */
    public static int spToPx(float sp) {
        Resources r = AppManager.getContext().getResources();
        float scaleDensity = r.getDisplayMetrics().scaledDensity;
        return (int) (sp * scaleDensity + 0.5f);
    }

    public static Rect toScreenRect(View view, Rect rect) {
        // Works on a copy, so the caller's rect is left untouched; with a null view the copy comes
        // back unshifted.
        Rect screenRect = new Rect(rect);

        if (view != null) {
            int[] loc = new int[2];
            view.getLocationOnScreen(loc);
            screenRect.offset(loc[0], loc[1]);
        }

        return screenRect;
    }

    public static RectF toScreenRectF(View view, RectF rectF) {
        // Same as toScreenRect for float rects: the copy is shifted by the view's screen position.
        RectF screenRectF = new RectF(rectF);
        if (view != null) {
            int[] loc = new int[2];
            view.getLocationOnScreen(loc);
            screenRectF.offset(loc[0], loc[1]);
        }
        return screenRectF;
    }

    /**
     * Any Throwable, including an out-of-memory error, leads to a null return, so callers must
     * check the bitmap.
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, config);
        } catch (Throwable e) {
        }
        return bitmap;
    }

    /**
     * Unlike the brightness readers below, a missing setting is thrown to the caller as
     * SettingNotFoundException.
     */
    public static int getSystemInt(ContentResolver resolver, String name) throws Settings.SettingNotFoundException {
        return Settings.System.getInt(resolver, name);
    }

    /**
     * Any failure from the settings provider, such as a denied write, is printed and reported as
     * false.
     */
    public static boolean putSystemInt(ContentResolver resolver, String name, int value) {
        try {
            return Settings.System.putInt(resolver, name, value);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasNavigationBar(Context context, int orientation) {
        // Gives the same answer as the no-argument version below.
        return hasNavigationBar();
    }

    /**
     * If the framework's config_showNavigationBar resource exists, its value decides whether a bar
     * is shown, and the qemu.hw.mainkeys property can override it. The result is then true only
     * when a bar is flagged and there is no hardware back key. Without the resource, the result is
     * true only when the device has neither a permanent menu key nor a back key.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasNavigationBar() {
        Resources res = AppManager.getContext().getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavBar = false;
        if (resourceId != 0) {
            hasNavBar = res.getBoolean(resourceId);

            String sNavBarOverride = null;
            try {
                // SystemProperties is reached by reflection; if that fails, sNavBarOverride stays
                // null and only the resource value counts.
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            System.out.println("ReadUtil--------->hasNavigationBar1111111----->hasNavBar,sNavBarOverride: " + Build.VERSION.SDK_INT + ", " + hasBackKey + ", " + hasNavBar + ", " + sNavBarOverride);
            // "1" clears the bar flag, and "0" forces it and ignores the back key, so with "0" the
            // method returns true.
            if ("1".equals(sNavBarOverride)) {
                hasNavBar = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNavBar = true;
                hasBackKey = false;
            }
            if (hasNavBar == true && hasBackKey == false) {
                return true;
            }
        } else {
            final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // Starts as true so that, below ICE_CREAM_SANDWICH, the fallback never reports a
            // navigation bar.
            boolean hasMenuKey = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                hasMenuKey = ViewConfiguration.get(AppManager.getContext()).hasPermanentMenuKey();
            }
            System.out.println("ReadUtil--------->hasNavigationBar222222----->version,hasPermanentMenuKey,hasBackKey: " + Build.VERSION.SDK_INT + ", " + hasMenuKey + ", " + hasBackKey);
            if (hasMenuKey == false && hasBackKey == false) {
                return true;
            }
        }
        return false;
    }

    /*计算两条直线的交点*/
    public static PointF getIntersection(PointF a, PointF b, PointF c, PointF d) {
        // Writes each line as y = slope * x + intercept, with intercept (a.x*b.y - b.x*a.y)/(a.x -
        // b.x), and solves for x where both agree. For a(0,0), b(2,2), c(0,2), d(2,0), the slopes
        // are 1 and -1 and the intercepts 0 and 2, so x = 2/2 = 1 and y = 1. Neither line may be
        // vertical and they must not be parallel, or the float division yields infinite or NaN
        // values.
        PointF point = new PointF();

        /*算出直线ab的斜率*/
        float v = a.y - b.y;
        float h = a.x - b.x;
        /*算出直线cd的斜率*/
        float cv = c.y - d.y;
        float ch = c.x - d.x;

        /*算出ab的直线方程*/
        float ab_intercept = (a.x * b.y - b.x * a.y) / (a.x - b.x);
        /*算出cd的直线方程*/
        float cd_intercept = (c.x * d.y - d.x * c.y) / (c.x - d.x);

        point.x = (cd_intercept - ab_intercept) / ((v / h) - (cv / ch));
        point.y = (v / h) * point.x + ab_intercept;

        return point;
    }

    public static float getDensity(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    public static int[] getScreenSize() {
        WindowManager wm = (WindowManager) AppManager.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Index 0 is the width and index 1 the height, both read from one metrics snapshot.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Reads the system's own dimension resource; if the identifier is not found the result
        // stays 0.
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public static int getNavigationBarHeight() {
        int navigationBarHeight = 0;
        // Reports the system dimension whether or not a bar is present, so callers pair it with
        // hasNavigationBar.
        if (getSdkInt() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            int resourceId = Resources.getSystem().getIdentifier("navigation_bar_height", "dimen", "android");
            navigationBarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        return navigationBarHeight;
    }

    public static String getPackageName() {
        return AppManager.getContext().getPackageName();
    }

    public static int dpToPxDouble(float dp) {
        Resources r = AppManager.getContext().getResources();
        float density = r.getDisplayMetrics().density;
        // Same rounding as dpToPx, but the sum and the cast are done in double.
        double v = dp * density + 0.5d;
        return (int) v;
    }

    /**
     * 获取系统亮度，值范围是5～100
     */
    public static int getScreenBrightnessPercent() {
        int screenBrightness = 5;
        try {
            // The raw 0-255 value is scaled with integer math: 128 gives 12800 / 255 = 50. A
            // missing setting leaves the starting value 5.
            screenBrightness = Settings.System.getInt(AppManager.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) * 100 / 255;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Raw values below 13 scale to under 5 (for example 10 gives 3), so the result is raised
        // to 5.
        return screenBrightness >= 5 ? screenBrightness : 5;
    }

    /**
     * 获取系统亮度并换算为 [0, 1.0] 范围的值，未读取到时返回 -1
     */
    public static float getScreenBrightnessFloat() {
        float currentValue = Settings.System.getInt(AppManager.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        // A raw 0 stays 0 and the -1 default stays -1. Values 1 to 9 are raised to 10 before
        // dividing, giving about 0.039, and 255 gives 1.0.
        if (currentValue > 0) {
            if (currentValue < 10) {
                currentValue = 10;
            }
            currentValue /= 255;
        }
        return currentValue;
    }

    public static void setCachedValue(float value) {
        // Stores the value in the static cachedValue field.
        cachedValue = value;
    }

    public static void toggleSoftInput(Context context, boolean visible) {
        // Needs an Activity context with a focused view. A missing focus or a wrong context type
        // throws inside the try, and the exception is ignored.
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (visible)
                imm.showSoftInput(((Activity) context).getCurrentFocus(),
                        InputMethodManager.SHOW_IMPLICIT);
            else
                imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    public static boolean hasSmartBar() {
        boolean hasSmart = false;
        try {
            // Only whether Build declares a hasSmartBar method is checked; the method is never
            // called.
            Method m = Build.class.getMethod("hasSmartBar", new Class[0]);
            if (m != null) {
                hasSmart = true;
            }
        } catch (Throwable e) {
        }
        return hasSmart;
    }

    public static void hideSystemUi(Activity activity) {
        // Does nothing for a null or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // Reflection keeps this callable where View lacks the method; the flag value 2 is
                // passed to the decor view and any failure is printed.
                Method setSystemUiVisibility = View.class.getDeclaredMethod("setSystemUiVisibility", Integer.TYPE);
                if (setSystemUiVisibility != null) {
                    setSystemUiVisibility.invoke(activity.getWindow().getDecorView(), 2);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isForceHardwareLayer() {
        // Above API 18 the answer is always true; at 18 or below it depends only on
        // DeviceInfo.model containing one of the two listed strings.
        if (Build.VERSION.SDK_INT > 18) {
            return true;
        }
        return DeviceInfo.model != null
                && (DeviceInfo.model.contains("SM-N7508V")
                || DeviceInfo.model.contains("SM-N9"));
    }

    public static void setLayerType(View view, int layerType) {
        // At API 10 and below the method is looked up by reflection, and a failed lookup is
        // printed; newer levels call View.setLayerType directly. The Paint argument is null in
        // both cases.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                Method setLayerType = View.class.getDeclaredMethod("setLayerType", Integer.TYPE, Paint.class);
                if (setLayerType != null) {
                    setLayerType.invoke(view, layerType, null);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            try {
                view.setLayerType(layerType, null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isTxtUmdEpub(BookInfo bookInfo) {
        if (bookInfo == null) {
            return false;
        }
        // Matching is exact and case-sensitive, so "TXT" or "Epub" gives false.
        if (("txt".equals(bookInfo.getFileType())
                || "umd".equals(bookInfo.getFileType())
                || "epub".equals(bookInfo.getFileType()))) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isTxtUmdEpub(String fileType) {
        if (fileType == null) {
            return false;
        }
        // Same exact, case-sensitive check as the BookInfo overload.
        if (("txt".equals(fileType)
                || "umd".equals(fileType)
                || "epub".equals(fileType))) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSupportedType(String typeCode) {
        if (typeCode == null) {
            return false;
        }
        // Accepts the same "7", "8" and "9" strings that getTypeCode produces.
        if (String.valueOf(7).equals(typeCode)
                || String.valueOf(8).equals(typeCode)
                || String.valueOf(9).equals(typeCode)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getTypeCode(String fileType) {
        // The mapping is txt to "7", umd to "8" and epub to "9"; any other value, including null,
        // gives null.
        if ("txt".equals(fileType)) {
            return String.valueOf(7);
        }
        if ("umd".equals(fileType)) {
            return String.valueOf(8);
        }
        if ("epub".equals(fileType)) {
            return String.valueOf(9);
        }
        return null;
    }

    public static String typeOf(String fileType) {
        // Same result as getTypeCode.
        return getTypeCode(fileType);
    }

    public static String getBookType(String fileType) {
        // Same result as getTypeCode.
        return getTypeCode(fileType);
    }

    /** Local txt, umd and epub files. */
    public static boolean isSpecialType(String fileType) {
        return isTxtUmdEpub(fileType);
    }

    public static boolean isSupported(String fileType) {
        // Same result as isTxtUmdEpub(String).
        return isTxtUmdEpub(fileType);
    }

    /** A local txt, umd or epub book: read from its file, free, never loaded from the network. */
    public static boolean isFreeBook(BookInfo bookInfo) {
        // Gives the same result as isTxtUmdEpub(BookInfo): null is false, otherwise only the file
        // type decides.
        return isTxtUmdEpub(bookInfo);
    }

    public static boolean isLocalBook(BookInfo bookInfo) {
        // Gives the same result as isTxtUmdEpub(BookInfo).
        return isTxtUmdEpub(bookInfo);
    }

    public static boolean isBookAvailable(BookInfo bookInfo) {
        // Gives the same result as isTxtUmdEpub(BookInfo).
        return isTxtUmdEpub(bookInfo);
    }

    /**
     * True when the text parses as an int.
     */
    public static boolean isNumeric(String text) {
        if (isEmpty(text)) {
            return false;
        }
        try {
            // parseInt sets the limits: "-3" and "007" pass, while " 1", "1.0" and "2147483648"
            // (beyond int range) fail.
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True when a status code cannot be read: empty, or not an int.
     */
    public static boolean isErrorCode(String text) {
        return !isNumeric(text);
    }

    public static boolean fileExists(BookInfo bookInfo) {
        // bookInfo must not be null; only the path is null-checked.
        if (bookInfo.getFilePath() == null) {
            return false;
        }
        return new File(bookInfo.getFilePath()).exists();
    }

    public static boolean isEmpty(String text) {
        if (text == null || text.length() == 0) {
            return true;
        }
        return false;
    }

    public static boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    public static boolean isNetworkAvailable() {
        Context context = AppManager.getContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the info is null and the result is false; otherwise the network's
        // isAvailable flag decides.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            // 判断当前网络是否可用
            return info.isAvailable();
        }
        return false;
    }

    public static int computeOffset(boolean measuredHeight, int size0, int size1, int longEdge) {
        int length;

        // When measuredHeight is true the larger size is used, otherwise the smaller one. With
        // sizes 1080 and 1920 and longEdge 1800, true gives 120 and false gives -720.
        if (measuredHeight) {
            length = (size0 <= size1 ? size1 : size0);
        } else {
            length = (size0 <= size1 ? size0 : size1);
        }

        return length - longEdge;
    }

    public static float getInvalidValue() {
        // Returns the same -1 sentinel that getScreenBrightnessFloat uses when the setting is
        // missing.
        return -1f;
    }

    public static int computeOffsetInverse(boolean measuredHeight, int size0, int size1, int longEdge) {
        int length;

        // Uses the opposite choice to computeOffset: with 1080, 1920 and longEdge 1800, true gives
        // -720 and false gives 120.
        if (measuredHeight) {
            length = (size0 <= size1 ? size0 : size1);
        } else {
            length = (size0 <= size1 ? size1 : size0);
        }

        return length - longEdge;
    }

    public static int getDrawTypeCode(DrawMode.DrawType status) {
        int result;
        // Every listed draw type gets a code from 1 to 7, and any other constant gets 0. A null
        // status throws NullPointerException at the switch.
        switch (status) {
            case DRAW_CONTENT_FAIL_PAGE_TYPE:
                result = 4;
                break;
            case DRAW_CATALOG_FAIL_PAGE_TYPE:
                result = 3;
                break;
            case DRAW_NO_NETWORK_PAGE_TYPE:
                result = 2;
                break;
            case DRAW_LOADING_TYPE:
                result = 1;
                break;
            case DRAW_DOWNLOAD_TYPE:
                result = 5;
                break;
            case DRAW_PAGE_TYPE:
                result = 6;
                break;
            case DRAW_COUNT_DOWN_TYPE:
                result = 7;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    public static ViewClickType getScrollModeClickType(int systemScreenOrientation, int evX, int renderX) {
        // Splits the width into quarters using integer division. With renderX 1080, x from 1 to
        // 269 is the previous page and 810 to 1079 the next page; every other x, including 0 and
        // values at or beyond renderX, opens the menu.
        if (evX > 0 && evX < renderX / 4) {
            return ViewClickType.PREV_PAGE;
        } else if (evX >= (renderX / 4 * 3) && evX < renderX) {
            return ViewClickType.NEXT_PAGE;
        } else {
            return ViewClickType.MENU;
        }
    }

    public static ViewClickType getClickType(int evX, int evY, int renderX, int renderY) {

        // Divides the view into a 3x3 grid. Min caps the index at 2 for the leftover pixels when a
        // size is not a multiple of 3. Both render sizes must be at least 3, or the integer
        // division by zero throws.
        int columnIndex = Math.min(evX / (renderX / 3), 2);
        int rowIndex = Math.min(evY / (renderY / 3), 2);

        // Tiles are numbered row by row. For example, with renderX 1080 and renderY 1920, a tap at
        // (900, 1000) is column 2, row 1, tile 5, which means the next page.
        int tileIndex = columnIndex + rowIndex * 3;

        // Taps on the left column and the top middle go back, those on the right column and the
        // bottom middle go forward, and only the center tile 4 opens the menu.
        switch (tileIndex) {
            case 0:
            case 1:
            case 3:
            case 6:
                return ViewClickType.PREV_PAGE;
            case 2:
            case 5:
            case 7:
            case 8:
                return ViewClickType.NEXT_PAGE;
            default:
                return ViewClickType.MENU;
        }
    }

    public static int getSavedTheme() {
        // Reads the theme from the ReaderSettings singleton.
        return ReaderSettings.getInstance().getTheme();
    }

    public static String getReaderButtonText(int textIndex) {
        String[] readerButtonTextArray = AppManager.getContext().getResources().getStringArray(R.array.reader_render_button_text_array);
        // textIndex must be within the string array, or ArrayIndexOutOfBoundsException is thrown.
        return readerButtonTextArray[textIndex];
    }

    public static int getThemeDrawableId(String keyword, boolean in) {
        // With in true the theme is 5. Otherwise the saved theme is used, raised to at least 5.
        // For example, theme 7 with keyword "btn" looks up "read_theme7_btn".
        int theme = 5;
        if (!in) {
            theme = getSavedTheme();
            if (theme < 5) {
                theme = 5;
            }
        }
        try {
            return AppManager.getContext().getResources().getIdentifier("read_theme" + theme + "_" + keyword, "drawable", AppManager.getContext().getPackageName());
        } catch (Exception e) {
            // getIdentifier returns 0 rather than throwing when no drawable has that name, so this
            // fallback runs only if the lookup itself throws.
            return AppManager.getContext().getResources().getIdentifier("read_theme5_" + keyword, "drawable", AppManager.getContext().getPackageName());
        }
    }

    public static void drawButtonBackground(Resources res, Canvas canvas, int resId, RectF bounds) {
        // resId must name a nine-patch image, because its chunk is read from the decoded bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        NinePatch ninePatch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
        ninePatch.draw(canvas, bounds);
    }

    public static int getLineSpacing(float fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // top is negative above the baseline, so descent - top is the full height: top -40.2 and
        // descent 10.5 give ceil(50.7) + 2 = 53 px.
        return (int) Math.ceil(fontMetrics.descent - fontMetrics.top) + 2;
    }
}
