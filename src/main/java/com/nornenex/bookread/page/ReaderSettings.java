/*
 * Persists the reader's display, page-turn, brightness, font, spacing, voice and guide preferences
 * in the private SharedPreferences file named by PREFERENCES_NAME, with a getter and a setter per
 * key. Each setter goes through one of the private write helpers, which use apply(), so the
 * in-memory value changes at once while the disk write happens later and reports no failure. Each
 * getter reads its key directly and falls back to a default field or a literal when the key was
 * never written, so nothing is stored until a setter runs. A shared instance comes from
 * getInstance, built on first use and dropped by resetInstance.
 */
package com.nornenex.bookread.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.nornenex.app.AppManager;

public class ReaderSettings {

    /**
     * The three guide flags default to true in their getters, so each guide counts as first-shown
     * until its setter stores false.
     */
    private final String menuGuideFirstShowKey = "ismenuguidefirstshow";
    private final String menuBottomGuideFirstShowKey = "ismenubottomguidefirstshow";
    private final String settingMenuGuideFirstShowKey = "issettingmenuguidefirstshow";
    /**
     * These strings are the names saved in the preferences file; renaming one leaves earlier saved
     * values unreachable, and its getter then returns the default.
     */
    private final String themeKey = "theme";                                    //主题
    private final String fullScreenKey = "isfullscreen";                         //全屏
    private final String showNavigationBarKey = "isshownavigationbar";           //底部虚拟导航栏
    private final String screenBrightnessKey = "screenbrightness";              //屏幕亮度
    private final String clickSysBtnKey = "clicksysbtn";
    private final String volumeEnabledKey = "isvolumeenabled";                   //音量键是否启用
    private final String pageTurnModeKey = "pageturnmode";                      //翻页模式
    private final String autoPageTurningKey = "autopageturning";                 //自动翻页
    private final String autoTurnPageSpeedKey = "auto_turn_page_speed";         //自动翻页速度
    private final String screenOrientationPortraitKey = "screenOrientation_portrait"; //强制竖屏
    private final String keepScreenTimeKey = "keepscreentime";                  //保持屏幕亮屏时长
    private final String textSizeKey = "textsize";                              //正文文字大小
    private final String hintNightLightKey = "ishintnightlight";                //提示夜间模式
    private final String firstUseNightModeKey = "first_use_night_mode";         //第一次启用夜间模式
    private final String backgroundColorKey = "backgroundColor";                //正文背景颜色
    private final String backgroundImgKey = "backgroundimg";                    //正文背景图片
    private final String typefaceColorKey = "typefaceColor";                    //正文字体颜色
    private final String fontPathKey = "fontpath";                              //字体路径
    private final String fontNameKey = "fontname";                              //字体名字
    private final String fontShortNameKey = "fontshortname";                    //字体短名
    private final String settingLightKey = "setting_light";                     //正常模式下进入阅读亮度
    private final String settingNightLightKey = "setting_night_light";          //夜间模式下进入阅读亮度
    private final String hideInfoKey = "ishideinfo";                            //隐藏阅读界面的信息
    private final String hideBookEdgeKey = "ishidebookedge";                    //隐藏阅读界面书边界
    private final String bookEdgeVisibilityKey = "book_edge_visibility";        //书页边界
    private final String screenOnKey = "isscreenon";                            //屏幕常亮
    private final String useSystemLightKey = "use_system_light";                //使用系统亮度
    private final String leftHandModeKey = "islefthandmode";                    //左手模式
    private final String clickEnabledKey = "isclickenabled";                    //点击是否启用
    private final String lineSpaceKey = "linespace";                //行间距
    private final String paragraphSpaceKey = "paragraphspace";      //段落间距
    private final String leftRightSpaceKey = "leftrightspace";      //左右间距
    private final String upDownSpaceKey = "updownspace";            //上下间距
    /**
     * Although read and written like the other flags' neighbours, this key holds an int through
     * getScroll and setScroll, so reading it with getBoolean would make SharedPreferences throw
     * ClassCastException.
     */
    private final String scrollKey = "isscroll";                      //使能滚动
    private final String voiceSpeechKey = "voiceSpeech";              //语言合成说话人
    private final String voiceSpeedKey = "voiceSpeed";                //语言合成语速
    private final String voiceVolumeKey = "voiceVolume";              //语言合成音量
    /**
     * Read with the same fallback as the current page-turn mode, so a mode that was never saved
     * comes back as defaultPageTurnMode.
     */
    private final String savedPageTurnModeKey = "savedpageturnmode";  //自动翻页、听书前的翻页模式
    private final String effectEnabledKey = "effectenabled";
    private final String optionEnabledKey = "optionenabled";
    private final String displayEnabledKey = "displayenabled";
    private final String layoutEnabledKey = "layoutenabled";
    private final String colorSettingKey = "colorsetting";
    private final String backgroundSettingKey = "backgroundsetting";

