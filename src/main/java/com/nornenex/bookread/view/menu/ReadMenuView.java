/*
 * Draws the reading-screen menu as an overlay with a top bar, a bottom bar of action buttons, a
 * day/night toggle and a progress seek bar, and forwards each click to the ReaderMenuController
 * given to setMenuListener. Showing and hiding go through setMenuVisibility, which loads the
 * animations when first needed and posts delayed messages to the app-wide handler from AppManager.
 * handleMessage reacts to the same codes: 0 hides the view, 3 syncs the seek bar to the stored
 * read progress, and 4 asks the controller to show bookmarks. The seek bar, its percent tip and
 * the back button share isProgrammaticSeek and targetProgress, so the position captured when the
 * menu opens is the one the back button restores.
 */
package com.nornenex.bookread.view.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.ActivityTransition;
import com.nornenex.app.AppManager;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.account.ImmersiveHelper;
import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;

import java.text.DecimalFormat;

/**
 * 阅读页菜单的view
 */
public class ReadMenuView extends FrameLayout implements View.OnClickListener {

    /**
     * Gives every Logger call in this class the class's simple name as its tag.
     */
    private static final LogConfig logConfig = new LogConfig() {
        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return ReadMenuView.class.getSimpleName();
        }
    };

    private SeekBar chapterSeekBar;
    private TextView chapterNameText;
    private TextView progressPercentText;
    private LinearLayout progressTipLayout;
    private LayoutInflater inflater;
    private LinearLayout bottomLayout;
    private LinearLayout topLayout;
    /**
     * The context is also started from and cast to Activity when the detail button is clicked, so
     * it must be an Activity.
     */
    private Context menuContext;
    private ReaderMenuController menuListener;
    /**
     * Set to true by the day button and false by the night button, and read again each time the
     * menu is shown to choose which button appears.
     */
    private Boolean isDayMode = true;
    private final int defaultMode = 0;
    /**
     * Message codes for the shared app handler; code 0 is the delayed hide, which
     * setMenuVisibility cancels.
     */
    private final int msgInitJumpChapter = 3;
    private final int msgRefreshPage = 4;

    private ImageView dayButton;
    private ImageView nightButton;

    private TextView settingGuideText;

    private Animation menuPushDownIn;
    private Animation menuPushDownOut;
    private Animation optionsPanelEnter;
    private Animation optionsPanelExit;
    private Animation pushDownInPlus;
    private Animation pushDownOutPlus;
    private Animation readMenuFadeIn;
    private Animation readMenuFadeOut;
    private Animation dayNightIn;
    private Animation dayNightRotate;

    /**
     * Delay before both posted messages: the seek bar sync after showing and the bookmark refresh
     * after the setting click.
     */
    private final long menuDelayMillis = 200;

    /**
     * Time of the last accepted setting click; rejected clicks leave it unchanged.
     */
    private long lastClickTime = 0;

    /**
     * 格式化百分比
     */
    final DecimalFormat percentFormat = new DecimalFormat("#0.##");

    /**
     * 是否程序中改变的进度条
     */
    private boolean isProgrammaticSeek = false;

    /**
     * Position the back button restores; it is recorded from the read progress shortly after the
     * menu opens and set to 0 on a chapter turn.
     */
    private int targetProgress = 0;

    public ReadMenuView(Context context) {
        this(context, null);
    }

    public ReadMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReadMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        menuContext = context;
        // Views are inflated and wired here, so every findViewById below depends on this having
        // run.
        initView();
    }

    /**
     * Inflates the menu layout, adds it as the only child, and registers this view as the click
     * listener for the top and bottom buttons before wiring the progress controls.
     */
    private void initView() {
        inflater = LayoutInflater.from(menuContext);
        try {
            View menuRoot = inflater.inflate(R.layout.read_menu_view, null);
            // Returning true consumes every touch that reaches the menu root, so taps on empty
            // menu area are not handed on to views behind it.
            menuRoot.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            addView(menuRoot);

            findViewById(R.id.read_menu_top_back_img).setOnClickListener(this);
            findViewById(R.id.read_menu_top_bookmark_img).setOnClickListener(this);
            findViewById(R.id.reader_menu_middle).setOnClickListener(this);
            findViewById(R.id.read_menu_bottom_directory).setOnClickListener(this);
            findViewById(R.id.read_menu_bottom_download).setOnClickListener(this);
            findViewById(R.id.read_menu_bottom_detail).setOnClickListener(this);
            findViewById(R.id.read_menu_bottom_setting).setOnClickListener(this);
            findViewById(R.id.read_menu_bottom_voice).setOnClickListener(this);
            dayButton = (ImageView) findViewById(R.id.read_menu_bottom_day);
            dayButton.setOnClickListener(this);
            nightButton = (ImageView) findViewById(R.id.read_menu_bottom_night);
            nightButton.setOnClickListener(this);

            settingGuideText = (TextView) findViewById(R.id.readmenu_bottom_setting_guide);
            initProgressViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the codes this view posts: 0 hides the menu at once, 3 moves the seek bar to the
     * saved percent, and 4 shows bookmarks.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Hides the whole view without animation and drops the progress tip, clearing the flag
            // so the next user move shows the tip again.
            case 0: {// menuHiddenDelay

                setVisibility(View.GONE);

                if (progressTipLayout.getVisibility() == View.VISIBLE) {
                    progressTipLayout.setVisibility(View.GONE);
                    isProgrammaticSeek = false;
                }
            }

            break;
            case msgInitJumpChapter:
                ReaderMenuController menuListener1 = menuListener;
                if (menuListener1 != null) {
                    // The read progress is a percent (0..100), the bar's range. For example,
                    // 45.67 becomes 45, and a value above the max is clamped to the max.
                    int progress = (int) menuListener1.getSettings().getReadProgress();

                    if (progress > chapterSeekBar.getMax())
                        progress = chapterSeekBar.getMax();

                    Logger.debug(logConfig, "handler--->initJumpChapter---init seekbar progress: " + progress);

                    // A negative stored progress leaves the bar and targetProgress as they were.
                    if (progress >= 0) {
                        // Marks the coming progress change as made by code, so onProgressChanged
                        // does not pop up the tip for it.
                        isProgrammaticSeek = true;
                        chapterSeekBar.setProgress(progress);
                        // Remembered so the back button can return here after a chapter jump; for
                        // example, a saved 45.67 stores 45.
                        targetProgress = progress;
                    }
                }
                break;

            case msgRefreshPage:
                // Reached 200 ms after an accepted setting click.
                menuListener.showBookmarks();
                break;

            default:
                break;
        }
    }

    /**
     * 发消息刷新
     */
    private void sendDelayedMessage(int ID, long delayMillis) {
        // Does nothing when the app has no handler, so the delayed hide, sync or refresh is then
        // skipped.
        if (AppManager.getHandler() != null) {
            Message msg = AppManager.getHandler().obtainMessage();
            msg.what = ID;
            msg.arg2 = 66;
            AppManager.getHandler().sendMessageDelayed(msg, delayMillis);
        }
    }

    /**
     * 没有延迟的刷新
     */
    private void sendMessage2(int ID, Object obj) {
        // Posts immediately with obj attached; like the delayed variant, it silently does nothing
        // without a handler.
        if (AppManager.getHandler() != null) {
            Message msg = AppManager.getHandler().obtainMessage();
            msg.what = ID;
            msg.obj = obj;
            msg.arg2 = 66;
            AppManager.getHandler().sendMessage(msg);
        }
    }

    /**
     * 设置监听器
     */
    public void setMenuListener(ReaderMenuController listener, String bookId) {
        // Until a controller is set, onClick returns early, so every button is inert.
        menuListener = listener;
        if (menuListener != null) {
            // The setting guide label is shown only while the stored first-show flag is true; the
            // setting click clears it.
            if (ReadSettings.getInstance().isMenuBottomGuideFirstShow()) {
                settingGuideText.setVisibility(View.VISIBLE);
            } else {
                settingGuideText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Every branch delegates to menuListener, so clicks before setMenuListener are ignored.
     */
    public void onClick(View v) {
        if (menuListener == null)
            return;

        switch (v.getId()) {
            case R.id.read_menu_top_back_img: {
                menuListener.showLoading();

            }
            break;

            case R.id.read_menu_top_bookmark_img: {
                menuListener.showSettings();
                UmengAnalytics.onEvent(menuContext, "read_bookmark");
            }
            break;
            //中间区域，关闭菜单
            case R.id.reader_menu_middle: {
                menuListener.onBackPressed();
            }
            break;
            case R.id.read_menu_bottom_directory: {
                menuListener.hideMenu();
                UmengAnalytics.onEvent(menuContext, "read_directory");
            }
            break;
            case R.id.read_menu_bottom_day: {
                // The pressed button swaps out for the other one, each with its own animation,
                // before the controller is told to switch mode.
                isDayMode = true;
                dayButton.setVisibility(GONE);
                nightButton.setVisibility(VISIBLE);
                dayButton.startAnimation(dayNightRotate);
                nightButton.startAnimation(dayNightIn);

                menuListener.setOptions(false, true);
            }
            break;
            case R.id.read_menu_bottom_night: {
                isDayMode = false;
                nightButton.setVisibility(GONE);
                dayButton.setVisibility(VISIBLE);
                nightButton.startAnimation(dayNightRotate);
                dayButton.startAnimation(dayNightIn);

                // The night path passes true where the day path passes false; both pass true as
                // the second argument.
                menuListener.setOptions(true, true);
                final ReaderSettings settings = ReaderSettings.getInstance();
                // The flag is cleared before the toast, so the hint appears only on the first
                // switch to night mode.
                if (settings.isFirstUseNightMode()) {
                    settings.setFirstUseNightMode(false);
                    ToastUtil.show("小提示：个人中心也有夜间模式开关哟", Gravity.CENTER);
                }
            }
            break;
            case R.id.read_menu_bottom_detail: {
                // The detail URL is the base address followed by the current book id and a fixed
                // stat_page suffix.
                Intent intent = new Intent(menuContext, XXSYBookDetailActivity.class);
                intent.putExtra("web_activity_url", UrlConstants.bookDetailUrl
                        + menuListener.getSettings().getBookInfo().getBookId() + "&stat_page=6_detail_p503");
                intent.putExtra("use_txt_close", true);
                menuContext.startActivity(intent);
                // Casting requires menuContext to be an Activity; any other context throws here
                // after the activity was already started.
                ActivityTransition.applyTransition((Activity) menuContext);
                UmengAnalytics.onEvent(menuContext, "read_detail");
            }
            break;

            case R.id.read_menu_bottom_setting: {
                long currentTime = System.currentTimeMillis();
                // Debounce: with clicks at 1000 ms and 1400 ms the gap of 400 is not over 600, so
                // the second is ignored; a third at 1700 is accepted because it is measured from
                // 1000.
                if (currentTime - lastClickTime > 600) {
                    lastClickTime = currentTime;
                    menuListener.onBackPressed();
                    // Bookmarks are shown 200 ms later through msgRefreshPage, after onBackPressed
                    // has had its turn.
                    sendDelayedMessage(msgRefreshPage, menuDelayMillis);
                }

                // Runs even for debounced clicks, so the guide disappears and its flag is saved on
                // the first tap.
                if (settingGuideText.getVisibility() == View.VISIBLE) {
                    settingGuideText.setVisibility(View.GONE);
                    ReadSettings.getInstance().setMenuBottomGuideFirstShow(false);
                }

            }
            break;

            case R.id.read_menu_bottom_voice: {
                // The menu is closed first, then the voice service is opened.
                menuListener.onBackPressed();
                menuListener.openVoiceService();
            }
            break;

            case R.id.read_menu_bottom_download: {
                // Local books get only a toast; the log line and analytics event below fire in
                // both cases.
                if (!menuListener.getSettings().isLocalBook()) {
                    menuListener.openBook();
                } else {
                    ToastUtil.show("本地书籍不支持此功能", Gravity.CENTER);
                }
                Logger.info(logConfig, "-----------download-------------------------");
                UmengAnalytics.onEvent(menuContext, "read_download");
            }
            break;

            default:
                break;
        }
    }

    /**
     * Wires the seek bar, the percent and chapter tip, the previous/next chapter buttons and the
     * back button that restores targetProgress.
     */
    private void initProgressViews() {
        progressPercentText = (TextView) findViewById(R.id.read_menu_bottom_progress_tip_percent);
        chapterNameText = (TextView) findViewById(R.id.read_menu_bottom_progress_tip_chaptername);
        chapterSeekBar = (SeekBar) findViewById(R.id.read_menu_bottom_adjust_chapter_seekbar);
        progressTipLayout = (LinearLayout) findViewById(R.id.read_menu_bottom_progress_tip_layout);
        final View backImg = findViewById(R.id.read_menu_bottom_progress_back_img);

        chapterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (menuListener == null)
                    return;

                // The released position is scaled to 0..1, e.g. 45 becomes 0.45, and the bar is
                // then set to the controller's returned value times 100, so 0.45 shows 45 again.
                int value = (int) (menuListener.adjustBrightness(seekBar.getProgress() * 0.01F) * 100);
                chapterSeekBar.setProgress(value);
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // A user move with the tip hidden fades the tip in and fills the chapter name;
                // otherwise the one-shot programmatic flag is consumed and cleared here.
                if (!isProgrammaticSeek && progressTipLayout.getVisibility() != View.VISIBLE) {
                    if (readMenuFadeIn == null) {
                        readMenuFadeIn = AnimationUtils.loadAnimation(menuContext, R.anim.read_menu_fade_in);
                    }
                    progressTipLayout.setVisibility(View.VISIBLE);
                    progressTipLayout.startAnimation(readMenuFadeIn);
                    chapterNameText.setText(menuListener.getSettings().getCurrentChapter().getName());
                } else
                    isProgrammaticSeek = false;

                // The bar runs 0..100, so its value is the percent: 45 is shown as "45%".
                progressPercentText.setText(percentFormat.format(progress) + "%");

                // Only user moves enable the back button; chapter turns disable it again.
                if (fromUser) {
                    backImg.setEnabled(true);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });

        findViewById(R.id.read_menu_bottom_pre_chap).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // When the chapter can turn, the bar and targetProgress go to 0, the tip is forced
                // visible, and the back button is disabled because there is no earlier position to
                // return to.
                if (menuListener.getSettings().canTurnChapter()) {
                    targetProgress = 0;
                    menuListener.showFontSettings();
                    backImg.setEnabled(false);
                    if (progressTipLayout != null && progressTipLayout.getVisibility() == View.GONE)
                        progressTipLayout.setVisibility(View.VISIBLE);

                    chapterSeekBar.setProgress(targetProgress);
                    chapterNameText.setText(menuListener.getSettings().getCurrentChapter().getName());
                }
            }
        });

        findViewById(R.id.read_menu_bottom_next_chap).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Mirrors the previous-chapter handler except for the controller call it makes.
                if (menuListener.getSettings().canTurnChapter()) {
                    targetProgress = 0;
                    menuListener.showBrightness();

                    backImg.setEnabled(false);
                    if (progressTipLayout != null && progressTipLayout.getVisibility() == View.GONE)
                        progressTipLayout.setVisibility(View.VISIBLE);
                    chapterSeekBar.setProgress(targetProgress);
                    chapterNameText.setText(menuListener.getSettings().getCurrentChapter().getName());
                }
            }
        });

        // Sends the remembered position to the controller scaled to 0..1 and resets the percent
        // text and the bar to it; e.g. 30 is sent as 0.3 and shown as "30%".
        backImg.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (targetProgress >= 0) {
                    menuListener.adjustBrightness(targetProgress * 0.01F);
                    progressPercentText.setText(percentFormat.format(targetProgress) + "%");
                    chapterSeekBar.setProgress(targetProgress);
                }
            }
        });
    }

    /**
     * 设置阅读进度
     */
    public void setChapterProgress(int progress) {
        // Safe to call before the progress views are found; the call is then dropped.
        if (chapterSeekBar != null)
            chapterSeekBar.setProgress(progress);
    }

    /**
     * 设置章节名
     */
    public void setChapterName(String name) {
        // Null or empty names leave the current chapter label unchanged.
        if (TextUtils.isEmpty(name)) {
            return;
        }

        if (chapterNameText != null)
            chapterNameText.setText(name);
    }

    /**
     * 设置菜单显示、隐藏
     */
    public void setMenuVisibility(int visibility) {
        // Cancels any pending delayed hide, loads missing animations, pads the top bar for the
        // status bar, then animates the menu in or out.
        if (AppManager.getHandler() != null) {
            //只要显示的菜单由别的地方在稍后关闭，都需要在显示前将延时关闭的任务取消掉
            AppManager.getHandler().removeMessages(0);
        }

        if (menuPushDownIn == null)
            menuPushDownIn = AnimationUtils.loadAnimation(menuContext, R.anim.menu_push_down_in);
        if (menuPushDownOut == null)
            menuPushDownOut = AnimationUtils.loadAnimation(menuContext, R.anim.menu_push_down_out);
        if (optionsPanelEnter == null)
            optionsPanelEnter = AnimationUtils.loadAnimation(menuContext, R.anim.options_panel_enter);
        // The exit listener is attached once, when the exit animation is first loaded, so a hide
        // animation ends with the view set to GONE.
        if (optionsPanelExit == null) {
            optionsPanelExit = AnimationUtils.loadAnimation(menuContext, R.anim.options_panel_exit);
            optionsPanelExit.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.GONE);
                    if (progressTipLayout.getVisibility() == View.VISIBLE) {
                        progressTipLayout.setVisibility(View.GONE);
                        isProgrammaticSeek = false;
                    }
                    // In full-screen mode, finishing the hide also stops speech through the
                    // controller.
                    if(ReadSettings.getInstance().isFullScreen()){
                        menuListener.stopTts();
                    }
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
        }

        if (pushDownInPlus == null)
            pushDownInPlus = AnimationUtils.loadAnimation(menuContext, R.anim.menu_push_down_in_plus);
        if (pushDownOutPlus == null)
            pushDownOutPlus = AnimationUtils.loadAnimation(menuContext, R.anim.menu_push_down_out_plus);
        if (readMenuFadeIn == null)
            readMenuFadeIn = AnimationUtils.loadAnimation(menuContext, R.anim.read_menu_fade_in);
        if (readMenuFadeOut == null)
            readMenuFadeOut = AnimationUtils.loadAnimation(menuContext, R.anim.read_menu_fade_out);
        // An overshoot tension of 2.0 makes the incoming day/night button spring past its end
        // position before settling.
        if (dayNightIn == null) {
            dayNightIn = AnimationUtils.loadAnimation(menuContext, R.anim.read_menu_day_night_anim_in);
            dayNightIn.setInterpolator(new AnticipateOvershootInterpolator(2.0f));
        }
        if (dayNightRotate == null)
            dayNightRotate = AnimationUtils.loadAnimation(menuContext, R.anim.read_menu_day_night_anim_rotate);

        isDayMode = ReadSettings.getInstance().isNightModeEnabled();

        if (topLayout == null)
            topLayout = (LinearLayout) findViewById(R.id.read_menu_top_layout);

        if (bottomLayout == null)
            bottomLayout = (LinearLayout) findViewById(R.id.bookcontent_layout_menu_bottom);

        // Under an immersive or full-screen layout the top bar is pushed down by the status bar
        // height so its buttons stay below the bar.
        if (ImmersiveHelper.getInstance().isImmersive() || ReadSettings.getInstance().isFullScreen()) {
            topLayout.setPadding(0, DensityUtil.getStatusBarHeight(), 0, 0);
        } else {
            topLayout.setPadding(0, 0, 0, 0);
        }

        switch (visibility) {
            case View.VISIBLE: {
                // Only one of the two mode buttons is visible afterwards, and it is animated in
                // with the panels.
                setVisibility(View.VISIBLE);
                bottomLayout.startAnimation(optionsPanelEnter);

                topLayout.startAnimation(menuPushDownIn);

                if (isDayMode) {
                    dayButton.setVisibility(View.VISIBLE);
                    nightButton.setVisibility(GONE);
                    dayButton.startAnimation(dayNightIn);
                } else {
                    dayButton.setVisibility(GONE);
                    nightButton.setVisibility(View.VISIBLE);
                    nightButton.startAnimation(dayNightIn);
                }
                // The seek bar is synced 200 ms after showing, through msgInitJumpChapter in
                // handleMessage.
                sendDelayedMessage(msgInitJumpChapter, menuDelayMillis);
            }

            break;

            case View.GONE: {
                Logger.debug(logConfig, "setMenuVisibility-----GONE--animate");
                // The view stays visible here; it becomes GONE only when the exit animation ends
                // in the listener attached above.
                bottomLayout.startAnimation(optionsPanelExit);
                topLayout.startAnimation(menuPushDownOut);

                // The tip is hidden at once and a fade-out is started on it only if it was on
                // screen.
                if (progressTipLayout.isShown()) {
                    progressTipLayout.setVisibility(View.GONE);
                    progressTipLayout.startAnimation(readMenuFadeOut);
                }

                // Rotates out whichever mode button setMenuVisibility chose to show, by the same
                // isDayMode test.
                if (isDayMode)
                    dayButton.startAnimation(dayNightRotate);
                else
                    nightButton.startAnimation(dayNightRotate);
            }

            break;

            default:
                break;
        }
    }

    public void setMenuTopStatusBarContainerVisibility(int visibility) {
    }

    public enum TopBarItem {
        TOP_SOURCE_URL, TOP_TITLE;
    }

}
