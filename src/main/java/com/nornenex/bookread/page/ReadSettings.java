/*
 * Holds the reader's page display settings in one shared object, created on first use, and serves
 * them to page layout and drawing through the PageLayoutConfig methods. Construction loads
 * everything at once: pixel sizes from dimension resources, user choices from ReaderSettings, the
 * font file, the system screen-off timeout, and the display size through refreshPadding. Most
 * setters update the in-memory field and write the same value through to ReaderSettings. A few
 * values, such as display size, time offsets, density and background colour, live only in memory.
 * Colour getters pick from DrawMode tables by the current theme index, and night mode overrides
 * that choice. The alias methods at the end delegate to the main getters and setters.
 */
package com.nornenex.bookread.page;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.page.DrawMode;
import com.nornenex.bookread.paint.PageRenderer;
import com.nornenex.account.FileUtils;
import com.nornenex.account.ImmersiveHelper;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;

/**
 * 阅读显示配置类
 * 实现 PageRenderer.PageLayoutConfig 接口供布局计算使用。
 */
public class ReadSettings implements PageRenderer.PageLayoutConfig {

    /**
     * Shared object created on the first getInstance call and set back to null by resetInstance or
     * release, so the following call builds and reloads a fresh one.
     */
    private static ReadSettings instance;

    // ============ 默认值常量 ============
    /** 滚动模式下标题（书名/章节）的页内边距（px） */
    public static final int defaultScrollTitleMargin = getDimenPixelSize(R.dimen.scroll_title_margin);
    /**
     * These static finals are read from dimension resources during class initialization through
     * AppManager.getContext(), so the class can only load once that context is usable. After that
     * they stay fixed and do not follow later text size or density changes.
     */
    public static final int defaultTitleTextSize = getDimenPixelSize(R.dimen.title_default_text_size);
    public static final int defaultContentTextSize = getDimenPixelSize(R.dimen.bookcontent_default_text_size);

    public static float defaultLineSpacing = 1.6f;
    public static float defaultParagraphSpacing = 2.0f;
    public static float defaultTitleSpacing = 0.3f;
    public static float defaultTextSpacing = 0.3f;

    public static int denseLineSpace = 2;
    public static int middleLineSpace = 8;

    public static int sparseLineSpace = 16;
    public static int denseParagraphSpace = 12;
    public static int middleParagraphSpace = 16;
    public static int sparseParagraphSpace = 20;
    public static int presetLeftRightSpace = 15;
    public static int presetUpDownSpace = 16;

    /** 滚动模式下页眉、页脚的高度（px） */
    public static final int headerHeight = defaultScrollTitleMargin;
    /** The dense spacing preset: left/right, top/bottom, paragraph and line spacing. */
    public static final int DENSE_LEFT_RIGHT_SPACE = presetLeftRightSpace;
    /**
     * Static initializers run in source order. Each DENSE_ constant therefore copies its preset
     * static's value at class load, and headerHeight copies defaultScrollTitleMargin, which must
     * stay declared above it or it would read 0. Because the presets are not final, assigning
     * presetLeftRightSpace = 20 later still leaves DENSE_LEFT_RIGHT_SPACE at 15.
     */
    public static final int DENSE_UP_DOWN_SPACE = presetUpDownSpace;
    public static final int DENSE_PARAGRAPH_SPACE = denseParagraphSpace;
    public static final int DENSE_LINE_SPACE = denseLineSpace;

    // ============ 页面样式配置 ============
    private int scroll;
    /** 翻页模式 */
    private int pageMode;
    /**
     * Layout size in pixels, set by refreshPadding from the screen size and orientation.
     * setDisplayWidth and setDisplayHeight override it only until the next refreshPadding.
     */
    private int displayHeight;
    /**
     * screenBrightness and brightness are loaded from the same persisted key. Their setters both
     * write that key, but each updates only its own field, so the two can differ until
     * getScreenBrightness re-reads the store.
     */
    private int screenBrightness;
    private int paddingLeft;
    /** 页头电池边框高度 */
    private int batteryBorderHeight;
    private int themeBackgroundColor;
    private boolean effectEnabled;
    private boolean displayEnabled;
    private float density;
    private int displayWidth;
    /**
     * Offset returned by getStatusBarHeight: 0 in full screen, otherwise the navigation bar
     * height. refreshPadding, setFullScreen and setStatusBarHeight each overwrite it.
     */
    private int navBarOffset;
    /**
     * Only stored and returned by the navigation bar height accessors; it takes no part in the
     * offset or size calculations in this class.
     */
    private int navigationBarHeight;
    private int paddingRight;
    private int paddingTopBottom;
    private boolean nightMode;
    private boolean fullScreen;
    private boolean optionEnabled;
    private boolean edgeMarginEnabled;
    private boolean menuBottomGuideFirstShow;
    /** 主题模式索引 */
    private int themeIndex;
    /**
     * pageTextSize feeds computeTextBlockHeight for the header band, while textSize is the
     * persisted size returned by getTextSize. Changing one never changes the other.
     */
    private int pageTextSize;
    private boolean volumeKeyPage;
    private Typeface typeface;
    private int textSize;
    private boolean headerVisible;
    private boolean layoutEnabled;
    /**
     * Set only by setThemeIndex: true when the last call changed the index, false when it passed
     * the same index again.
     */
    private boolean themeChanged;
    /** 屏幕方向 true=竖屏 */
    private boolean portrait;
    private int autoTurnSpeed;
    private int autoTurnMode;
    private int colorSetting;
    private int backgroundSetting;
    private int voiceSpeed;
    private int savedPageTurnMode;

    // ============ 布局尺寸字段 ============
    private int lineSpace;
    private int paragraphSpace;
    private int leftRightSpace;
    private int upDownSpace;
    private int edgeWidth;
    private int bottomBorderHeight;
    private int brightness;
    private boolean useSystemLight;

