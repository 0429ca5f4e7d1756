/*
 * Detects whether the device screen has a notch and adjusts the activity window around it: the
 * status bar, fullscreen state and system UI visibility bits. Detection runs through getNotchType,
 * which checks the cutout height recorded by applyDisplayCutout on API 28+ and otherwise asks
 * vendor-specific APIs chosen by brand substring. It caches its answer in the shared singleton.
 * isNotchEnabled then asks the system whether the user has the notch area in use. getNotchPadding,
 * applyWindowFlags and setActivityFullScreen combine both answers to choose padding and flags. On
 * API 28+ the insets listener must have filled notchHeight before the first getNotchType call,
 * because that first answer is kept for good.
 */
package com.nornenex.account;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.nornenex.app.AppManager;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.DensityUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("ALL")
public class ImmersiveHelper {


    /**
     * Notch type codes returned by getNotchType. They are compared only for equality, and NO_NOTCH
     * (0) is the one value treated as "no notch".
     */
    private static final int NO_NOTCH = 0;
    private static final int NOTCH_HUAWEI = 3;
    private static final int NOTCH_OPPO = 1;
    private static final int NOTCH_VIVO = 2;
    private static final int NOTCH_LENOVO = 5;
    private static final int NOTCH_XIAOMI = 4;
    private static final int NOTCH_CUTOUT = 6;
    /**
     * Fixed padding value that getNotchPadding uses for the NOTCH_OPPO type, in place of the
     * status bar height the other vendor types use.
     */
    private static final int NOTCH_PADDING = 80;
    private static final String DISPLAY_NOTCH_STATUS_KEY = "display_notch_status";
    /**
     * Lazily created by getInstance. Every caller shares its notchHeight and cachedNotchType.
     */
    private static ImmersiveHelper instance;

    /**
     * Together these cache the getprop lookup done by isEmui, so the external process runs at most
     * once per class load.
     */
    private static boolean emuiChecked;
    private static String emuiVersion;

    /**
     * Raw bit values shared by two APIs. They are passed to Window.addFlags/clearFlags in the
     * fullscreen methods and to setSystemUiVisibility in the icon methods, where the inline
     * comments say what each bit does.
     */
    private static final int FLAG_1024 = 1024;
    private static final int FLAG_2048 = 2048;
    private static final int FLAG_4 = 4;
    private static final int FLAG_2 = 2;
    private static final int FLAG_256 = 256;
    private static final int FLAG_512 = 512;
    private static final int FLAG_4096 = 4096;

    // Height of the fallback status bar view added on KitKat
    private static int defaultStatusBarHeight = DensityUtil.getStatusBarHeight();

    /**
     * Notch height in pixels. It is written by the insets listener on API 28+ (never below the
     * status bar height there) or set to the status bar height for legacy notches. getNotchType
     * reads it on API 28+ to decide whether a cutout exists.
     */
    public int notchHeight = 0;

    /**
     * Creates the instance on the first call and returns that same instance after it, so all state
     * below is process-wide.
     */
    public static ImmersiveHelper getInstance() {
        if (instance == null) {
            instance = new ImmersiveHelper();
        }
        return instance;
    }

    /**
     * Requests short-edge cutout layout on API 28+ and records the notch height once the first
     * real insets arrive. Below API 28, or with a null window, it falls back to the vendor check.
     * This must run before any getNotchType call, because getNotchType caches NO_NOTCH if
     * notchHeight is still 0.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void applyDisplayCutout(Window window) {

        final ImmersiveHelper helper = this;
        // A null window on API 28+ also lands in the else branch. isLegacyNotch is then false
        // there, because the API 28+ path of getNotchType never yields a vendor type.
        if (window != null && Build.VERSION.SDK_INT >= 28) {
            final WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

            // The listener fires on the next insets dispatch, so notchHeight stays 0 until layout
            // happens.
            final View decorView = window.getDecorView();
            decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    // Check to see if a notch exists
                    if (decorView.getRootWindowInsets() != null) {
                        final DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                        if (displayCutout != null) {
                            // Use the cutout's top inset, but no less than the status bar height
                            helper.notchHeight = displayCutout.getSafeInsetTop();
                            int statusBarHeight = DensityUtil.getStatusBarHeight();
                            if (helper.notchHeight < statusBarHeight) {
                                helper.notchHeight = statusBarHeight;
                            }
                        }
                        // We want to make sure that we only handle this once
                        decorView.setOnApplyWindowInsetsListener(null);
                        return decorView.onApplyWindowInsets(insets);
                    } else {
                        return null;
                    }
                }
            });
        } else if (isLegacyNotch()) {
            this.notchHeight = DensityUtil.getStatusBarHeight();
        }
    }
    public int getNotchHeight() {
        return notchHeight;
    }
    /**
     * Both this and the two checks below trigger detection, and its caching, on their first call.
     */
    public boolean hasNotch() {
        return getNotchType() != NO_NOTCH;
    }