    /**
     * Public so other code can open the same file and read the night-mode key directly; changing
     * either value strands what was saved under the old one.
     */
    public static final String PREFERENCES_NAME = "setting";
    public static final String NIGHT_MODE_KEY = "isnightmode";     //夜间模式
    /**
     * The default fields are only passed as fallbacks to getters and are never written to the file
     * themselves.
     */
    private int defaultPageTurnMode = 2;
    private boolean defaultNightMode = false;
    private int defaultBackgroundColor = Color.WHITE;
    private int defaultTypefaceColor = Color.BLACK;
    private String defaultBackgroundImg = "";
    /**
     * 5 * 1000 * 60 evaluates to 300000, the value in milliseconds that getKeepScreenTime returns
     * when nothing is stored.
     */
    private final int defaultKeepScreenTime = 5 * 1000 * 60;        //五分钟
    private boolean defaultHintNightLight = true;                   //提示夜间模式
    private String defaultFontPath = "";
    private String defaultFontName = "系统字体";
    private String defaultFontShortName = "";
    private boolean defaultScreenOn = false;                        //屏幕不保持常亮
    private boolean defaultHideInfo = true;                         //隐藏阅读界面的信息
    private boolean defaultBookEdgeVisibility = false;              //隐藏书页边界
    private boolean defaultUseSystemLight = true;                   //使用系统亮度
    private int defaultSettingLight = 15;                           //正常模式下进入阅读默认亮度
    private int defaultSettingNightLight = 15;                      //夜间模式下进入阅读默认亮度
    private boolean defaultLeftHandMode = false;                    //默认右手模式
    private boolean defaultClickEnabled = true;
    private String defaultVoiceSpeech = "xiaoyan";                  //默认 语音合成人小燕
    private int defaultVoiceSpeed = 50;                             //默认 50
    private int defaultVoiceVolume = 50;
    private int defaultLineSpace = 8;
    private int defaultParagraphSpace = 16;
    private int defaultUpDownSpace = 16;
    private int defaultLeftRightSpace = 15;
    /**
     * Null until the first getInstance call, and null again after resetInstance.
     */
    private static ReaderSettings INSTANCE = null;
    /**
     * Filled once by the constructor and used by the write helpers and every getter, but not by
     * getPreferences.
     */
    private SharedPreferences preferences = null;