    /**
     * Overwritten from the page_text_size dimension in loadSettings, so this initial 30 is
     * replaced before the constructor returns.
     */
    private int defaultPageTextSize = 30;
    /**
     * Fallback colour for getColorByIndex. It is held only in memory, changed by
     * setBackgroundColor, and never persisted or loaded.
     */
    private int backgroundColor = -2636894;
    /** 进入阅读前系统的息屏时间 */
    private int screenOffTimeout = 0;
    private int timeXOffset = 0;
    private int timeYOffset = 0;
    /**
     * Both initial values here are replaced during loadSettings: forceHardwareLayer from
     * DensityUtil and statusBarVisible from the persisted navigation bar flag.
     */
    private boolean forceHardwareLayer = true;
    private boolean statusBarVisible = true;
    /**
     * Bounds exposed by getMinTextSize and getMaxTextSize. setTextSize stores any value it is
     * given, so range checks are left to callers.
     */
    private int maxTextSize = 150;
    private int minTextSize = 10;

    /**
     * Runs the full load, including its write-backs to ReaderSettings (full screen forced off,
     * page mode 3 rewritten to 2). An object built here directly is separate from the one
     * getInstance hands out.
     */
    public ReadSettings() {
        loadSettings();
    }

    /**
     * Builds the shared object on first use. Once set, the same object is returned until
     * resetInstance clears it, even if persisted settings change underneath.
     */
    public static ReadSettings getInstance() {
        if (instance == null) {
            instance = new ReadSettings();
        }
        return instance;
    }

    /**
     * The next getInstance builds a new object that reloads everything from persisted settings.
     * In-memory-only values such as display size, time offsets, density, batteryBorderHeight and background
     * color are lost.
     */
    public static void resetInstance() {
        instance = null;
    }

    private void loadSettings() {
        Resources resources = AppManager.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // Density comes from the current display metrics. Every *Px getter and the tip and
        // countdown text sizes multiply by it, and setDensity can replace it later.
        this.density = metrics.density;

        this.bottomBorderHeight = resources.getDimensionPixelSize(R.dimen.page_bottom_border_height);
        // pageTextSize always starts from the resource default and is never read from persisted
        // settings. Only textSize, through setTextSize, is persisted.
        this.defaultPageTextSize = resources.getDimensionPixelSize(R.dimen.page_text_size);
        this.pageTextSize = this.defaultPageTextSize;
        // These resource sizes are held only in memory. setTimeXOffset, setTimeYOffset,
        // setBatteryBorderHeight and setBottomBorderHeight change them without persisting, so the
        // next construction restores the resource values.
        this.timeXOffset = resources.getDimensionPixelSize(R.dimen.time_x_offset);
        this.timeYOffset = resources.getDimensionPixelSize(R.dimen.time_y_offset);

        this.paddingLeft = resources.getDimensionPixelSize(R.dimen.page_padding_left);
        this.paddingRight = resources.getDimensionPixelSize(R.dimen.page_padding_right);
        this.paddingTopBottom = resources.getDimensionPixelSize(R.dimen.page_padding_top_bottom);
        this.batteryBorderHeight = resources.getDimensionPixelSize(R.dimen.page_battery_border_height);
        this.edgeWidth = resources.getDimensionPixelSize(R.dimen.read_book_edge_width);

        // From here on, user choices come from ReaderSettings. Each one is cached in a field, and
        // getters return the cache except where they re-read the store, as getScreenBrightness
        // does.
        this.menuBottomGuideFirstShow = ReaderSettings.getInstance().isMenuBottomGuideFirstShow();
        this.volumeKeyPage = ReaderSettings.getInstance().isVolumeEnabled();

        this.lineSpace = ReaderSettings.getInstance().getLineSpace();
        this.paragraphSpace = ReaderSettings.getInstance().getParagraphSpace();
        this.leftRightSpace = ReaderSettings.getInstance().getLeftRightSpace();
        this.upDownSpace = ReaderSettings.getInstance().getUpDownSpace();
        this.textSize = ReaderSettings.getInstance().getTextSize();
        this.portrait = ReaderSettings.getInstance().isScreenOrientationPortrait();
        this.themeIndex = ReaderSettings.getInstance().getTheme();
        this.pageMode = ReaderSettings.getInstance().getPageTurnMode();
        this.screenBrightness = ReaderSettings.getInstance().getScreenBrightness();
        this.nightMode = ReaderSettings.getInstance().isNightMode();
        this.fullScreen = ReaderSettings.getInstance().isFullScreen();
        // When a navigation bar is required, full screen is forced off and persisted.
        // refreshPadding below re-reads the persisted flag, so it sees false and keeps the
        // navigation bar offset.
        if (ImmersiveHelper.getInstance().isNavigationBarRequired()) {
            setFullScreen(false);
        }
        this.statusBarVisible = ReaderSettings.getInstance().isShowNavigationBar();
        this.effectEnabled = ReaderSettings.getInstance().isEffectEnabled();
        this.optionEnabled = ReaderSettings.getInstance().isOptionEnabled();
        this.edgeMarginEnabled = ReaderSettings.getInstance().isBookEdgeVisibility();
        this.displayEnabled = ReaderSettings.getInstance().isDisplayEnabled();
        this.headerVisible = !ReaderSettings.getInstance().isHideInfo();
        this.layoutEnabled = ReaderSettings.getInstance().isLayoutEnabled();
        this.autoTurnSpeed = ReaderSettings.getInstance().getAutoTurnPageSpeed();
        this.autoTurnMode = ReaderSettings.getInstance().getAutoPageTurning();
        this.colorSetting = ReaderSettings.getInstance().getColorSetting();
        this.backgroundSetting = ReaderSettings.getInstance().getBackgroundSetting();
        this.voiceSpeed = ReaderSettings.getInstance().getVoiceSpeed();
        this.savedPageTurnMode = ReaderSettings.getInstance().getSavedPageTurnMode();

        // 加载字体
        this.typeface = Typeface.DEFAULT;
        // A null path, an empty path or the literal system keeps Typeface.DEFAULT.
        String fontPath = ReaderSettings.getInstance().getFontPath();
        if (fontPath != null && !fontPath.isEmpty() && !"system".equals(fontPath)) {
            try {
                this.typeface = Typeface.createFromFile(fontPath);
            } catch (Throwable ignored) {
                // If loading the file throws, the stored path is kept but its file is deleted and
                // a download is started under the persisted font name. Meanwhile this session uses
                // Typeface.DEFAULT.
                FileUtils.deleteFile(fontPath);
                NetworkUtil.downloadFile(this.getFontName(), 0L);
            }
        }

        this.scroll = ReaderSettings.getInstance().getScroll();
        this.useSystemLight = ReaderSettings.getInstance().isUseSystemLight();
        // Reads the same key as screenBrightness above, so both fields start equal.
        this.brightness = ReaderSettings.getInstance().getScreenBrightness();
        this.forceHardwareLayer = DensityUtil.isForceHardwareLayer();
        // Snapshots the system screen-off timeout at each construction, so restoreScreenOffTimeout
        // later writes back the value that was in effect when this object was built.
        saveScreenOffTimeout();

        // 刷新内边距
        refreshPadding();

        // 翻页模式为3时改为模式2
        if (pageMode == 3) {
            // A stored page mode of 3 is never kept: it becomes 2 in memory and is written back,
            // so later loads read 2.
            pageMode = 2;
            ReaderSettings.getInstance().setPageTurnMode(pageMode);
        }

        // themeIndex is used directly as an array index, so the stored theme must lie within
        // backgroundColors or construction throws. Night mode always takes the last entry.
        if (nightMode) {
            this.themeBackgroundColor = DrawMode.backgroundColors[DrawMode.backgroundColors.length - 1];
        } else {
            this.themeBackgroundColor = DrawMode.backgroundColors[themeIndex];
        }
    }