    public boolean isDisplayCutout() {
        return this.getNotchType() == NOTCH_CUTOUT;
    }

    /**
     * True only for the five vendor types, never for NOTCH_CUTOUT. So on API 28+ this is always
     * false.
     */
    public boolean isLegacyNotch() {
        return this.getNotchType() != NO_NOTCH && this.getNotchType() != NOTCH_CUTOUT;
    }


    /**
     * -100 is the "not computed yet" sentinel. After the first call it always holds one of the
     * notch type codes.
     */
    private int cachedNotchType = -100;
    /**
     * Computes the type once, then returns the cached value. On API 28+ only the recorded
     * notchHeight counts. Below that, the brand substring selects one vendor probe. For example, a
     * brand containing "honor" uses the Huawei probe and yields NOTCH_HUAWEI (3) when it reports
     * true.
     */
    public int getNotchType() {
        if (cachedNotchType != -100) {
            return cachedNotchType;
        }
        String brand = Build.BRAND.toLowerCase();
        // Version is checked before brand, so on API 28+ no vendor probe runs even on those
        // brands.
        if (Build.VERSION.SDK_INT >= 28) {
            if (notchHeight > 0) {
                cachedNotchType = NOTCH_CUTOUT;
            }
        } else if (brand.contains("oppo")){
            if (hasOppoNotch(AppManager.getContext())) {
                cachedNotchType = NOTCH_OPPO;
            }
        } else if (brand.contains("vivo")){
            if (hasVivoNotch()) {
                cachedNotchType = NOTCH_VIVO;
            }
        } else if (brand.contains("huawei") || brand.contains("honor")){
            if (hasHuaweiNotch(AppManager.getContext())) {
                cachedNotchType = NOTCH_HUAWEI;
            }
        } else if (brand.contains("xiaomi")){
            if (hasXiaomiNotch(AppManager.getContext())) {
                cachedNotchType = NOTCH_XIAOMI;
            }
        } else if (brand.contains("lenovo") || brand.contains("motorola")){
            if (hasNotchConfig(AppManager.getContext())) {
                cachedNotchType = NOTCH_LENOVO;
            }
        }
        // Covers unmatched brands and probes that returned false. NO_NOTCH is cached, so later
        // changes to notchHeight are ignored.
        if (cachedNotchType == -100) {
            // Assume that we don't have one if it is unknown
            cachedNotchType = NO_NOTCH;
        }
        return this.cachedNotchType;
    }