    /**
     * The field is null at the start of every construction, so the lookup always runs here and
     * needs AppManager.getContext() to return a Context. The constructor is public, so callers can
     * build extra instances apart from the shared one; all of them use the same file name.
     */
    public ReaderSettings() {
        if (preferences == null)
            preferences = AppManager.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The first call constructs and caches an instance; later calls return that same object until
     * resetInstance clears it.
     */
    public static ReaderSettings getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ReaderSettings();
        }
        return INSTANCE;
    }

    /**
     * Only drops the cached reference; stored values stay, and the next getInstance builds a new
     * object that looks up the preferences again.
     */
    public static void resetInstance() {
        INSTANCE = null;
    }

    /**
     * Looks the preferences up again on each call instead of returning the cached field; the
     * result can be passed to readInt or readBoolean, which read from whatever SharedPreferences
     * they are given.
     */
    public SharedPreferences getPreferences() {
        return AppManager.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns defValue when the key is absent; SharedPreferences throws ClassCastException if the
     * key holds a value of another type.
     */
    public int readInt(SharedPreferences sp, String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public boolean readBoolean(SharedPreferences sp, String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    /**
     * Each write opens its own editor and applies one key, so a getter called right after sees the
     * new value even before it reaches disk.
     */
    private void writeInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    private void writeFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    private void writeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    private void writeString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Storing false marks the menu guide as already shown, after which isMenuGuideFirstShow
     * returns false.
     */
    public void setMenuGuideFirstShow(boolean isfirst) {
        writeBoolean(menuGuideFirstShowKey, isfirst);
    }

    public boolean isMenuGuideFirstShow() {
        return preferences.getBoolean(menuGuideFirstShowKey, true);
    }

    public void setMenuBottomGuideFirstShow(boolean isfirst) {
        writeBoolean(menuBottomGuideFirstShowKey, isfirst);
    }

    public boolean isMenuBottomGuideFirstShow() {
        return preferences.getBoolean(menuBottomGuideFirstShowKey, true);
    }

    public void setSettingMenuGuideFirstShow(boolean isfirst) {
        writeBoolean(settingMenuGuideFirstShowKey, isfirst);
    }

    public boolean isSettingMenuGuideFirstShow() {
        return preferences.getBoolean(settingMenuGuideFirstShowKey, true);
    }

    public void setHintNightLight(boolean isnightlight) {
        writeBoolean(hintNightLightKey, isnightlight);
    }

    public boolean isHintNightLight() {
        return preferences.getBoolean(hintNightLightKey, defaultHintNightLight);
    }

    /**
     * Falls back to a literal true rather than a default field, so with nothing stored this
     * reports a first use until setFirstUseNightMode(false) is called.
     */
    public boolean isFirstUseNightMode() {
        return preferences.getBoolean(firstUseNightModeKey, true);
    }

    public void setFirstUseNightMode(boolean isfirst) {
        writeBoolean(firstUseNightModeKey, isfirst);
    }


    public void setFullScreen(boolean fullscreen) {
        writeBoolean(fullScreenKey, fullscreen);
    }

    public void setShowNavigationBar(boolean navigationBar) {
        writeBoolean(showNavigationBarKey, navigationBar);
    }

    public void setVolumeEnabled(boolean enabled) {
        writeBoolean(volumeEnabledKey, enabled);
    }

    /**
     * Writes under the public NIGHT_MODE_KEY, so code reading the file directly sees the same
     * value isNightMode returns.
     */
    public void setNightMode(boolean flag) {
        writeBoolean(NIGHT_MODE_KEY, flag);
    }

    /**
     * Stores the int unchanged with no range check; getScreenBrightness falls back to 60 when
     * nothing is stored.
     */
    public void setScreenBrightness(int light) {
        writeInt(screenBrightnessKey, light);
    }

    public void setClickSysBtn(boolean clicksysbtn) {
        writeBoolean(clickSysBtnKey, clicksysbtn);
    }

    /**
     * The mode is stored as given; getPageTurnMode returns defaultPageTurnMode, 2, until a mode is
     * written.
     */
    public void setPageTurnMode(int mode) {
        writeInt(pageTurnModeKey, mode);
    }

    public void setTheme(int newTheme) {
        writeInt(themeKey, newTheme);
    }     //配置主题

    public boolean isClickSysBtn() {
        return preferences.getBoolean(clickSysBtnKey, true);
    }

    public int getScreenBrightness() {
        return preferences.getInt(screenBrightnessKey, 60);
    }

    public int getPageTurnMode() {
        return preferences.getInt(pageTurnModeKey, defaultPageTurnMode);
    }

    /**
     * With nothing stored the theme is 1.
     */
    public int getTheme() {
        return preferences.getInt(themeKey, 1);
    }

    /**
     * Returns milliseconds, 300000 when unset.
     */
    public int getKeepScreenTime() {
        return preferences.getInt(keepScreenTimeKey,defaultKeepScreenTime);
    }

    public void setKeepScreenTime(int value) {
        writeInt(keepScreenTimeKey, value);
    }

    /**
     * Full screen, navigation bar, portrait orientation, volume keys and clickSysBtn all read as
     * true when never set.
     */
    public boolean isFullScreen() {
        return preferences.getBoolean(fullScreenKey, true);
    }

    public boolean isShowNavigationBar() {
        return preferences.getBoolean(showNavigationBarKey, true);
    }

    public boolean isScreenOrientationPortrait() {
        return preferences.getBoolean(screenOrientationPortraitKey, true);
    }

    public void setScreenOrientationPortrait(boolean portrait) {
        writeBoolean(screenOrientationPortraitKey, portrait);
    }

    public boolean isVolumeEnabled() {
        return preferences.getBoolean(volumeEnabledKey, true);
    }

    public boolean isNightMode() {
        return preferences.getBoolean(NIGHT_MODE_KEY, defaultNightMode);
    }

    public void setTextSize(int size) {
        writeInt(textSizeKey, size);
    }

    public int getTextSize() {
        // The fallback comes from ReadSettings rather than from a field here, so changing that
        // constant changes the size seen by anyone who never set one.
        return preferences.getInt(textSizeKey, ReadSettings.defaultContentTextSize);
    }

    public void setBackgroundColor(int color) {
        writeInt(backgroundColorKey, color);
    }

    public int getBackgroundColor() {
        // Colors are stored as packed ARGB ints; when unset the background falls back to
        // Color.WHITE and the text color to Color.BLACK.
        return preferences.getInt(backgroundColorKey, defaultBackgroundColor);
    }

    public void setTypefaceColor(int color) {
        writeInt(typefaceColorKey, color);
    }

    public int getTypefaceColor() {
        return preferences.getInt(typefaceColorKey, defaultTypefaceColor);
    }

    public void setBackgroundImg(String backgroundImg) {
        writeString(backgroundImgKey, backgroundImg);
    }

    public String getBackgroundImg() {
        return preferences.getString(backgroundImgKey, defaultBackgroundImg);
    }

    /**
     * Font path, name and short name are separate keys; setting one leaves the other two as they
     * were.
     */
    public void setFontPath(String fontPath) {
        writeString(fontPathKey, fontPath);
    }

    public String getFontPath() {
        return preferences.getString(fontPathKey, defaultFontPath);
    }

    public void setFontName(String fontName) {
        writeString(fontNameKey, fontName);

    }

    public String getFontName() {
        return preferences.getString(fontNameKey, defaultFontName);

    }

    public void setFontShortName(String fontShortName) {
        writeString(fontShortNameKey, fontShortName);
    }

    public String getFontShortName() {
        return preferences.getString(fontShortNameKey, defaultFontShortName);
    }

    public void setBookEdgeVisibility(boolean bookEdgeVisibility) {
        writeBoolean(bookEdgeVisibilityKey, bookEdgeVisibility);
    }

    /**
     * Reads false when unset, from defaultBookEdgeVisibility.
     */
    public boolean isBookEdgeVisibility() {
        return preferences.getBoolean(bookEdgeVisibilityKey, defaultBookEdgeVisibility);
    }

    public void setUseSystemLight(boolean useSystemLight) {
        writeBoolean(useSystemLightKey, useSystemLight);
    }

    /**
     * Reads true when unset, from defaultUseSystemLight.
     */
    public boolean isUseSystemLight() {
        return preferences.getBoolean(useSystemLightKey, defaultUseSystemLight);
    }

    public void setLeftHandMode(boolean leftHandMode) {
        writeBoolean(leftHandModeKey, leftHandMode);
    }

    public boolean isLeftHandMode() {
        return preferences.getBoolean(leftHandModeKey, defaultLeftHandMode);
    }

    public void setClickEnabled(boolean clickEnabled) {
        writeBoolean(clickEnabledKey, clickEnabled);
    }

    public boolean isClickEnabled() {
        return preferences.getBoolean(clickEnabledKey, defaultClickEnabled);
    }

    public void setScreenOn(boolean isScreenOn) {
        writeBoolean(screenOnKey, isScreenOn);
    }

    public boolean isScreenOn() {
        return preferences.getBoolean(screenOnKey, defaultScreenOn);
    }

    /**
     * Normal-mode and night-mode brightness are stored under separate keys, and both fall back to
     * 15.
     */
    public void setSettingLight(int value) {
        writeInt(settingLightKey, value);
    }

    public int getSettingLight() {
        return preferences.getInt(settingLightKey, defaultSettingLight);
    }

    public void setSettingNightLight(int value) {
        writeInt(settingNightLightKey, value);
    }

    public int getSettingNightLight() {
        return preferences.getInt(settingNightLightKey, defaultSettingNightLight);
    }

    public void setHideInfo(boolean isHideInfo) {
        writeBoolean(hideInfoKey, isHideInfo);
    }

    public boolean isHideInfo() {
        return preferences.getBoolean(hideInfoKey, defaultHideInfo);
    }

    public void setLineSpace(int value) {
        writeInt(lineSpaceKey, value);
    }

    public int getLineSpace() {
        return preferences.getInt(lineSpaceKey, defaultLineSpace);
    }

    public void setParagraphSpace(int value) {
        writeInt(paragraphSpaceKey, value);
    }

    public int getParagraphSpace() {
        return preferences.getInt(paragraphSpaceKey, defaultParagraphSpace);
    }

    public void setUpDownSpace(int value) {
        writeInt(upDownSpaceKey, value);
    }

    public int getUpDownSpace() {
        return preferences.getInt(upDownSpaceKey, defaultUpDownSpace);
    }

    public void setLeftRightSpace(int value) {
        writeInt(leftRightSpaceKey, value);
    }

    public int getLeftRightSpace() {
        return preferences.getInt(leftRightSpaceKey, defaultLeftRightSpace);
    }

    /**
     * Auto page turning is stored as an int, not a boolean, and reads 0 when unset.
     */
    public int getAutoPageTurning() {
        return preferences.getInt(autoPageTurningKey, 0);
    }

    public void setAutoPageTurning(int autoPageTurning) {
        writeInt(autoPageTurningKey, autoPageTurning);
    }

    /**
     * Speed reads 6 when never set.
     */
    public int getAutoTurnPageSpeed() {
        return preferences.getInt(autoTurnPageSpeedKey, 6);
    }

    public void setAutoTurnPageSpeed(int autoTurnPageSpeed) {
        writeInt(autoTurnPageSpeedKey, autoTurnPageSpeed);
    }

    /**
     * Reads 0 when unset; the value is an int, matching how setScroll writes it.
     */
    public int getScroll() {
        return preferences.getInt(scrollKey, 0);
    }

    public void setScroll(int scroll) {
        writeInt(scrollKey, scroll);
    }

    /**
     * Voice settings fall back to defaultVoiceSpeech for the speaker and to 50 for both speed and
     * volume.
     */
    public String getVoiceSpeech() {
        return preferences.getString(voiceSpeechKey, defaultVoiceSpeech);
    }

    public void setVoiceSpeech(String speech) {
        writeString(voiceSpeechKey, speech);
    }

    public int getVoiceSpeed() {
        return preferences.getInt(voiceSpeedKey, defaultVoiceSpeed);
    }

    public void setVoiceSpeed(int speed) {
        writeInt(voiceSpeedKey, speed);
    }

    public void setVoiceVolume(int volume) {
        writeInt(voiceVolumeKey, volume);
    }

    public int getVoiceVolume() {
        return preferences.getInt(voiceVolumeKey, defaultVoiceVolume);
    }

    /**
     * Shares defaultPageTurnMode with getPageTurnMode, so restoring a mode that was never saved
     * yields 2.
     */
    public int getSavedPageTurnMode() {
        return preferences.getInt(savedPageTurnModeKey, defaultPageTurnMode);
    }

    public void setSavedPageTurnMode(int mode) {
        writeInt(savedPageTurnModeKey, mode);
    }

    /**
     * The effect, option, display and layout flags all read false when never set.
     */
    public boolean isEffectEnabled() {
        return preferences.getBoolean(effectEnabledKey, false);
    }

    public void setEffectEnabled(boolean enabled) {
        writeBoolean(effectEnabledKey, enabled);
    }

    public boolean isOptionEnabled() {
        return preferences.getBoolean(optionEnabledKey, false);
    }

    public void setOptionEnabled(boolean enabled) {
        writeBoolean(optionEnabledKey, enabled);
    }

    public boolean isDisplayEnabled() {
        return preferences.getBoolean(displayEnabledKey, false);
    }

    public void setDisplayEnabled(boolean enabled) {
        writeBoolean(displayEnabledKey, enabled);
    }

    public boolean isLayoutEnabled() {
        return preferences.getBoolean(layoutEnabledKey, false);
    }

    public void setLayoutEnabled(boolean enabled) {
        writeBoolean(layoutEnabledKey, enabled);
    }

    /**
     * Color and background selections are ints that read 0 when unset.
     */
    public int getColorSetting() {
        return preferences.getInt(colorSettingKey, 0);
    }

    public void setColorSetting(int value) {
        writeInt(colorSettingKey, value);
    }

    public int getBackgroundSetting() {
        return preferences.getInt(backgroundSettingKey, 0);
    }

    public void setBackgroundSetting(int value) {
        writeInt(backgroundSettingKey, value);
    }


}