    // ============ 夜间模式 ============

    /** Night mode is the nightMode flag, as in isNightModeEnabled. */
    public void setNightMode(boolean nightMode) {
        // Delegates to setNightModeEnabled, so the flag is persisted too. themeBackgroundColor is
        // not recomputed and keeps the value chosen at construction.
        setNightModeEnabled(nightMode);
    }

    public boolean isNightMode() {
        return nightMode;
    }

    /** The one-time setting guide at the bottom of the menu. */
    public void setMenuBottomGuideFirstShow(boolean firstShow) {
        // The cached flag and the persisted flag are updated together, so the getter and the next
        // reload agree.
        menuBottomGuideFirstShow = firstShow;
        ReaderSettings.getInstance().setMenuBottomGuideFirstShow(firstShow);
    }

    public boolean isMenuBottomGuideFirstShow() {
        return menuBottomGuideFirstShow;
    }

    // ============ 音量键翻页 ============

    public void setVolumeKeyPage(boolean enabled) {
        volumeKeyPage = enabled;
        ReaderSettings.getInstance().setVolumeEnabled(enabled);
    }

    public boolean isVolumeKeyPage() {
        return volumeKeyPage;
    }

    private static int getDimenPixelSize(int resId) {
        // Static so the static final defaults can call it during class initialization, before any
        // instance exists.
        return AppManager.getContext().getResources().getDimensionPixelSize(resId);
    }

    // ============ 文本样式 ============

    public int getTitleTextSize() {
        // Returns the class-wide resource size, unaffected by setTextSize and by density changes.
        return defaultTitleTextSize;
    }

    /**
     * Night mode always uses nightTextColors[0]. A theme index past the end of titleTextColors falls
     * back to the persisted getCustomTextColor instead of throwing.
     */
    public int getTitleTextColor() {
        if (isNightModeEnabled()) {
            return DrawMode.nightTextColors[0];
        }
        if (getCurrentMode() < DrawMode.titleTextColors.length) {
            return DrawMode.titleTextColors[getCurrentMode()];
        }
        return getCustomTextColor();
    }

    public int getInfoTextColor() {
        // Same rule as the title colour, but from infoTextColors. Outside night mode
        // getCurrentMode equals themeIndex, so index 4 against a 4-entry table falls back to the
        // custom colour.
        if (isNightModeEnabled()) {
            return DrawMode.nightTextColors[0];
        }
        if (getCurrentMode() < DrawMode.infoTextColors.length) {
            return DrawMode.infoTextColors[getCurrentMode()];
        }
        return getCustomTextColor();
    }

    public int getBodyTextColor() {
        if (isNightModeEnabled()) {
            return DrawMode.nightTextColors[0];
        }
        if (getCurrentMode() < DrawMode.bodyTextColors.length) {
            // Body text colour, also returned through getContentTextColor. The fallback reads
            // ReaderSettings on each call, so a changed custom colour shows at once.
            return DrawMode.bodyTextColors[getCurrentMode()];
        }
        return getCustomTextColor();
    }

    // ============ 页面样式 ============

    public void setDensity(float value) {
        // Takes effect immediately in every *Px getter and in the tip and countdown sizes. It is
        // not persisted, so a new instance reads density from the display metrics again.
        this.density = value;
    }

    public int getScroll() {
        return scroll;
    }

    public int getScreenBrightness() {
        // Re-reads the persisted value and overwrites the cached field on every call. A value
        // written by setBrightness, which uses the same key, is therefore visible here too.
        return this.screenBrightness = ReaderSettings.getInstance().getScreenBrightness();
    }