    /**
     * On API 21+ (unless isEmui is true) the status bar is made see-through by drawing the bar
     * background and setting a layout-fullscreen visibility. On API 19–20 and the isEmui case it
     * uses the translucent flag. setSystemUiVisibility here replaces every other visibility bit.
     */
    public static void setTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= 21 && !isEmui()) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        else if (Build.VERSION.SDK_INT >= 19) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // On API 21+ this sets a transparent color. On API 19–20 a transparent color adds no view,
        // so nothing else happens there.
        setStatusBarColor(activity, Color.TRANSPARENT);
    }

    /**
     * Undoes setTransparentStatusBar. On API 21+ it also clears all system UI visibility bits, not
     * just the ones set here.
     */
    public static void resetStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().getDecorView().setSystemUiVisibility(0);
        }
        else if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Decides in order: below KitKat, a model containing "M460A" or a null context gives false. A
     * missing framework resource falls back to "no permanent menu key". Otherwise the
     * qemu.hw.mainkeys property wins when it is "1" (false) or "0" (true). Any other value,
     * including null, uses the framework boolean.
     */
    public static boolean hasNavigationBar(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        if (Build.MODEL.contains("M460A"))
            return false;
        if (context == null){
            return false;
        }
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId == 0){
            return !ViewConfiguration.get(context.getApplicationContext()).hasPermanentMenuKey();
        } else {
            String sNavBar = getQemuMainKeys();
            if ("1".equals(sNavBar)){
                return false;
            } else if ("0".equals(sNavBar)) {
                return true;
            } else {
                return resources.getBoolean(resourceId);
            }
        }
    }

    /**
     * Adds a full-width colored view, with the status bar height read at class load, to the top of
     * the decor view. Each call adds another view and none is removed here.
     */
    private static void addStatusBarView(Activity activity, int color) {
        View view = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, defaultStatusBarHeight);
        params.gravity = Gravity.TOP;
        view.setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
        view.setBackgroundColor(color);
        ((ViewGroup)activity.getWindow().getDecorView()).addView(view);
    }


    /**
     * Returns four padding values, all 0 when there is no notch or the user has the notch area
     * turned off. Example for NOTCH_VIVO with a status bar height of 60: the result is {90, 60,
     * 90, 45}, since (int)(60*1.5f)=90 and (int)(60*0.75f)=45.
     */
    public int[] getNotchPadding(Context context) {
        int [] padding = new int[]{0, 0, 0, 0};
        int notchType = getNotchType();
        if (notchType == NO_NOTCH || !isNotchEnabled(context, notchType))
            return padding;
        switch (notchType) {
            case NOTCH_HUAWEI:
                padding[0] = DensityUtil.getStatusBarHeight();
                padding[1] = DensityUtil.getStatusBarHeight();
                padding[2] = DensityUtil.getStatusBarHeight();
                padding[3] = 0;
                break;
            case NOTCH_OPPO:
                padding[0] = NOTCH_PADDING;
                padding[1] = NOTCH_PADDING;
                padding[2] = NOTCH_PADDING;
                padding[3] = 0;
                break;
            case NOTCH_VIVO:
                padding[0] = (int)(DensityUtil.getStatusBarHeight() * 1.5f);
                padding[1] = DensityUtil.getStatusBarHeight();
                padding[2] = (int)(DensityUtil.getStatusBarHeight() * 1.5f);
                padding[3] = (int)(DensityUtil.getStatusBarHeight() * 0.75f);
                break;
            case NOTCH_LENOVO:
                padding[0] = DensityUtil.getStatusBarHeight();
                padding[1] = DensityUtil.getStatusBarHeight();
                padding[2] = DensityUtil.getStatusBarHeight();
                padding[3] = 0;
                break;
            case NOTCH_XIAOMI:
                padding[0] = DensityUtil.getStatusBarHeight();
                padding[1] = DensityUtil.getStatusBarHeight();
                padding[2] = DensityUtil.getStatusBarHeight();
                padding[3] = 0;
                break;
            // If notchHeight is 0, which is possible when the type was cached before the listener
            // ran, this case leaves all four zeros.
            case NOTCH_CUTOUT:
                if (notchHeight != 0) {
                    padding[0] = notchHeight;
                    padding[1] = notchHeight;
                    padding[2] = 0;
                    padding[3] = 0;
                }
                break;
        }
        return padding;
    }

    /**
     * Reads qemu.hw.mainkeys through the hidden SystemProperties.get by reflection. It returns
     * null below KitKat or when any Throwable occurs.
     */
    private static String getQemuMainKeys() {
        String s = null;
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            try {
                Class<?> ownerClass = Class.forName("android.os.SystemProperties");
                Class<?>[] paramTypes = new Class[1];
                paramTypes[0] = String.class;
                Method getter = ownerClass.getDeclaredMethod("get", paramTypes);
                getter.setAccessible(true);
                Object[] params = new Object[1];
                params[0] = "qemu.hw.mainkeys";
                s = (String) getter.invoke(null, params);
            } catch (Throwable ignored) {
            }
        }
        return s;
    }

    /**
     * Returns false for NO_NOTCH. Otherwise it returns true unless the vendor setting says the
     * notch area is hidden. Types with no check (VIVO, LENOVO, CUTOUT) are always true.
     */
    public static boolean isNotchEnabled(Context context, int notchType) {
        if (notchType == NO_NOTCH)
            return false;
        switch (notchType) {
            // If the reflective query fails, nonImmersive stays null and the method falls through
            // to true. A result whose text is "true" in any case means the package is not
            // immersive, so it returns false.
            case NOTCH_OPPO: {
                final String name = context.getPackageName();
                Object nonImmersive = null;
                try {
                    Class clazz = Class.forName("com.color.util.ColorDisplayCompatUtils");
                    Object clazzI = clazz.getMethod("getInstance").invoke(null);
                    nonImmersive = clazz.
                            getMethod("shouldNonImmersiveAdjustForPkg", name.getClass()).
                            invoke(clazzI, name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (nonImmersive != null) {
                    return !String.valueOf(true).equalsIgnoreCase(nonImmersive.toString());
                }
            } break;
            // A missing setting reads as 0, which counts as enabled.
            case NOTCH_HUAWEI: {
                if (Settings.Secure.getInt(context.getContentResolver(), DISPLAY_NOTCH_STATUS_KEY, 0) != 0) {
                    return false;
                }
            } break;
            // Settings.Global needs API 17, so older devices skip the check and report enabled.
            case NOTCH_XIAOMI: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                        Settings.Global.getInt(context.getContentResolver(), "force_black", 0) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Calls the vendor's hasNotchInScreen reflectively on a new instance. Any of the caught
     * reflection failures, such as the class being absent on other devices, returns false.
     */
    private static boolean hasHuaweiNotch(Context context) {
        Class<?> HwNotchSizeUtil;
        try {
            HwNotchSizeUtil = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            if (get != null) {
                return (boolean) get.invoke(HwNotchSizeUtil.newInstance());
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads a framework boolean by name. If the resource does not exist its id is 0, getBoolean
     * throws, and the catch returns false.
     */
    private static boolean hasNotchConfig(Context context) {
        try {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("config_screen_has_notch", "bool", "android");
            return resources.getBoolean(resourceId);
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks only for a system feature string. setActivityFullScreen also calls it directly,
     * without the brand check.
     */
    private static boolean hasOppoNotch(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String feature = "com.oppo.feature.screen.heteromorphism";
        return packageManager.hasSystemFeature(feature);
    }

    /**
     * Runs the getprop command and returns the first line of its output. The result is null on an
     * IOException or when there is no output. The process is always destroyed in finally.
     */
    public static String getSystemProperty(String key) {
        String value = null;
        BufferedReader reader = null;
        java.lang.Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop " + key);
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            value = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return value;
    }

    /**
     * Not thread-coordinated. The property is read once and then only the cached string is
     * compared.
     */
    public static boolean isEmui() {
        if (!emuiChecked) {
            emuiChecked = true;
            emuiVersion = getSystemProperty("ro.build.version.emui");
        }
        // Matches one exact version string, so every other version, or a null property, returns
        // false.
        return "EmotionUI_3.1".equals(emuiVersion);
    }

    /**
     * Calls the vendor feature query reflectively with a feature id. Reflection failures caught
     * below return false.
     */
    public static boolean hasVivoNotch() {
        Class clazz;
        try {
            clazz = Class.forName("android.util.FtFeature");
            Method get = clazz.getMethod("isFeatureSupport", int.class);
            if (get != null) {
                int VIVO_NOTCH = 0x00000020;//是否有刘海
                return (boolean) get.invoke(clazz.newInstance(), VIVO_NOTCH);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Loads SystemProperties through the context's class loader and reads an integer property with
     * default 0. Only the value 1 counts as a notch, and any exception returns false.
     */
    private static boolean hasXiaomiNotch(Context context) {
        try {

            ClassLoader cl = context.getClassLoader();
            @SuppressLint("PrivateApi")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("getInt", String.class, int.class);

            int ret = (int) get.invoke(SystemProperties, "ro.miui.notch", 0);
            return ret == 1;

        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }







    /**
     * Both flags come from ReadSettings. The navigation-icon argument is true when not fullscreen.
     */
    public void applyWindowFlags(Context context, Window window) {
        // The navigation icon value is the inverse of isFullScreen, and the status icon value
        // is isStatusBarVisible.
        applyWindowFlags(context, window, !ReadSettings.getInstance().isFullScreen(), ReadSettings.getInstance().isStatusBarVisible());
    }

    /**
     * Here the caller's isLandscape replaces the isFullScreen setting for the navigation-icon
     * argument. The status-icon argument still comes from ReadSettings.
     */
    public void applyWindowFlags(Context context, Window window, boolean isLandscape) {
        applyWindowFlags(context, window, !isLandscape, ReadSettings.getInstance().isStatusBarVisible());
    }

    /**
     * Each step reads the current visibility and changes different bits (1024/4, then 512/2), and
     * both add FLAG_4096. So the second call keeps the first one's result.
     */
    public void applyWindowFlags(Context context, Window window, boolean isUseBlackNavBarIcon, boolean isUseBlackStatusBarIcon) {
        setNavBarDarkIcons(context, window, isUseBlackNavBarIcon);
        setStatusBarDarkIcons(context, window, isUseBlackStatusBarIcon);
    }

    /**
     * These aliases all apply the setting-driven flags through applyWindowFlags.
     */
    public void setup(Context context, Window window) { applyWindowFlags(context, window); }
    public void adaptWindow(Context context, Window window) { applyWindowFlags(context, window); }
    public void applyImmersive(Context context, Window window) { applyWindowFlags(context, window); }
    public void setOn(Context context, Window window, boolean isLandscape) { applyWindowFlags(context, window, isLandscape); }

    /**
     * True when the screen has a notch and its area is in use, so content needs the notch padding.
     */
    public boolean isSpecialPadding() {
        return hasNotch() && isNotchEnabled(AppManager.getContext(), getNotchType());
    }

    /**
     * Aliases: isImmersive is isSpecialPadding, the padding height is the notch height, and the
     * landscape check is isLegacyNotch.
     */
    public boolean isImmersive() { return isSpecialPadding(); }
    public int getSpecialPaddingHeight() { return getNotchHeight(); }
    public boolean isLandscapeSpecialPadding() { return isLegacyNotch(); }

    /**
     * True when the screen has a notch whose area the user turned off, the case in which
     * setActivityFullScreen never enters fullscreen.
     */
    public boolean isNavigationBarRequired() {
        return hasNotch() && !isNotchEnabled(AppManager.getContext(), getNotchType());
    }

    public static boolean isCompatMode() { return isFlymeOs(); }
    public static void applyCompat(Activity activity) { setTransparentStatusBarFlyme(activity); }





    /**
     * Swaps window flags FLAG_1024 and FLAG_2048, so the requested one is set and the other
     * cleared. It does this only on API 19+ and only while the isFullScreen setting is on.
     */
    public void setActivityFullScreen(Activity activity, boolean fullScreen) {
        // This pairs a feature check with the cached type. A device reporting the feature but
        // typed NO_NOTCH also takes this path, because isNotchEnabled returns false for NO_NOTCH.
        if (hasOppoNotch(activity) && !ImmersiveHelper.isNotchEnabled(activity, getNotchType())) {
            resetFullScreenFlags(activity);
            return;
        }
        // Window flags change only when isFullScreen is true.
        boolean isLandscape = ReadSettings.getInstance().isFullScreen();
        if (isLandscape) {
            if (Build.VERSION.SDK_INT >= 19) {
                if (fullScreen) {
                    activity.getWindow().clearFlags(FLAG_2048);
                    activity.getWindow().addFlags(FLAG_1024);
                } else {
                    activity.getWindow().clearFlags(FLAG_1024);
                    activity.getWindow().addFlags(FLAG_2048);
                }
            }
        }
    }
    /**
     * On API 19+ it replaces all system UI visibility bits, then adjusts window flags through
     * setActivityFullScreen. Any bits set earlier by applyWindowFlags are overwritten here.
     */
    public void setFullScreen(Activity activity, boolean fullScreen) {
        if (Build.VERSION.SDK_INT >= 19) {
            if (fullScreen) {
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                        View.SYSTEM_UI_FLAG_LOW_PROFILE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                // IMMERSIVE_STICKY lets the user reveal the bars with a swipe, and they hide again
                // on their own.
                activity.getWindow().getDecorView().setSystemUiVisibility(flags);
                // Window flags are set after the visibility flags, and only under the
                // isFullScreen condition.
                setActivityFullScreen(activity, true);
            } else {
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LOW_PROFILE;
                activity.getWindow().getDecorView().setSystemUiVisibility(flags);
                setActivityFullScreen(activity, false);
            }
        } else {
            // Below API 19 only window flags are used, with no setting or notch checks.
            setLegacyFullScreenFlags(activity, fullScreen);
        }
    }

    /**
     * Entering fullscreen also sets FLAG_512. Leaving clears both FLAG_512 and FLAG_1024, and in
     * either case FLAG_2048 is set opposite to FLAG_1024.
     */
    private void setLegacyFullScreenFlags(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(FLAG_512);
            activity.getWindow().clearFlags(FLAG_2048);
            activity.getWindow().addFlags(FLAG_1024);
        } else {
            activity.getWindow().clearFlags(FLAG_512);
            activity.getWindow().clearFlags(FLAG_1024);
            activity.getWindow().addFlags(FLAG_2048);
        }
    }


    public static boolean isFlymeOs() {
        String display = Build.DISPLAY;
        if (!TextUtils.isEmpty(display) && display.contains("Flyme")) {
            for (String number : display.split(" ")) {
                if (number.matches("^[4-9]\\.(\\d+\\.)+\\S*")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void setTransparentStatusBarFlyme(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // draws the system bar background
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // fills the background of the entire status bar
        setStatusBarColor(activity, Color.TRANSPARENT);
        // use light status bar icons
        setFlymeDarkIcons(activity, false);
    }

    /**
     * Reads a vendor-only static flag and per-window flags field from LayoutParams by reflection,
     * sets or clears that bit, and reapplies the attributes. Example: flags 0x1 with bit 0x200
     * becomes 0x201 when setting. It returns false for a null activity or if either field is
     * missing.
     */
    public static boolean setFlymeDarkIcons(Activity activity, boolean isDarkIcons) {
        boolean isSetStateSuccess = false;

        if (activity == null) {
            return isSetStateSuccess;
        }

        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            Field darkFlagField = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field f = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");

            darkFlagField.setAccessible(true);
            f.setAccessible(true);

            int darkFlag = darkFlagField.getInt(null);
            int meizuFlags = f.getInt(lp);

            if (isDarkIcons) {
                f.setInt(lp, meizuFlags | darkFlag);
            } else {
                // Clearing keeps every other bit. For example, 0x201 with bit 0x200 becomes 0x1.
                f.setInt(lp, meizuFlags & (~darkFlag));
            }

            // The change is written into the LayoutParams object in place, so it takes effect only
            // when it is set back on the window.
            activity.getWindow().setAttributes(lp);
            isSetStateSuccess = true;
        } catch (Exception e) {
        }

        return isSetStateSuccess;
    }


    /**
     * Despite the icon wording, this edits visibility bits 512 and 2 only. Example with no notch,
     * the status bar setting visible and isUseBlackStatusBarIcon true, starting from 0: 0|4096,
     * then clear 512, then clear 2, giving 4096.
     */
    public void setStatusBarDarkIcons(Context context, Window window, boolean isUseBlackStatusBarIcon) {
        if (window != null && context != null) {
            View decorView = window.getDecorView();
            int originSystemUiVisibility = decorView.getSystemUiVisibility();
            int notchType = getNotchType();
            // FLAG_4096 is added on every call and never cleared by this method.
            int systemUiVisibilityFlags = originSystemUiVisibility | FLAG_4096;

            // FLAG_512 lets the content lay out behind the navigation bar
            if (ReadSettings.getInstance().isStatusBarVisible()){
                systemUiVisibilityFlags = systemUiVisibilityFlags & ~FLAG_512;
            } else {
                systemUiVisibilityFlags = systemUiVisibilityFlags | FLAG_512;
            }
            // FLAG_2 hides the navigation bar
            if (notchType == NO_NOTCH) {
                if (isUseBlackStatusBarIcon) {
                    systemUiVisibilityFlags = systemUiVisibilityFlags & ~FLAG_2;
                } else {
                    systemUiVisibilityFlags = systemUiVisibilityFlags | FLAG_2;
                }
            } else if (isNotchEnabled(context, notchType)) {
                if (isUseBlackStatusBarIcon) {
                    systemUiVisibilityFlags = systemUiVisibilityFlags & ~FLAG_2;
                } else {
                    systemUiVisibilityFlags = systemUiVisibilityFlags | FLAG_2;
                }
            } else {
                // A notch whose area is turned off forces both bits clear, whatever the setting
                // and argument say.
                systemUiVisibilityFlags = systemUiVisibilityFlags & ~FLAG_512;
                systemUiVisibilityFlags = systemUiVisibilityFlags & ~FLAG_2;
            }

            decorView.setSystemUiVisibility(systemUiVisibilityFlags);
        }
    }

    /**
     * Edits visibility bits 1024 and 4. The isFullScreen setting chooses bit 1024 first, and the
     * argument then chooses bit 4. Example with no notch, fullscreen on and isUseBlackNavBarIcon
     * false, starting from 0: 4096|1024|4, giving 5124.
     */
    public void setNavBarDarkIcons(Context context, Window window, boolean isUseBlackNavBarIcon) {
        if (window != null && context != null) {
            View decorView = window.getDecorView();
            int originSystemUiVisibility = decorView.getSystemUiVisibility();
            int notchType = getNotchType();
            int systemUiVisibilityFlags = originSystemUiVisibility | FLAG_4096;

            // FLAG_1024 lets the content lay out behind the status bar
            if (ReadSettings.getInstance().isFullScreen()){
                systemUiVisibilityFlags = systemUiVisibilityFlags | FLAG_1024;
            } else {
                systemUiVisibilityFlags = systemUiVisibilityFlags & ~FLAG_1024;
            }

            // FLAG_4 hides the status bar
            if (notchType == NO_NOTCH) {
                if (isUseBlackNavBarIcon) {
                    systemUiVisibilityFlags = systemUiVisibilityFlags & ~FLAG_4;
                } else {
                    systemUiVisibilityFlags = systemUiVisibilityFlags | FLAG_4;
                }
            } else if (isNotchEnabled(context, notchType)) {
                // With an enabled notch, content is always laid out behind the status bar,
                // whatever isFullScreen says.
                systemUiVisibilityFlags = systemUiVisibilityFlags | FLAG_1024;
                if (!isUseBlackNavBarIcon) {
                    systemUiVisibilityFlags = systemUiVisibilityFlags | FLAG_4;
                } else {
                    systemUiVisibilityFlags = systemUiVisibilityFlags & ~FLAG_4;
                }
            } else {
                // A notch whose area is turned off forces both bits clear, overriding the
                // fullscreen setting.
                systemUiVisibilityFlags = systemUiVisibilityFlags & ~FLAG_1024;
                systemUiVisibilityFlags = systemUiVisibilityFlags & ~FLAG_4;
            }

            decorView.setSystemUiVisibility(systemUiVisibilityFlags);
        }
    }



    /**
     * On API 21+ it calls Window.setStatusBarColor reflectively. On API 19–20 it can only add a
     * colored view, and does so only for non-transparent colors. Below 19 nothing happens.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            try {
                Class<?> clazz = Class.forName("android.view.Window");
                Method method = clazz.getDeclaredMethod("setStatusBarColor", int.class);
                method.invoke(window, color);
            } catch (Exception e) {
                e.printStackTrace();
                // If the reflective call fails, it falls back to the translucent status bar
                // instead of a colored one.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        } else if (Build.VERSION.SDK_INT >= 19){
            if (color != Color.TRANSPARENT) {
                addStatusBarView(activity, color);
            }
        }
    }







    /**
     * Clears both window flags, wipes all system UI visibility bits, then sets FLAG_2048 alone.
     * This leaves the window in the non-fullscreen state whatever was set before.
     */
    public static void resetFullScreenFlags(Activity activity) {
        // Leave fullscreen and force the non-fullscreen window state
        activity.getWindow().clearFlags(FLAG_1024 | FLAG_2048);
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        activity.getWindow().addFlags(FLAG_2048);
    }



}