    public void setScreenBrightness(int brightness) {
        this.screenBrightness = brightness;
        ReaderSettings.getInstance().setScreenBrightness(brightness);
    }

    // ============ 电池相关 ============

    public int getBatteryBorderHeight() {
        return batteryBorderHeight;
    }

    public void setBatteryBorderHeight(int value) {
        // Memory only; the next construction resets it to the page_battery_border_height
        // dimension.
        batteryBorderHeight = value;
    }

    // ============ 布局配置方法 ============

    public void setDisplayWidth(int value) {
        // Memory only; the next refreshPadding replaces whatever is set here.
        displayWidth = value;
    }

    public void setDisplayHeight(int value) {
        displayHeight = value;
    }

    @Override
    public int getDisplayWidth() {
        return displayWidth;
    }

    @Override
    public int getDisplayHeight() {
        return displayHeight;
    }

    /**
     * 刷新内容区尺寸、屏幕方向和导航栏偏移量。
     */
    public void refreshPadding() {
        // Portrait puts the shorter screen side in displayWidth and the longer in displayHeight;
        // landscape swaps them. For a 1080x2340 screen, portrait gives 1080/2340 and landscape
        // gives 2340/1080, whichever order getScreenSize reports. Both fields are reassigned on
        // every call, so the addition at the end never accumulates across repeated refreshes.
        int[] screenSize = DensityUtil.getScreenSize();
        // Orientation is re-read from the store rather than taken from the field. setPortrait,
        // which persists, must therefore run before this for a new orientation to apply.
        portrait = ReaderSettings.getInstance().isScreenOrientationPortrait();

        if (portrait) {
            // 竖屏
            if (screenSize[0] < screenSize[1]) {
                displayWidth = screenSize[0];
                displayHeight = screenSize[1];
            } else {
                displayWidth = screenSize[1];
                displayHeight = screenSize[0];
            }
        } else {
            // 横屏
            if (screenSize[0] < screenSize[1]) {
                displayWidth = screenSize[1];
                displayHeight = screenSize[0];
            } else {
                displayWidth = screenSize[0];
                displayHeight = screenSize[1];
            }
        }

        // Also re-read from the store, which keeps this in line with setFullScreen and with the
        // forced-off case in loadSettings.
        fullScreen = ReaderSettings.getInstance().isFullScreen();

        // With full screen on, the offset is 0; otherwise it is the navigation bar height.
        // setFullScreen applies the same rule, and getStatusBarHeight returns this offset.
        if (fullScreen) {
            navBarOffset = 0;
        } else {
            navBarOffset = DensityUtil.getNavigationBarHeight();
        }

        // getSpecialPaddingTop reads the portrait field set just above, so it adds height only in
        // portrait. For example, 2340 plus a reported special padding of 80 gives 2420, while
        // landscape adds nothing.
        displayHeight += getSpecialPaddingTop();
    }

    /**
     * 获取异形屏隐藏导航栏顶部距离
     */
    public int getSpecialPaddingTop() {
        // Portrait-only counterpart of getSpecialPaddingBottom, so for a given orientation at most
        // one of the two is non-zero. It logs a warning each time it returns a padding.
        if ((portrait) && (ImmersiveHelper.getInstance().isSpecialPadding())) {
            Log.w("ReadSettings",
                    "--------specialPadding-------->" + fullScreen + ", " + portrait
                            + ", " + ImmersiveHelper.getInstance().getSpecialPaddingHeight());
            return ImmersiveHelper.getInstance().getSpecialPaddingHeight();
        }
        return 0;
    }

    /**
     * 获取异形屏隐藏导航栏时 底部距离
     */
    public int getSpecialPaddingBottom() {
        // Landscape only. refreshPadding does not use it; only the top value changes
        // displayHeight.
        if ((!portrait) && (ImmersiveHelper.getInstance().isSpecialPadding())) {
            Log.w("ReadSettings",
                    "--------specialPadding-------->" + fullScreen + ", " + portrait
                            + ", " + ImmersiveHelper.getInstance().getSpecialPaddingHeight());
            return ImmersiveHelper.getInstance().getSpecialPaddingHeight();
        }
        return 0;
    }

    public int getTipTextSize() {
        // Truncates density times 16: at density 2.75 this gives 44, and getButtonTextSize returns
        // the same value.
        return (int) (density * 16.0f);
    }

    // ============ 页面尺寸方法 ============

    public int getPageTextSize() {
        return pageTextSize;
    }

    /**
     * Header height is pageTextSize plus paddingTopBottom, since getPagePaddingTopBottom returns
     * paddingTopBottom. For example, 30 + 16 = 46. A hidden header gives 0.
     */
    public int computeTextBlockHeight() {
        if (headerVisible) {
            return getPageTextSize() + getPagePaddingTopBottom();
        }
        return 0;
    }

    // ============ PageLayoutConfig 接口实现 ============

    @Override
    public float getInfoBandHeight() {
        // Widens the int header height to float; the result is 0 whenever the header is hidden.
        return computeTextBlockHeight();
    }

    // ============ 读写设置 ============

    public void setNavigationBarHeight(int height) {
        // Memory only, and each call also prints the value to standard output.
        navigationBarHeight = height;
        System.out.println("ReadSettings------------->setNavigationBarHeight------>mNavigationBarHeight: "
                + navigationBarHeight);
    }

    public int getNavigationBarHeight() {
        return navigationBarHeight;
    }

    public void setStatusBarHeight(int height) {
        // The value stored here is what getStatusBarHeight returns. It is replaced on the next
        // refreshPadding or setFullScreen.
        navBarOffset = height;
    }

    public int getStatusBarHeight() {
        return navBarOffset;
    }

    /** The user's background colour for the custom theme 11. */
    @Override
    public int getCustomPageBackgroundColor() {
        return getCustomBackground();
    }

    @Override
    public int getCountdownTextSize() {
        // Density times 12, truncated: density 2.75 gives 33.
        return (int) (density * 12.0f);
    }

    /** The user's background colour for the custom theme 11. */
    @Override
    public int getCustomBackgroundColor() {
        return getCustomBackground();
    }

    // ============ 自动亮度 ============

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        ReaderSettings.getInstance().setFullScreen(fullScreen);
        // The field is set before the offset is chosen. Full screen true gives offset 0, and false
        // gives DensityUtil's navigation bar height, matching refreshPadding.
        setStatusBarHeight(this.fullScreen ? 0 : DensityUtil.getNavigationBarHeight());
    }

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    // ============ 状态栏可见性 ============

    public void setStatusBarVisible(boolean visible) {
        // Loaded from the persisted navigation bar flag but changed here only in memory, so a new
        // instance reverts to the stored value.
        statusBarVisible = visible;
    }

    public boolean isStatusBarVisible() {
        return statusBarVisible;
    }

    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

    @Override
    public int getPagePaddingTopBottom() {
        return paddingTopBottom;
    }

    @Override
    public float getDensity() {
        return density;
    }

    @Override
    public int getDefaultPageTextSize() {
        return defaultPageTextSize;
    }

    public void setDefaultPageTextSize(int size) {
        // Changes only this field. pageTextSize, which the header height uses, keeps its value,
        // and the next construction restores the resource size.
        defaultPageTextSize = size;
    }

    @Override
    public int getCountdownTextColor() {
        // countdownTextColors is indexed without a bounds check, so the current mode must be in range.
        return DrawMode.countdownTextColors[getCurrentMode()];
    }

    @Override
    public int getTipTextColor() {
        if (isNightModeEnabled()) {
            return DrawMode.nightTextColors[0];
        }
        if (getCurrentMode() < DrawMode.tipTextColors.length) {
            // Tip colour, also used for the loading tip through getLoadingTipTextColor. It follows
            // the same night mode and fallback rules as the other text colours.
            return DrawMode.tipTextColors[getCurrentMode()];
        }
        return getCustomTextColor();
    }

    @Override
    public int getTimeXOffset() {
        return timeXOffset;
    }

    public void setTimeXOffset(int offset) {
        // Memory only; construction resets it to the time_x_offset dimension.
        timeXOffset = offset;
    }

    @Override
    public int getTimeYOffset() {
        return timeYOffset;
    }

    public void setTimeYOffset(int offset) {
        timeYOffset = offset;
    }

    @Override
    public int getPageMode() {
        return pageMode;
    }

    public void setPageMode(int mode) {
        // Stores and persists the mode exactly as given, without the 3 to 2 rewrite done at load.
        pageMode = mode;
        ReaderSettings.getInstance().setPageTurnMode(mode);
    }

    public void setBottomBorderHeight(int bottomBorderHeight) {
        // Memory only; construction resets it from page_bottom_border_height.
        this.bottomBorderHeight = bottomBorderHeight;
    }

    @Override
    public int getBottomBorderHeight() {
        return bottomBorderHeight;
    }

    @Override
    public int getCustomBackground() {
        // Read from ReaderSettings on every call rather than cached, unlike most values here.
        return ReaderSettings.getInstance().getBackgroundColor();
    }

    /** The user's text colour for the custom theme 11. */
    @Override
    public int getCustomTextColor() {
        return ReaderSettings.getInstance().getTypefaceColor();
    }

    @Override
    public int getLinkColor() {
        // linkColors is indexed without a bounds check, so the current mode must be in range.
        return DrawMode.linkColors[getCurrentMode()];
    }

    @Override
    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int size) {
        // Updates textSize, which getTextSize returns, and persists it; pageTextSize is left
        // unchanged.
        textSize = size;
        ReaderSettings.getInstance().setTextSize(size);
    }

    /** 夜间模式时使用第0套主题 */
    @Override
    public int getCurrentMode() {
        if (isNightModeEnabled()) {
            return 0;
        }
        return themeIndex;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public int getColorByIndex(int index) {
        // Indices 0 through length minus 1 return the table colour; -1, or any index at or past
        // the end, returns backgroundColor.
        if (index >= 0 && index < DrawMode.colorValues.length) {
            return DrawMode.colorValues[index];
        }
        return backgroundColor;
    }

    public void setThemeIndex(int index) {
        // Compares before overwriting: from index 2, setThemeIndex(5) sets themeChanged true, and
        // a second setThemeIndex(5) sets it false. themeBackgroundColor is left as computed at
        // construction.
        if (themeIndex != index) {
            themeChanged = true;
        } else {
            themeChanged = false;
        }
        themeIndex = index;
        ReaderSettings.getInstance().setTheme(index);
    }

    public boolean isThemeChanged() {
        return themeChanged;
    }

    public boolean isPortrait() {
        return portrait;
    }

    public void setPortrait(boolean portrait) {
        // Persists the orientation but leaves displayWidth and displayHeight untouched.
        // refreshPadding must run afterwards to swap them.
        this.portrait = portrait;
        ReaderSettings.getInstance().setScreenOrientationPortrait(portrait);
    }

    @Override
    public boolean isNightModeEnabled() {
        return nightMode;
    }

    @Override
    public float getLineSpacePx() {
        // Converts the stored spacing by density: lineSpace 8 at density 3 gives 24.0 px.
        // Paragraph and up-down spacing scale the same way.
        return lineSpace * density;
    }

    public int getLineSpace() {
        return lineSpace;
    }

    public void setLineSpace(int lineSpace) {
        this.lineSpace = lineSpace;
        ReaderSettings.getInstance().setLineSpace(lineSpace);
    }

    @Override
    public float getParagraphSpacePx() {
        return paragraphSpace * density;
    }

    public void setParagraphSpace(int paragraphSpace) {
        this.paragraphSpace = paragraphSpace;
        ReaderSettings.getInstance().setParagraphSpace(paragraphSpace);
    }

    public void setUpDownSpace(int upDownSpace) {
        this.upDownSpace = upDownSpace;
        ReaderSettings.getInstance().setUpDownSpace(upDownSpace);
    }

    public void setLeftRightSpace(int leftRightSpace) {
        this.leftRightSpace = leftRightSpace;
        ReaderSettings.getInstance().setLeftRightSpace(leftRightSpace);
    }

    @Override
    public float getUpDownSpacePx() {
        return upDownSpace * density;
    }

    /** 横屏异形屏时额外加上特殊边距 */
    @Override
    public float getLeftSpacePx() {
        // Starts from leftRightSpace times density and adds edgeWidth when the edge margin is on.
        // It then adds the special padding height only in landscape, when ImmersiveHelper reports
        // landscape special padding. With 15, density 2 and edgeWidth 10 this gives 40, or 120
        // with an 80 px padding.
        float space;
        if (isEdgeMarginEnabled()) {
            space = leftRightSpace * density + edgeWidth;
        } else {
            space = leftRightSpace * density;
        }
        return !portrait && ImmersiveHelper.getInstance().isLandscapeSpecialPadding()
                ? space + ImmersiveHelper.getInstance().getSpecialPaddingHeight() : space;
    }

    @Override
    public float getRightSpacePx() {
        // Same as the left side without the landscape special padding, so in that case the two
        // margins differ.
        if (isEdgeMarginEnabled()) {
            return leftRightSpace * density + edgeWidth;
        }
        return leftRightSpace * density;
    }

    public int getEdgeWidth() {
        return edgeWidth;
    }

    public int getParagraphSpace() {
        return paragraphSpace;
    }

    public int getUpDownSpace() {
        return upDownSpace;
    }

    public int getLeftRightSpace() {
        return leftRightSpace;
    }

    public int getBrightness() {
        return brightness;
    }

    public boolean isUseSystemLight() {
        return useSystemLight;
    }

    public boolean isForceHardwareLayer() {
        return forceHardwareLayer;
    }

    public void setUseSystemLight(boolean useSystemLight) {
        this.useSystemLight = useSystemLight;
        ReaderSettings.getInstance().setUseSystemLight(useSystemLight);
    }

    public void setBrightness(int brightness) {
        // Writes the same persisted key as setScreenBrightness but updates only brightness.
        // screenBrightness catches up on its next getScreenBrightness call.
        this.brightness = brightness;
        ReaderSettings.getInstance().setScreenBrightness(brightness);
    }

    public void setNightModeEnabled(boolean enabled) {
        // Persists the flag. The colour getters see it at once, but themeBackgroundColor stays as
        // chosen at construction.
        nightMode = enabled;
        ReaderSettings.getInstance().setNightMode(enabled);
    }

    // ============ 字体 ============

    public void setFontPath(String fontPath) {
        // A null or empty path resets to Typeface.DEFAULT without touching the stored path. Any
        // other value is persisted first, so the path is saved even if the file is missing or
        // fails to load.
        if (fontPath != null && fontPath.length() > 0) {
            ReaderSettings.getInstance().setFontPath(fontPath);
            typeface = Typeface.DEFAULT;
            if (!"system".equals(fontPath)) {
                try {
                    // A missing file leaves Typeface.DEFAULT without any message; only a load
                    // failure reaches the catch block.
                    if (FileUtils.fileExists(fontPath)) {
                        typeface = Typeface.createFromFile(fontPath);
                    }
                } catch (Throwable e) {
                    // On failure a toast is shown, the file is deleted and a download is started
                    // under the stored font name. The typeface stays DEFAULT.
                    e.printStackTrace();
                    ToastUtil.show("\u5b57\u4f53\u5df2\u635f\u574f\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d");
                    FileUtils.deleteFile(fontPath);
                    NetworkUtil.downloadFile(getFontName(), 0L);
                }
            }
        } else {
            typeface = Typeface.DEFAULT;
        }
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public String getFontName() {
        return ReaderSettings.getInstance().getFontName();
    }

    public void setFontName(String name) {
        // Null and empty names are ignored, leaving the stored name unchanged; setFontTag follows
        // the same rule.
        if (name != null && name.length() > 0) {
            ReaderSettings.getInstance().setFontName(name);
        }
    }

    public String getFontTag() {
        return ReaderSettings.getInstance().getFontShortName();
    }

    public void setFontTag(String tag) {
        if (tag != null && tag.length() > 0) {
            ReaderSettings.getInstance().setFontShortName(tag);
        }
    }

    // ============ 其他设置 ============

    public int getAutoTurnSpeed() {
        return autoTurnSpeed;
    }

    public void setAutoTurnSpeed(int autoTurnSpeed) {
        this.autoTurnSpeed = autoTurnSpeed;
        ReaderSettings.getInstance().setAutoTurnPageSpeed(autoTurnSpeed);
    }

    public int getAutoTurnMode() {
        return autoTurnMode;
    }

    public void setAutoTurnMode(int autoTurnMode) {
        this.autoTurnMode = autoTurnMode;
        ReaderSettings.getInstance().setAutoPageTurning(autoTurnMode);
    }

    public int getMinTextSize() {
        return minTextSize;
    }

    public int getMaxTextSize() {
        return maxTextSize;
    }

    public boolean isOptionEnabled() {
        return optionEnabled;
    }

    public void setOptionEnabled(boolean enabled) {
        optionEnabled = enabled;
        ReaderSettings.getInstance().setOptionEnabled(enabled);
    }

    public boolean isEffectEnabled() {
        return effectEnabled;
    }

    public void setEffectEnabled(boolean enabled) {
        effectEnabled = enabled;
        ReaderSettings.getInstance().setEffectEnabled(enabled);
    }

    public boolean isEdgeMarginEnabled() {
        return edgeMarginEnabled;
    }

    public void setEdgeMarginEnabled(boolean enabled) {
        edgeMarginEnabled = enabled;
        ReaderSettings.getInstance().setBookEdgeVisibility(enabled);
    }

    public boolean isDisplayEnabled() {
        return displayEnabled;
    }

    public void setDisplayEnabled(boolean enabled) {
        displayEnabled = enabled;
        ReaderSettings.getInstance().setDisplayEnabled(enabled);
    }

    @Override
    public boolean isHeaderVisible() {
        return headerVisible;
    }

    public void setHeaderVisible(boolean headerVisible) {
        this.headerVisible = headerVisible;
        // The store keeps the inverse flag, so passing true here persists hideInfo as false, and
        // loadSettings negates it back.
        ReaderSettings.getInstance().setHideInfo(!headerVisible);
    }

    public boolean isLayoutEnabled() {
        return layoutEnabled;
    }

    public void setLayoutEnabled(boolean layoutEnabled) {
        this.layoutEnabled = layoutEnabled;
        ReaderSettings.getInstance().setLayoutEnabled(layoutEnabled);
    }

    // ============ 息屏时间 ============

    /** -2 表示恢复进入阅读前保存的系统息屏时间 */
    public void setScreenOffTimeout(int timeout) {
        // Any value other than -2 is written directly to the system setting. If no snapshot was
        // taken, screenOffTimeout is still 0, so -2 writes 0.
        int value = timeout == -2 ? screenOffTimeout : timeout;
        DensityUtil.putSystemInt(AppManager.getContext()
                .getContentResolver(), "screen_off_timeout", value);
    }

    public void saveScreenOffTimeout() {
        // A failed read is printed and ignored, which leaves the previous snapshot in place; on a
        // fresh instance that is 0.
        try {
            screenOffTimeout = DensityUtil.getSystemInt(AppManager.getContext()
                    .getContentResolver(), "screen_off_timeout");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restoreScreenOffTimeout() {
        // A value of 0 is taken to mean no snapshot, so nothing is written in that case.
        if (screenOffTimeout != 0) {
            DensityUtil.putSystemInt(AppManager.getContext()
                    .getContentResolver(), "screen_off_timeout", screenOffTimeout);
        }
    }

    public void setColorSetting(int colorSetting) {
        this.colorSetting = colorSetting;
        ReaderSettings.getInstance().setColorSetting(this.colorSetting);
    }

    public int getColorSetting() {
        return colorSetting;
    }

    public int getBackgroundSetting() {
        return backgroundSetting;
    }

    public void setBackgroundSetting(int backgroundSetting) {
        this.backgroundSetting = backgroundSetting;
        ReaderSettings.getInstance().setBackgroundSetting(backgroundSetting);
    }

    public int getVoiceSpeed() {
        return voiceSpeed;
    }

    public void setVoiceSpeed(int voiceSpeed) {
        this.voiceSpeed = voiceSpeed;
        ReaderSettings.getInstance().setVoiceSpeed(voiceSpeed);
    }

    public int getSavedPageTurnMode() {
        return savedPageTurnMode;
    }

    public void setSavedPageTurnMode(int savedPageTurnMode) {
        this.savedPageTurnMode = savedPageTurnMode;
        ReaderSettings.getInstance().setSavedPageTurnMode(savedPageTurnMode);
    }

    /** Colour of the tip line on the loading page. */
    @Override
    public int getLoadingTipTextColor() {
        return getTipTextColor();
    }

    /** Text size of page buttons and of the loading tip. */
    @Override
    public int getButtonTextSize() {
        return getTipTextSize();
    }

    /** Colour of the top line on the loading page. */
    @Override
    public int getLoadingTopTextColor() {
        return getInfoTextColor();
    }

    @Override
    public int getExtraPaddingBottom() {
        // Always 0, so this config never asks the layout for extra bottom padding.
        return 0;
    }

    @Override
    public int getCommentIconRes() {
        return R.drawable.btn_comment_d;
    }

    // ============ 其他模块使用的名称 ============

    public static void release() {
        // Same as resetInstance: drops the shared object so the next getInstance reloads
        // everything.
        resetInstance();
    }

    /** 竖屏 */
    public boolean isScreenOrientationPortrait() {
        // Methods from here on are alternate names that delegate to the main accessors, so they
        // share the same persistence and caching behaviour.
        return isPortrait();
    }

    public void setScreenOrientationPortrait(boolean portrait) {
        setPortrait(portrait);
    }

    /** 阅读界面的信息（章节名、时间、电量、进度） */
    public boolean isShowInfo() {
        return isHeaderVisible();
    }

    public void setShowInfo(boolean show) {
        setHeaderVisible(show);
    }

    /**
     * Inverse of isHeaderVisible, matching the hideInfo flag kept in the store.
     */
    public boolean isHideInfo() {
        return !isHeaderVisible();
    }

    /** 书页边界 */
    public boolean isShowBookEdge() {
        return isEdgeMarginEnabled();
    }

    public void setShowBookEdge(boolean show) {
        setEdgeMarginEnabled(show);
    }

    /** 背光常亮 */
    public boolean isScreenOn() {
        // Read and written straight through ReaderSettings with no cached field, as are left-hand
        // mode and the day and night brightness below.
        return ReaderSettings.getInstance().isScreenOn();
    }

    public void setScreenOn(boolean on) {
        ReaderSettings.getInstance().setScreenOn(on);
    }

    /** 左手模式 */
    public boolean isLeftHandMode() {
        return ReaderSettings.getInstance().isLeftHandMode();
    }

    public boolean isLeftHanded() {
        return isLeftHandMode();
    }

    /** 音量键翻页 */
    public boolean isVolumeKeyPaging() {
        return isVolumeKeyPage();
    }

    /** 使用系统亮度 */
    public boolean isUseSystemBrightness() {
        return isUseSystemLight();
    }

    public void setUseSystemBrightness(boolean useSystemLight) {
        setUseSystemLight(useSystemLight);
    }

    /** 白天、夜间模式下的亮度 */
    public int getDayBrightness() {
        // Day and night brightness use their own stored keys, separate from the key that
        // setBrightness and setScreenBrightness write.
        return ReaderSettings.getInstance().getSettingLight();
    }

    public void setDayBrightness(int brightness) {
        ReaderSettings.getInstance().setSettingLight(brightness);
    }

    public int getNightBrightness() {
        return ReaderSettings.getInstance().getSettingNightLight();
    }

    public void setNightBrightness(int brightness) {
        ReaderSettings.getInstance().setSettingNightLight(brightness);
    }

    /** 正文字号及其上下限 */
    public int getFontSize() {
        return getTextSize();
    }

    public void setFontSize(int size) {
        setTextSize(size);
    }

    public int getMinFontSize() {
        return getMinTextSize();
    }

    public int getMaxFontSize() {
        return getMaxTextSize();
    }

    /** 正文颜色 */
    public int getContentTextColor() {
        return getBodyTextColor();
    }

    /** 自定义主题的正文颜色 */
    public int getCustomBodyTextColor() {
        return getCustomTextColor();
    }

    /** 行距、段距、上下间距、左右间距 */
    public int getLineSpacing() {
        return getLineSpace();
    }

    public void setLineSpacing(int value) {
        setLineSpace(value);
    }

    public int getParagraphSpacing() {
        return getParagraphSpace();
    }

    public void setParagraphSpacing(int value) {
        setParagraphSpace(value);
    }

    public int getUpDownSpacing() {
        return getUpDownSpace();
    }

    public void setUpDownSpacing(int value) {
        setUpDownSpace(value);
    }

    public int getLeftRightSpacing() {
        return getLeftRightSpace();
    }

    public void setLeftRightSpacing(int value) {
        setLeftRightSpace(value);
    }

    public void setPresetLeftRightSpace(int value) {
        // The preset setters write the same fields and keys as the plain spacing setters.
        setLeftRightSpace(value);
    }

    public void setPresetUpDownSpace(int value) {
        setUpDownSpace(value);
    }

    public void setPresetParagraphSpace(int value) {
        setParagraphSpace(value);
    }

    public void setPresetLineSpace(int value) {
        setLineSpace(value);
    }

    public int getUpDownSpacingPx() {
        // Truncates the float result: upDownSpace 16 at density 2.75 gives 44.0, returned as 44.
        // getLeftSpacingPx truncates the same way, while the right, line and paragraph variants
        // keep the float.
        return (int) getUpDownSpacePx();
    }

    public int getLeftSpacingPx() {
        return (int) getLeftSpacePx();
    }

    public float getRightSpacingPx() {
        return getRightSpacePx();
    }

    public float getLineSpacingPx() {
        return getLineSpacePx();
    }

    public float getParagraphSpacingPx() {
        return getParagraphSpacePx();
    }

    /** 页面（屏幕）宽高 */
    public int getViewWidth() {
        // Returns the size computed by refreshPadding, so in portrait getScreenHeight also
        // includes the special padding.
        return getDisplayWidth();
    }

    public int getViewHeight() {
        return getDisplayHeight();
    }

    public int getScreenHeight() {
        return getDisplayHeight();
    }

    public int getThemeIndex() {
        // Returns the current mode, so in night mode this is 0 rather than the stored themeIndex.
        return getCurrentMode();
    }

    /** 翻页模式，以及自动翻页、听书前保存的翻页模式 */
    public int getPageTurningMode() {
        return getPageMode();
    }

    public void setPageTurningMode(int mode) {
        setPageMode(mode);
    }

    public int getSavedPageTurningMode() {
        return getSavedPageTurnMode();
    }

    public void setSavedPageTurningMode(int mode) {
        setSavedPageTurnMode(mode);
    }

    /** 自动翻页速度（1～10）与模式 */
    public int getAutoSpeed() {
        return getAutoTurnSpeed();
    }

    public int getAutoTurnPageSpeed() {
        return getAutoTurnSpeed();
    }

    public void setAutoTurnPageSpeed(int speed) {
        setAutoTurnSpeed(speed);
    }

    public int getAutoPageTurningMode() {
        return getAutoTurnMode();
    }

    public void setAutoPageTurningMode(int mode) {
        setAutoTurnMode(mode);
    }

    /** 听书语速 */
    public void setSpeechSpeed(int speed) {
        setVoiceSpeed(speed);
    }

    public int getScreenOffTimeout() {
        return screenOffTimeout;
    }

    public void onAutoTurnStopped() {
        // Puts back the system screen-off timeout captured at construction, if one was captured.
        restoreScreenOffTimeout();
    }

    /** 字体：getFontShortName 为字体代号，getFontFileName 为字体名（即字体文件名） */
    public String getFontShortName() {
        return getFontTag();
    }

    public String getFontFileName() {
        return getFontName();
    }

    public void setFontFileName(String name) {
        setFontName(name);
    }

    public void setFontShortName(String tag) {
        setFontTag(tag);
    }
}
