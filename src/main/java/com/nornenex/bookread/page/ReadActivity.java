/*
 * Runs the book reader screen. It rebuilds the reading parameters from saved state or from the
 * launching intent, and the stored page mode decides whether a paged model and ReadView or a
 * ReadPresenter and UpDownView are built and wired to the menu and event controllers. Local-format
 * books are parsed on a single-thread executor, while other books are handed straight to the page
 * controller. The WeakHandler switch and the event-bus subscriber bring loading, menu and
 * text-to-speech events back to the UI thread, and the bound voice service is fed page text over
 * IPC. Reading time is collected in segments, turned into dated records, and uploaded or stored
 * when the screen is destroyed.
 */
package com.nornenex.bookread.page;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.iflytek.cloud.SpeechUtility;
import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.WeakHandler;
import com.nornenex.app.ui.AbsWindow;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookread.page.BookReadModel;
import com.nornenex.bookread.page.PageController;
import com.nornenex.bookread.page.BookInfo;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookread.page.DateUtil;
import com.nornenex.bookread.view.ReadHelpView;
import com.nornenex.bookread.view.ReadSwither;
import com.nornenex.bookread.view.ReadView;
import com.nornenex.bookread.view.ReadViewActions;
import com.nornenex.bookread.view.AutoMode;
import com.nornenex.bookread.view.PageTurnMode;
import com.nornenex.bookread.view.menu.ReadMenuView2;
import com.nornenex.bookread.view.menu.ReadMenuView;
import com.nornenex.bookread.view.menu.ReaderMenuPresenter;
import com.nornenex.bookread.view.menu.WindowProgress;
import com.nornenex.bookread.view.menu.WindowVoiceReadMenu;
import com.nornenex.bookread.view.updown.ProgressView;
import com.nornenex.bookread.view.updown.TimeBatteryView;
import com.nornenex.bookread.view.updown.ReadChapterController;
import com.nornenex.bookread.view.updown.ReadPresenter;
import com.nornenex.bookread.view.updown.UpDownView;
import com.nornenex.bookread.voice.VoiceService;
import com.nornenex.bookread.voice.IVoiceListener;
import com.nornenex.bookread.voice.bean.VoiceNotificationBean;
import com.nornenex.bookread.voice.bean.VoiceParamsBean;
import com.nornenex.download.xx.download.DownloadCallback;
import com.nornenex.download.xx.download.DownloadManager;
import com.nornenex.thirdplatform.share.Analytics;
import com.nornenex.thirdplatform.share.ShareDialog;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.ImmersiveHelper;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.BaseEvent;
import org.greenrobot.eventbus.EventBusWrapper;
import org.greenrobot.eventbus.FinishEvent;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.VoiceEvent;

/**
 * The handler and controller fields used throughout are not declared here, so they come from
 * ActivityBase. controller keeps a stack of windows keyed by id, and 900000001 is the only id this
 * class uses with it.
 */
public class ReadActivity extends ActivityBase implements WeakHandler.MessageListener, ReadMenuView2, UpDownView.PageChangeListener
{
    /**
     * When a message's arg2 equals this value, onMessage hands it to readMenuView before looking
     * at what, so menu messages may reuse what codes that this class also uses.
     */
    public static final int ARG2_MENU = 66;

    /**
     * With a String in obj this shows that text in the progress window; with a null obj it shows
     * the loading-chapter resource. LocalBookLoader sends it with a text.
     */
    public static final int MSG_SHOW_LOADING = 3;

    /**
     * Posted by LocalBookLoader after a reload when voiceResumePending is set, so voice reading
     * opens on the freshly built paged view.
     */
    public static final int MSG_VOICE_RESUME = 6;

    /**
     * When a message's arg2 equals this value, onMessage forwards it to pageController.onMessage
     * without checking what.
     */
    public static final int ARG2_VOICE = 88;

    public static final int MSG_HIDE_PROGRESS = 4;

    /**
     * onMessage handles this by making the menu visible and disabling touches on the paged view.
     */
    public static final int MSG_SHOW_MENU = 5;

    protected static final Logger.LogConfig LOG = new Logger.LogConfig()
    {
        @Override
        public String tag()
        {
            return ReadActivity.class.getSimpleName();
        }

        @Override
        public int logLevel()
        {
            return 0;
        }

    };

    /**
     * Created lazily by startLoadingBook to match the page mode. refreshPageMode sets it back to
     * null so that the next load builds the matching kind again.
     */
    private BookReadListener pageController;
    /**
     * Assigned only in onServiceConnected, so it stays null from bindService until the connection
     * arrives. Most callers check it for null before making a remote call.
     */
    private IVoiceListener voiceService;
    private ProgressView progressView;
    private ReadParams readParams;
    private DownloadReceiver downloadReceiver;

    /**
     * Time gathered by accumulateReadTime during auto page turning and voice reading.
     * recordReadTime consumes it and sets it back to zero.
     */
    private long readElapsedMillis;

    /**
     * Start of the current timed segment, in wall-clock milliseconds. It is reset in onResume,
     * accumulateReadTime and recordReadTime.
     */
    private long segmentStartMillis;

    private PopupWindow popupWindow;
    private ReadViewActions readEventController;
    private RelativeLayout bottomBar;
    private TimeBatteryView batteryView;
    private Entity.Book book;
    private BookInfo bookInfoModel;

    /**
     * The end stamp of the last stored record (FORMAT_7), which becomes the start stamp of the
     * next one. lastRecordDay (FORMAT_3) is compared against today's date to detect midnight.
     */
    private String lastRecordDate;
    private String lastRecordDay;

    private View voiceDownloadView;
    private ReadSwither readSwitcher;
    private ReadMenuView readMenuView;
    private BookReadModel readModel;
    protected int currentState;
    ServiceConnection voiceConnection;
    /**
     * Set after a volume key turns a page and cleared on key up. Repeated key-down events while
     * the key is held therefore turn only one page.
     */
    private boolean pageTurnHandled;
    private ReadView readView;
    private UpDownView upDownView;
    /**
     * The page mode captured before auto turning or voice reading swaps up-down mode for no-effect
     * mode. The closeVoiceMode event compares against it to restore up-down mode.
     */
    private PageTurnMode autoPageMode;
    private ReaderMenuPresenter menuController;
    private Button downloadButton;
    private ImageView closeImage;
    private LinearLayout popContentLayout;
    private View nightMask;
    private ButtonDownloadListener downloadListener;
    /**
     * Decides what a tap on downloadButton does: DOWNLOAD starts the download, STOP cancels it,
     * and INSTALL installs the package.
     */
    private DownloadState downloadState;
    private int downloadPercent;

    private final int STATE_READING = 1;
    private final int STATE_PAUSED = 2;

    private int screenOffTimeout = 0;

    private ExecutorService ioExecutor = null;

    /**
     * Stays true until the background thread started in onCreate finishes
     * SpeechUtility.createUtility. Until then openVoiceService refuses with a "starting" toast.
     */
    private boolean voiceStarting = true;
    /**
     * Set when voice is requested in up-down mode and the reader is rebuilt in paged mode.
     * LocalBookLoader then posts MSG_VOICE_RESUME, and its handler clears the flag before opening
     * voice.
     */
    private boolean voiceResumePending = false;
    /**
     * Read-time records waiting for upload. uploadReadTime clears the list after handing the
     * records to the server or to local storage.
     */
    private List<Entity.ReadTime> readTimes = new ArrayList<>();
    WindowProgress progressWindow = null;
    private final long pollIntervalMs = 100L;
    /**
     * Set as soon as bindService is called, before the connection arrives, so unbindVoiceService
     * works even if voiceService is still null.
     */
    private boolean voiceServiceBound = false;
    private final String apkFileName = "yuji.apk";

    /**
     * Remembers the button state when the popup is dismissed, except for INSTALL. Reopening the
     * popup while no package file exists restores it.
     */
    private DownloadState lastDownloadState = DownloadState.DOWNLOAD;

    @Override
    public Handler getHandler()
    {
        return getCurrentActivity();
    }

    /**
     * Expects a Serializable ReadParams under "params" and, optionally, an Entity.Book under
     * "book", in either the saved state or the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_layout);
        EventBusWrapper.register(this);
        Logger.i(LOG, "onCreate000000000------------------------------->>" + "ReadSettings: " + ReadSettings.getInstance());

        // A saved bundle takes priority over the intent, so a recreated activity reopens the same
        // book. The keys match onSaveInstanceState.
        if (savedInstanceState != null) {
            readParams = (ReadParams) savedInstanceState.getSerializable("params");
            book = (Entity.Book) savedInstanceState.getSerializable("book");
        } else {
            readParams = (ReadParams) getIntent().getSerializableExtra("params");
            book = (Entity.Book) getIntent().getSerializableExtra("book");
        }
        // Without params there is nothing to open, so the activity finishes before any view or
        // model is built.
        if (readParams == null)
        {
            finish();
            return;
        }
        bookInfoModel = createBookInfo(readParams, book);
        if (bookInfoModel == null)
        {
            finish();
            return;
        }

        Logger.i(LOG, "onCreate------------------------------->>" + "vip: " + bookInfoModel.isVip());
        //获取作者姓名
        checkBookInfo();
        //获取历史更新时间
        fetchHistoryUpdateTime();

        ReadSettings.getInstance();
        // On Android P and later, page content may extend into a display cutout on the short
        // edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        ImmersiveHelper.getInstance().setup(this, getWindow());
        if (ImmersiveHelper.isCompatMode())
        {
            ImmersiveHelper.applyCompat(this);
        }

        // The order matters. initReadModel creates readModel, which initMenu and initReadView both
        // pass along. initBottomBar looks up progressView and batteryView, which UpDownView
        // receives. initMenu creates the menuController that initReadView hands to the page view.
        initReadModel();
        initBottomBar();
        initMenu();
        initReadView();

        if (ReadSettings.getInstance().isPortrait())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Loading starts only after the model and views are wired, because the page controller
        // hands its data to readModel.
        startLoadingBook();

        // The speech engine utility is created off the UI thread, and voiceStarting is cleared
        // once it is ready.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                SpeechUtility.createUtility(AppManager.getContext(), "appid=YOUR_APP_ID");
                voiceStarting = false;
            }
        }).start();

        fetchUserInfo();
        // The receiver registered here is unregistered in onDestroy.
        registerDownloadReceiver();
    }

    /**
     * Runs at startup and again after every page-mode rebuild.
     */
    private void startLoadingBook()
    {
        if (pageController == null)
        {
            // Uses the same page-mode test as initReadModel, so the controller kind always matches
            // the model kind.
            if (PageTurnMode.MODE_UPDOWN != PageTurnMode.fromIndex(ReadSettings.getInstance().getPageMode()))
            {
                pageController = new BookReadPresenter(this);
            } else
            {
                pageController = new ReadChapterController(this);
            }
        }
        if (ioExecutor == null)
        {
            // A single thread means successive LocalBookLoader runs never overlap; onDestroy shuts
            // this executor down.
            ioExecutor = Executors.newSingleThreadExecutor();
        }

        pageController.onDataChanged(readModel);
        // Local txt/umd/epub books, as DensityUtil.isTxtUmdEpub judges them, are parsed on the
        // executor. Any other book is finished by pageController.onFinish on the calling thread.
        if (DensityUtil.isTxtUmdEpub(bookInfoModel))
        {
            ioExecutor.execute(new LocalBookLoader());
        } else
        {
            pageController.onFinish();
        }
    }

    /**
     * Refreshes the cached book only when it is cached and has no author. The first entry returned
     * replaces the cached copy.
     */
    private void checkBookInfo()
    {
        if (!NetworkUtil.isNetworkAvailable())
        {
            Logger.w(LOG, "无网络");
            return;
        }
        if (readParams == null || TextUtils.isEmpty(readParams.getBookId()))
        {
            return;
        }
        Entity.Book book = AppManager.get().getBook(readParams.getBookId());
        if (book == null)
        {
            return;
        }
        if (!TextUtils.isEmpty(book.Author))
        {
            return;
        }
        final ReadActivity activity = ReadActivity.this;
        WebWrapper.getBookList(new WebWrapper.GetBookListReq(readParams.getBookId(), UserSession.getCurrentUserId(this)), new WebWrapper.GetBookListCb()
        {
            @Override
            public void onGetBookList(int resultCode, WebWrapper.GetBookListRsp rsp)
            {
                // The reply can arrive after the reader has closed, and a finishing activity drops
                // it.
                if (activity.isFinishing())
                {
                    return;
                }
                if (resultCode != 0)
                {
                    return;
                }
                if (rsp == null)
                {
                    return;
                }
                if (rsp.Code != 0)
                {
                    return;
                }
                List list = rsp.Data;
                if (list != null && list.size() > 0)
                {
                    Entity.Book book = (Entity.Book) list.get(0);
                    AppManager.get().updateBook(book);
                }
            }
        });
    }

    /**
     * On success the returned latest-chapter data is handed as one batch to
     * updateLatestChaptersBatch.
     */
    private void fetchHistoryUpdateTime()
    {
        if (!NetworkUtil.isNetworkAvailable())
        {
            Logger.w(LOG, "无网络");
            return;
        }
        WebWrapper.getHistoryUpdateTime(new WebWrapper.GetHistoryUpdateTimeReq(readParams.getBookId(), UserSession.getCurrentUserId(this)), new WebWrapper.GetHistoryUpdateTimeCb()
        {
            @Override
            public void onGetHistoryUpdateTime(int resultCode, WebWrapper.GetHistoryUpdateTimeRsp rsp)
            {
                if (resultCode != 0)
                {
                    return;
                }
                if (rsp == null)
                {
                    return;
                }
                if (rsp.Code != 0)
                {
                    return;
                }
                if (rsp.Data == null)
                {
                    return;
                }
                AppManager.getWeakHandler().updateLatestChaptersBatch(rsp.Data);
            }
        });
    }

    /**
     * Listens for two broadcasts: a login success, and speech plug-in download progress.
     * DownloadReceiver handles both.
     */
    private void registerDownloadReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nornenex.loginsuccess");
        filter.addAction("com.nornenex.downloading.yuji");
        downloadReceiver = new DownloadReceiver();
        registerReceiver(downloadReceiver, filter);
    }

    /**
     * Copies the params into a new BookInfo with offline set to false. VIP status is taken from
     * book only when a book is given; otherwise it keeps BookInfo's default.
     */
    private BookInfo createBookInfo(ReadParams readParams, Entity.Book book)
    {
        final BookInfo readInfo = new BookInfo();
        readInfo.setUserId(UserSession.getUserId());
        readInfo.setBookId(readParams.getBookId());
        readInfo.setChapterId(readParams.getChapterId());
        readInfo.setChapterName(readParams.getChapterName());
        readInfo.setBookType(readParams.getFormat());
        readInfo.setBookName(readParams.getBookName());
        readInfo.setPath(readParams.getPath());
        readInfo.setOffline(false);
        readInfo.setParams(readParams);
        if (book != null)
        {
            readInfo.setVip(book.Vip);
        }
        Logger.v(LOG, "createBookModelInfo--111111111111---chapter name: " + readParams.getChapterName());
        return readInfo;
    }

    /**
     * True when the up-down model (ReadPresenter) is active, which is the case whenever no
     * ReadView exists.
     */
    private boolean isUpDownReadModel()
    {
        return this.readModel instanceof ReadPresenter;
    }

    /**
     * The reader is single in its task, so an intent for it comes here while it runs. One with a
     * book to open (a chapter or bookmark of the directory, a file) opens it in a new reader, as
     * a started reader does; the voice notification's, without one, only brings this reader back.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (intent.getSerializableExtra("params") != null)
        {
            // as the back key does: the turning mode is given back before the new reader starts
            if (readView != null && readView.isVoiceOpen() && voiceService != null)
            {
                try
                {
                    voiceService.closeVoiceMode();
                } catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            // finish() comes before startActivity, so this instance is already finishing when
            // onPause runs and it releases its model there.
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onResume()
    {
        Logger.v(LOG, "onResume--111111111111----------");
        super.onResume();
        Analytics.onPageStart(this);
        Analytics.onResume(this);
        // Reads the system screen-off timeout into screenOffTimeout; this is the only place it is
        // read.
        applyScreenSettings();
        keepScreenOn(ReaderSettings.getInstance().isScreenOn());
        refreshPadding();
        updateSideImages();
        // Passes the left-hand setting to setAutoRead, which decides whether the help overlay is
        // shown for this orientation.
        setAutoRead(ReadSettings.getInstance().isLeftHandMode());
        // Opens a new timed period. Time spent paused is not counted, because onPause flushed the
        // previous period through pauseReadTimer.
        lastRecordDate = DateUtil.format(DateUtil.Format.FORMAT_7);
        lastRecordDay = DateUtil.format(DateUtil.Format.FORMAT_3);
        segmentStartMillis = System.currentTimeMillis();
        if (readView != null)
        {
            readView.resetPage();
            // Redraws unless the mode is scroll, or unless the view is auto turning in cover mode.
            if (ReadSettings.getInstance().getPageMode() != PageTurnMode.MODE_SCROLL.ordinal()
                    && (!readView.isAutoTurning() || readView.getAutoPageTurningMode() != AutoMode.AUTO_MODE_COVER))
            {
                readView.postInvalidate();
            }
        }
        readModel.onResume();
        // The readView null check short-circuits before the cast, so the PageController cast runs
        // only in paged mode. Auto reading resumes after one second, and only when no window is
        // open on the controller stack.
        if (readView != null && readView.isAutoTurning() && ((PageController) readModel).isAutoReading() && controller.isWindowStackEmpty())
        {
            readView.startAutoTurnPage(1000L);
            showToast("1秒后继续自动翻页");
        }
        // Called last, after the model's onResume and any auto-turn restart.
        readModel.setVisible(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves under the same keys onCreate reads back when the activity is recreated.
        outState.putSerializable("params", readParams);
        outState.putSerializable("book", book);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Analytics.onPageEnd(this);
        Analytics.onPause(this);
        if (readView != null)
        {
            // In paged mode the auto scroll is restarted when auto reading is active, and progress
            // is saved unless the scroll-end flag is set, in which case onDestroy saves it.
            if (readView.isAutoTurning() && ((PageController) readModel).isAutoReading())
            {
                readView.restartAutoScroll();
            }
            if (!readView.isScrollEnd())
            {
                readModel.saveProgress();
                ((PageController) readModel).savePageState();
            }
        } else
        {
            // the up-down reader keeps its place as the flag-2 bookmark too
            readModel.saveProgress();
        }
        keepScreenOn(ReaderSettings.getInstance().isScreenOn());
        pauseExtras();
        // Flushes the time read so far into readTimes before the model pauses.
        pauseReadTimer();
        readModel.onPause();
        // When the activity is finishing, the model is released here as well as in onDestroy.
        if (isFinishing())
        {
            if (readModel != null)
            {
                readModel.release();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (downloadReceiver != null)
        {
            // Undoes the registration made by registerDownloadReceiver.
            unregisterReceiver(downloadReceiver);
        }
        if (batteryView != null)
        {
            batteryView.unregisterReceiver2();
        }
        if (ioExecutor != null)
        {
            // shutdown() accepts no new tasks but lets a queued book load run to the end.
            ioExecutor.shutdown();
        }
        if (pageController != null)
        {
            pageController.onRefresh();
        }
        // closing the voice mode can put the up-down list back at once, and readView with it
        ReadView readView = this.readView;
        if (readView != null)
        {
            if (readView.isVoiceOpen())
            {
                if (voiceService != null)
                {
                    try
                    {
                        voiceService.closeVoiceMode();
                    } catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
                unbindVoiceService();
            }
            // The scroll-end case is skipped in onPause, so the progress is saved here and the
            // flag cleared.
            if (readView.isScrollEnd())
            {
                readModel.saveProgress();
                ((PageController) readModel).savePageState();
                readView.setScrollEnd(false);
            }
        }
        if (readModel != null)
        {
            readModel.release();
        }
        // uploadReadTimes uses readModel.getReadTime() and isLoadingState(), and getReadTimeType
        // reads ReadSettings. That is why the settings singletons are released only after this
        // call.
        if (readModel != null)
        {
            uploadReadTimes();
        }
        ReadSettings.release();
        ReaderSettings.resetInstance();
        EventBusWrapper.unregister(this);
    }

    /**
     * Refreshes the stored user from the server. The stored loginMethod is kept, and the user is
     * marked logged in before saving.
     */
    private void fetchUserInfo()
    {
        if (!NetworkUtil.isNetworkAvailable())
        {
            return;
        }
        WebWrapper.getUserInfoById(new WebWrapper.GetUserInfoByIdReq(UserSession.getUserId()), new WebWrapper.GetUserInfoByIdCb()
        {
            @Override
            public void onGetUserInfoById(int resultCode, WebWrapper.GetUserInfoByIdRsp rsp)
            {
                Logger.d(LOG, "getUserInfo------>result:" + resultCode);
                if (resultCode != 0 || rsp == null)
                {
                    return;
                }
                if (rsp.Code != 0 || rsp.Data == null)
                {
                    return;
                }
                int loginMethod = UserSession.getUser().loginMethod;
                Entity.User user = rsp.Data;
                user.loginMethod = loginMethod;
                user.bLogin = true;
                ArrayList<Entity.Medal> medals = user.MedalList;
                // Medal ids 3, 4 and 5 each set one flag on the user; any other id is only logged.
                if (medals != null)
                {
                    for (Entity.Medal medal : medals)
                    {
                        if (medal.Id == 3)
                        {
                            user.bComMedal = true;
                        } else if (medal.Id == 4)
                        {
                            user.bMonMedal = true;
                        } else if (medal.Id == 5)
                        {
                            user.bZhenMedal = true;
                        } else
                        {
                            Logger.d(LOG, "medal id: " + medal.Id);
                        }
                    }
                }
                UserSession.saveUser(ReadActivity.this, user);
            }
        });
    }

    /**
     * Returns the inherited WeakHandler; getHandler goes through this as well.
     */
    public WeakHandler getCurrentActivity()
    {
        return handler;
    }

    @Override
    public void onMessage(Message msg)
    {
        // arg2 标记的消息分别交给菜单和章节控制器处理
        if (msg.arg2 == ARG2_MENU)
        {
            readMenuView.handleMessage(msg);
            return;
        }
        if (msg.arg2 == ARG2_VOICE)
        {
            pageController.onMessage(msg);
            return;
        }
        // A message reaches this switch only when its arg2 is neither ARG2_MENU nor ARG2_VOICE.
        switch (msg.what)
        {
            // Code 1 (file missing) shows a toast, then posts code 2 after 1900 ms. Code 2 closes
            // the progress window and finishes, so the toast is visible before the screen closes.
            case 1: {
                showToast("文件不存在");
                final Message m = handler.obtainMessage();
                m.what = 2;
                handler.sendMessageDelayed(m, 1900L);
                break;
            }

            case 2: {
                cancelProgressDialog();
                finish();
                break;
            }

            case MSG_SHOW_LOADING: {
                if (msg.obj != null)
                {
                    showProgressDialogRes((String) msg.obj);
                } else
                {
                    showLoading();
                }
                break;
            }

            case MSG_HIDE_PROGRESS: {
                cancelProgressDialog();
                break;
            }

            case MSG_SHOW_MENU: {
                // 显示菜单时阅读页面不可点击
                readMenuView.setMenuVisibility(View.VISIBLE);
                if (readView != null)
                {
                    readView.setViewEnabled(false);
                }
                break;
            }
            // Ignored unless voiceResumePending is set, and voice is not opened a second time if
            // it is already open on the paged view.
            case MSG_VOICE_RESUME:
                if (voiceResumePending)
                {
                    voiceResumePending = false;
                    if (readView != null && !readView.isVoiceOpen())
                    {
                        ((PageController) readModel).prepareVoice();
                        openVoice();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化阅读模板（ReadModel, UpDownModel）
     */
    private void initReadModel()
    {
        // Uses the same page-mode test as startLoadingBook and initReadView, so model, controller
        // and view always match.
        if (PageTurnMode.MODE_UPDOWN != PageTurnMode.fromIndex(ReadSettings.getInstance().getPageMode()))
        {
            Logger.i(LOG, "initReadModel------>" + "init ReadModel");
            readModel = new ReadModel(this);
            readModel.setBookInfo(bookInfoModel);
            readModel.init();
        } else
        {
            Logger.i(LOG, "initReadModel------>" + "init UpDownModel");
            readModel = new ReadPresenter(this);
            readModel.setBookInfo(bookInfoModel);
            readModel.init();
        }

    }

    /**
     * 初始化底部状态栏
     */
    private void initBottomBar()
    {
        bottomBar = (RelativeLayout) findViewById(R.id.read_view_bottom);
        progressView = (ProgressView) findViewById(R.id.read_progress);
        batteryView = (TimeBatteryView) findViewById(R.id.battery);
        // The same left and right padding is applied again in initReadView and onChapterChanged,
        // keeping the status bar aligned with the text.
        bottomBar.setPadding(ReadSettings.getInstance().getPaddingLeft(), 0, ReadSettings.getInstance().getPaddingRight(), 0);
    }

    /**
     * 初始化设置菜单
     */
    private void initMenu()
    {
        // The menu view and menuController survive page-mode rebuilds; only the model they point
        // at is replaced.
        if (readMenuView == null)
        {
            readMenuView = (ReadMenuView) findViewById(R.id.read_view_menu);
        }

        if (menuController == null)
        {
            menuController = new ReaderMenuPresenter(this);
            menuController.setPageController(this);
        }

        menuController.setReaderView(readModel);
        readMenuView.setMenuListener(menuController, readParams.getBookId());
    }

    /**
     * 初始化控制类和阅读页面
     */
    private void initReadView()
    {
        // readEventController is created once and survives rebuilds, but it is pointed at the
        // current model on every call.
        if (readEventController == null)
        {
            readEventController = new ReadViewActions(this);
            readEventController.setMenuController(this);
        }
        readEventController.setPageView(readModel);

        if (PageTurnMode.MODE_UPDOWN != PageTurnMode.fromIndex(ReadSettings.getInstance().getPageMode()))
        {
            // In paged mode the view and the event controller reference each other, and the model
            // receives the view through the PageController cast.
            readView = new ReadView(this);
            readView.setOnReadViewEventListener(readEventController);
            readEventController.setReadView(readView);
            readView.setReadModel(readModel);
            readView.setMenuController(menuController);
            if (ReadSettings.getInstance() != null && ReadSettings.getInstance().isLeftHandMode())
            {
                readView.setLeftHandMode(true);
            } else
            {
                readView.setLeftHandMode(false);
            }
            readView.setViewEnabled(true);
            ((PageController) readModel).setPageView(readView);
            Logger.i(LOG, "initReadView------>" + "init ReadView");
        } else
        {
            // In up-down mode the view takes over the bottom bar's progress and battery views.
            upDownView = new UpDownView(this, progressView, batteryView);
            upDownView.setOnReadViewEventListener(readEventController);
            upDownView.setUpDownModel(readModel);
            upDownView.setMenuController(menuController);
            ((ReadPresenter) readModel).setPageView(upDownView);
            Logger.i(LOG, "initReadView------>" + "init UpDownView");
        }

        // refreshPageMode removes the old page view from readSwitcher before this method adds the
        // new one, so exactly one page view is attached at a time.
        if (readSwitcher == null)
        {
            readSwitcher = (ReadSwither) findViewById(R.id.read_switcher);
        }
        if (readView != null)
        {
            Logger.i(LOG, "initReadView------>" + "add ReadView");
            readSwitcher.addView(readView);
            readView.setVisibility(View.VISIBLE);
        } else
        {
            Logger.i(LOG, "initReadView------>" + "add UpDownView");
            readSwitcher.addView(upDownView);
            upDownView.setVisibility(View.VISIBLE);
        }

        bottomBar.setPadding(ReadSettings.getInstance().getPaddingLeft(), 0, ReadSettings.getInstance().getPaddingRight(), 0);
    }

    /**
     * Negative values are ignored. Values up to 0.1 show as "0.00", and larger ones go through
     * DrawMode.decimalFormat, so 0.05 shows "0.00%" and -1 changes nothing. The text is posted to
     * the UI thread.
     */
    public void showReadPercent(final float percent)
    {
        String curPage;
        if (percent >= 0)
        {
            if (percent <= 0.1f)
            {
                curPage = "0.00";
            } else
            {
                curPage = DrawMode.decimalFormat.format(percent);
            }
            final String text = curPage;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (progressView != null)
                    {
                        progressView.setText(text + "%");
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // ShareDialog sees every result before the voice check.
        ShareDialog.onActivityResult(requestCode, resultCode, intent);
        // The rest runs only when an intent came back, the paged view is in voice mode and the
        // service is connected, for example after returning from openSettings.
        if (intent == null || readView == null || !readView.isVoiceOpen() || voiceService == null)
        {
            return;
        }
        try
        {
            VoiceParamsBean params = voiceService.getVoiceParams();
            // The same window id also holds the progress window, so this cast can fail; a
            // Throwable is caught and printed instead.
            if (!controller.isWindowStackEmpty())
            {
                ((WindowVoiceReadMenu) controller.getWindow(900000001)).updateSpeechList(params.getSegments());
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The window controller gets every key first, and a key it consumes never reaches
        // onKeyDown.
        if (controller.handleBackKey(event))
        {
            return true;
        } else
        {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Copy mode is left first, whatever the key.
        if (readView != null && readView.isCopyMode())
        {
            readView.exitCopyMode();
            Logger.v(LOG, "onKeyDown------" + "1111111111111111");
            return true;
        }

        switch (keyCode)
        {

            case KeyEvent.KEYCODE_BACK:
            {
                // Back-key priority: hide the menu (and restart auto turning after 50 ms), stop
                // up-down auto turning, stop paged auto turning, close voice mode, and only then
                // leave the reader.
                if (readMenuView != null && readMenuView.isShown())
                {
                    readMenuView.setMenuVisibility(View.GONE);
                    if (readView != null && readView.isAutoTurning())
                    {
                        readView.startAutoTurnPage(50L);
                    }
                    return true;
                }
                if (upDownView != null && upDownView.getExpandableListView().isAutoTurning())
                {
                    upDownView.getExpandableListView().closeAutoTurnPage();
                    return true;
                }
                // 如果正在自动翻页，点击返回键就结束自动翻页
                if (readView != null && readView.isAutoTurning())
                {
                    readView.stopAutoTurnPage();
                    return true;
                }
                if (readView != null && readView.isVoiceOpen())
                {
                    try
                    {
                        voiceService.closeVoiceMode();
                    } catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                    return true;
                }
                exitReader();
                return true;
            }
            case KeyEvent.KEYCODE_MENU:
            {
                // The menu key is ignored while the progress window is shown or while a page-turn
                // animation is still running.
                if (isProgressShowing())
                {
                    return true;
                }
                if (readView != null && !readView.isScrollerFinished())
                {
                    return true;
                }
                if (readView != null && readView.isAutoTurning())
                {
                    // While auto turning, the menu key dismisses the open window if there is one;
                    // otherwise it calls menuController.showSearch and restarts the auto scroll.
                    // Voice mode below follows the same pattern with resetReader.
                    if (!controller.isWindowStackEmpty())
                    {
                        AbsWindow window = controller.getWindow(900000001);
                        if (window != null)
                        {
                            window.dismiss();
                        }
                    } else
                    {
                        menuController.showSearch();
                        readView.restartAutoScroll();
                    }
                    return true;
                }
                if (readView != null && readView.isVoiceOpen())
                {
                    if (!controller.isWindowStackEmpty())
                    {
                        AbsWindow window = controller.getWindow(900000001);
                        if (window != null)
                        {
                            window.dismiss();
                        }
                    } else
                    {
                        menuController.resetReader();
                    }
                    return true;
                }

                if (readMenuView.isShown())
                {
                    hideMenu();
                    return true;
                }
                if (!readMenuView.isShown())
                {
                    showMenu();
                }
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_UP: {
                // In voice mode, volume keys keep their normal system behaviour.
                if (readView != null && readView.isVoiceOpen())
                {
                    return super.onKeyDown(keyCode, event);
                }
                // When isNightModeSetting() is false, false is returned and the key is not
                // consumed here.
                if (!readEventController.isNightModeSetting())
                {
                    return false;
                }
                if (readView != null && readView.isScrollerFinished() && !readView.isAutoTurning())
                {
                    // Volume up turns to the next page, but only when no animation is running and
                    // auto turning is off.
                    turnPage(true);
                }
                // While auto turning, the key calls menuController.getFontSize() and is consumed.
                if (readView != null && readView.isAutoTurning())
                {
                    menuController.getFontSize();
                    return true;
                }
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (readView != null && readView.isVoiceOpen())
                {
                    return super.onKeyDown(keyCode, event);
                }
                if (!readEventController.isNightModeSetting())
                {
                    return false;
                }
                if (readView != null && readView.isScrollerFinished() && !readView.isAutoTurning())
                {
                    // Volume down turns to the previous page under the same conditions as volume
                    // up.
                    turnPage(false);
                }
                if (readView != null && readView.isAutoTurning())
                {
                    menuController.getTextColor();
                    return true;
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Logger.v(LOG, "onKeyUp------" + "00000000000000000000");
        // Key-ups with a repeat count are consumed without any other effect.
        if (event.getRepeatCount() != 0)
        {
            Logger.v(LOG, "onKeyUp------" + "1111111111111111");
            return true;
        }
        switch (keyCode)
        {
            // With no break, a failed test here falls into the volume-down case, which repeats the
            // same test and then breaks to the default handling.
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if (readEventController.isNightModeSetting())
                {
                    // Clearing the flag lets the next press of the key turn a page again.
                    pageTurnHandled = false;
                    return true;
                }
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (readEventController.isNightModeSetting())
                {
                    pageTurnHandled = false;
                    return true;
                }
                break;
            }
            default:
                break;
        }
        Logger.v(LOG, "onKeyUp------" + "2222222222");
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Turns one page in response to a volume key. Nothing happens while the menu is shown, while
     * loading, during an animation, or in copy mode.
     */
    private void turnPage(boolean next)
    {
        if (readView == null)
        {
            return;
        }
        if (readMenuView.isShown() || readView.isLoading() || !readView.isScrollerFinished() || readView.isCopyMode())
        {
            return;
        }
        // Only the first call for each key press turns a page; the flag is set afterwards even
        // when nothing was turned.
        if (!pageTurnHandled)
        {
            if (next)
            {
                // The loaded flag is cleared before the controller is asked to turn. In scroll
                // mode, or before the view is ready to draw, no page is turned.
                readView.setNextPageLoaded(false);
                if (readView.getPageTurningMode() != PageTurnMode.MODE_SCROLL && readView.isReadyToDraw())
                {
                    readEventController.onNextPage();
                }
            } else
            {
                readView.setPreviousPageLoaded(false);
                if (readView.getPageTurningMode() != PageTurnMode.MODE_SCROLL && readView.isReadyToDraw())
                {
                    readEventController.onPrevPage();
                }
            }
        }
        pageTurnHandled = true;
    }

    private void keepScreenOn(boolean on)
    {
        if (on)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * 设置文本框和状态栏是否隐藏
     */
    private void refreshPadding()
    {
        boolean hide = ReadSettings.getInstance().isHideInfo();
        // Portrait uses the up-down spacing and landscape uses the left spacing, both in pixels.
        int padding = ReadSettings.getInstance().isScreenOrientationPortrait() ? ReadSettings.getInstance().getUpDownSpacingPx()
                : ReadSettings.getInstance().getLeftSpacingPx();
        readModel.setPageLayout(this, hide, padding);
    }

    /**
     * 读取系统的屏幕超时设置
     */
    private void applyScreenSettings()
    {
        try
        {
            // If reading the setting fails, the exception is printed and screenOffTimeout keeps
            // its previous value, which starts at 0.
            screenOffTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            getContentResolver();
            if (ReadSettings.getInstance().getScreenBrightness() == -2)
            {
                int timeout = screenOffTimeout;
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 设置系统界面的可见性
     *
     * @param visibility
     */
    @SuppressLint("NewApi")
    private void applySystemUi(int visibility)
    {
        // setSystemUiVisibility requires API 14 or later; on older versions the call is skipped.
        if (Build.VERSION.SDK_INT >= 14) // 4.0
        {
            getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
    }

    @Override
    public void showLoading()
    {
        showProgressDialogRes(R.string.loading_chapter);
    }

    /**
     * Both overloads reuse one lazily created WindowProgress built with the application context,
     * and show it under window id 900000001.
     */
    private void showProgressDialogRes(int resId)
    {
        if (progressWindow == null)
        {
            progressWindow = new WindowProgress(AppManager.getContext());
        }
        progressWindow.setProgressStr(resId);
        controller.showWindow(900000001, progressWindow);
    }

    private void showProgressDialogRes(String content)
    {
        if (progressWindow == null)
        {
            progressWindow = new WindowProgress(AppManager.getContext());
        }
        progressWindow.setProgressStr(content);
        controller.showWindow(900000001, progressWindow);
    }

    private void cancelProgressDialog()
    {
        Logger.d(LOG, "cancel progress dialog------");
        try
        {
            // Dismisses only a window that is currently showing; any exception is printed.
            if (progressWindow != null && progressWindow.isShown())
            {
                progressWindow.dismiss();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private boolean isProgressShowing()
    {
        if (progressWindow != null)
        {
            return progressWindow.isShown();
        }
        return false;
    }

    /**
     * Posts to the UI thread, so it is safe to call from the loader thread, as LocalBookLoader
     * does.
     */
    @Override
    public void showToast(final String toast)
    {
        try
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ToastUtil.show(toast);
                }
            });
        } catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public void setFontFamily(String text)
    {
        showToast(text);
    }

    @Override
    public void onRetryDefault()
    {
        updateSideImages();
    }

    /**
     * 设置章节坐标符号
     */
    private void updateSideImages()
    {
        // Both edge images follow the show-book-edge setting together.
        ImageView leftSide = (ImageView) findViewById(R.id.left_side_img);
        ImageView rightSide = (ImageView) findViewById(R.id.right_side_img);
        if (ReadSettings.getInstance().isShowBookEdge())
        {
            leftSide.setVisibility(View.VISIBLE);
            rightSide.setVisibility(View.VISIBLE);
        } else
        {
            leftSide.setVisibility(View.GONE);
            rightSide.setVisibility(View.GONE);
        }
    }

    @Override
    public int getBrightness()
    {
        // Returns the menu view's visibility constant, such as View.VISIBLE or View.GONE.
        return readMenuView.getVisibility();
    }

    @Override
    @TargetApi(11)
    public void showMenu()
    {
        Logger.d(LOG, "-----------onShowMenu---------->");
        // Immersive mode is switched on first. The menu itself appears through MSG_SHOW_MENU,
        // delayed by 100 ms in night mode and posted at once otherwise.
        onReadingStarted();
        if (ReadSettings.getInstance().isNightMode())
        {
            handler.sendEmptyMessageDelayed(MSG_SHOW_MENU, 100L);
        } else
        {
            handler.sendEmptyMessageDelayed(MSG_SHOW_MENU, 0L);
        }
    }

    @Override
    public void hideMenu()
    {
        Logger.d(LOG, "------------onHideMenu------------>");
        // 菜单隐藏后阅读页面恢复可点击
        readMenuView.setMenuVisibility(View.GONE);
        if (readView != null)
        {
            readView.setViewEnabled(true);
        }
    }

    @Override
    public void applyTheme()
    {
        hideMenu();
    }

    @Override
    public void onReadingStarted()
    {
        // Only night mode switches the immersive helper; in day mode this does nothing, and the
        // same holds for onReadingPaused.
        if (!ReadSettings.getInstance().isNightMode())
        {
            return;
        }
        ImmersiveHelper.getInstance().setOn(ReadActivity.this, getWindow(), true);
    }

    @Override
    public void onReadingPaused()
    {
        if (!ReadSettings.getInstance().isNightMode())
        {
            return;
        }
        ImmersiveHelper.getInstance().setOn(ReadActivity.this, getWindow(), false);
    }

    @Override
    public void saveSettings()
    {
        onReadingPaused();
    }

    @Override
    public void onPageChanged()
    {
        // Before KitKat, or before the menu view exists, nothing changes. In night mode the menu's
        // top status-bar container is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || readMenuView == null)
        {
            return;
        }
        if (ReadSettings.getInstance().isNightMode())
        {
            readMenuView.setMenuTopStatusBarContainerVisibility(View.VISIBLE);
        } else
        {
            readMenuView.setMenuTopStatusBarContainerVisibility(View.GONE);
        }
    }

    @Override
    public void onBatteryChanged()
    {
        // The bottom bar is shown only when the show-info setting is on.
        bottomBar.setVisibility(ReadSettings.getInstance().isShowInfo() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateProgress()
    {
        onBatteryChanged();
    }

    @Override
    public void onTimeTick()
    {
        // Refreshes the progress and battery views' theme on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressView.updateTheme();
                batteryView.applyTheme();
            }
        });
    }

    @Override
    public void onChapterChanged()
    {
        bottomBar.setPadding(ReadSettings.getInstance().getPaddingLeft(), 0, ReadSettings.getInstance().getPaddingRight(), 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        Logger.i(LOG, "onWindowFocusChanged----------------->hasFocus: " + hasFocus);
        // Immersive mode is set up again when focus returns, unless the menu is visible. Up-down
        // auto turning is paused while the window has no focus.
        if (hasFocus)
        {
            if (readMenuView.getVisibility() != View.VISIBLE)
            {
                ImmersiveHelper.getInstance().setup(ReadActivity.this, getWindow());
            }
        }
        if (upDownView != null)
        {
            if (hasFocus)
            {
                upDownView.getExpandableListView().setAutoTurnPaused(false);
            } else
            {
                upDownView.getExpandableListView().setAutoTurnPaused(true);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Logger.v(LOG, "-------------------onRestoreInstanceState----------------------");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts or resumes auto page turning.
     */
    @Override
    public void setKeepScreenOn(boolean isGoOnAutoRead)
    {
        Logger.v(LOG, "startAutoTurningPage--------->isGoOnAutoRead: " + isGoOnAutoRead);
        // A fresh start first records the manual reading time, so that time is stored under its
        // own type before getReadTimeType begins to return 4.
        if (!isGoOnAutoRead)
        {
            recordReadTime(readModel.getReadTime());
        }
        // The up-down list runs its own auto turning, so nothing else here applies to it.
        if (upDownView != null)
        {
            upDownView.getExpandableListView().openAutoTurnPage();
            return;
        }

        autoPageMode = PageTurnMode.fromIndex(ReadSettings.getInstance().getPageMode());
        // A stored up-down mode is switched to no-effect mode and the reader rebuilt; autoPageMode
        // keeps the old value.
        if (PageTurnMode.MODE_UPDOWN == autoPageMode)
        {
            ReadSettings.getInstance().setPageMode(PageTurnMode.MODE_NO_EFFECT.ordinal());
            refreshPageMode();
        }
        if (readModel.isLoading())
        {
            showToast("正在加载..");
            return;
        }
        // Resuming restarts after 50 ms. A fresh start resets the scroll offset, applies the
        // stored auto mode with a toast, and starts after 100 ms.
        if (isGoOnAutoRead)
        {
            readView.startAutoTurnPage(50L);
            return;
        } else
        {
            readView.setAutoScrollOffset(0);
            setPageStyle(AutoMode.fromIndex(ReaderSettings.getInstance().getAutoPageTurning()), true);
            readView.startAutoTurnPage(100L);
        }
    }

    @Override
    public void scrollToTop()
    {
        Logger.v(LOG, "stopAutoTurningPage--------->");
        // The auto-turn time is added to readElapsedMillis and stored as a record before turning
        // stops.
        accumulateReadTime();
        resetSegmentStart();
        if (upDownView != null)
        {
            upDownView.getExpandableListView().closeAutoTurnPage();
        } else
        {
            readView.stopAutoTurnPage();
        }
    }

    @Override
    public void scrollToBottom()
    {
        // Only the up-down list is affected here: its menu is closed and its auto turning
        // rescheduled.
        if (upDownView != null)
        {
            upDownView.getExpandableListView().closeMenu();
            upDownView.getExpandableListView().scheduleAutoTurn();
        }
    }

    @Override
    public void setPageStyle(AutoMode autoTurningMode, boolean showToast)
    {
        if (readView == null)
        {
            return;
        }
        // When showToast is false, the current page is also reset.
        readView.setAutoPageTurningMode(autoTurningMode, showToast);
        if (!showToast)
        {
            readView.resetPage();
            if (autoTurningMode != AutoMode.AUTO_MODE_COVER)
            {
                AutoMode mode = AutoMode.AUTO_MODE_3D;
            }
        }
    }

    @Override
    public void setLineSpacing(int offset)
    {
        if (readView != null)
        {
            readView.setAutoScrollOffset(offset);
        }
    }

    /**
     * Starts voice reading.
     */
    @Override
    public void openVoiceService()
    {
        Logger.v(LOG, "--------------------openVoiceService---------------------");

        // Requests made before the speech utility is ready are refused with a toast.
        if (voiceStarting)
        {
            showToast("正在启动...");
            return;
        }

        // Manual reading time is recorded first, so the voice period gets its own type, 6.
        recordReadTime(readModel.getReadTime());
        autoPageMode = PageTurnMode.fromIndex(ReadSettings.getInstance().getPageMode());
        // In up-down mode the reader is rebuilt in no-effect mode with voiceResumePending set, and
        // voice opens after the reload via MSG_VOICE_RESUME. If the speech service is not
        // installed, the download popup opens instead.
        if (PageTurnMode.MODE_UPDOWN == autoPageMode)
        {
            if (SpeechUtility.getUtility().checkServiceInstalled())
            {
                ReadSettings.getInstance().setPageMode(PageTurnMode.MODE_NO_EFFECT.ordinal());
                voiceResumePending = true;
                refreshPageMode();
            } else
            {
                downloadVoice();
            }
        } else
        {
            // In paged mode voice opens at once, unless it is already open.
            if (readView == null || readView.isVoiceOpen())
            {
                return;
            }
            ((PageController) readModel).prepareVoice();
            openVoice();
        }
    }

    private void openVoice()
    {
        // A new connection object is made for each call. The proxy is stored and handed to
        // menuController only once the service connects; disconnects are ignored.
        voiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                voiceService = IVoiceListener.Stub.asInterface(service);
                menuController.setVoiceService(voiceService);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {

            }
        };

        Intent intent = new Intent(ReadActivity.this, VoiceService.class);
        bindService(intent, voiceConnection, Context.BIND_AUTO_CREATE);
        // Marked bound at once, so unbindVoiceService also works before the connection arrives.
        voiceServiceBound = true;
    }

    @Override
    public void closeSettings()
    {
        try
        {
            if (voiceService != null)
            {
                // Pauses the voice service if it is connected; remote errors are printed.
                voiceService.pause();
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    private void unbindVoiceService()
    {
        if (voiceServiceBound)
        {
            unbindService(voiceConnection);
            voiceServiceBound = false;
        }
    }

    @Override
    public void resumeVoice()
    {
        try
        {
            if (voiceService != null)
            {
                voiceService.resume();
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void setBackgroundColor2(int voicer, int voicerSound)
    {
        try
        {
            if (voiceService != null)
            {
                // Restarts playback with null content and the given voicer values.
                voiceService.play(null, voicer, voicerSound, false);
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Tears down the reader and rebuilds it for the current page mode, keeping the reading
     * position.
     */
    @Override
    public void refreshPageMode()
    {
        // An open voice mode is closed through the service before the paged view is removed.
        if (readView != null)
        {
            if (readView.isVoiceOpen())
            {
                if (voiceService != null)
                {
                    try
                    {
                        voiceService.closeVoiceMode();
                    } catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            readSwitcher.removeView(readView);
            readView = null;
        } else
        {
            readSwitcher.removeView(upDownView);
            upDownView = null;
        }
        // Progress is saved before release so the bookmark read below reflects the current page.
        // Setting both model and controller to null makes the init calls and startLoadingBook
        // build the kind that fits the new mode.
        readModel.saveProgress();
        readModel.release();
        readModel = null;
        pageController = null;
        getIntent().putExtra("synchronize_read_progress", false);
        Entity.BookMarkInfo info;
        // Local books look up their bookmark by file path and type code. Online books use the book
        // id with "1" and the user id, the flag-2 case aside.
        if (DensityUtil.isTxtUmdEpub(bookInfoModel))
        {
            info = BookMarkController.getBookMarkByArgs(bookInfoModel.getFilePath(), DensityUtil.getTypeCode(bookInfoModel.getBookType()), null);
        } else
        {
            info = BookMarkController.getBookMarkByArgs(bookInfoModel.getBookId(), "1", UserSession.getUserId());
        }
        // When a bookmark exists, its chapter, progress and length are copied into the params, so
        // the new model opens at that place.
        if (info != null)
        {
            bookInfoModel.getParams().setChapterName(info.chapterName);
            bookInfoModel.getParams().setChapterId(info.chapterId);
            bookInfoModel.getParams().setReadProgress(info.reaProgress);
            bookInfoModel.getParams().setChapterLength(info.chapterContentLength);
        }
        initReadModel();
        initMenu();
        initReadView();

        startLoadingBook();
        // onResume is called directly because the activity itself does not pause during a rebuild.
        readModel.onResume();
        NetworkUtil.reset();
    }

    @Override
    public void refreshLayout()
    {
        exitReader();
    }

    @Override
    public void onVoiceSettingsChanged()
    {
        if (readView != null)
        {
            readView.setLeftHandMode(ReadSettings.getInstance().isLeftHandMode());
        }
    }

    @Override
    public void setVolumeTurnPage(boolean isVolumeKeyPage)
    {
        // Volume-key paging applies only to the paged model; in up-down mode the call does
        // nothing.
        if (!isUpDownReadModel())
        {
            ((PageController) readModel).setVolumeKeyPaging(isVolumeKeyPage);
        }
    }

    @Override
    public void setBackgroundColor(int color)
    {
        try
        {
            // Sets the background of the root layout; failures are printed.
            findViewById(R.id.read_activity_layout).setBackgroundColor(color);
        } catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public void setBackgroundResource(int resId)
    {
        try
        {
            findViewById(R.id.read_activity_layout).setBackgroundResource(resId);
        } catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public int getCurrentMode()
    {
        // Up-down mode raises the list's font level, while paged mode raises the auto-turn speed;
        // getProgress lowers them the same way.
        if (upDownView != null)
        {
            return upDownView.increaseFontLevel();
        }
        return readView.increaseSpeed();
    }

    @Override
    public int getProgress()
    {
        if (upDownView != null)
        {
            return upDownView.decreaseFontLevel();
        }
        return readView.decreaseSpeed();
    }

    @Override
    public boolean isNightMode()
    {
        if (upDownView != null)
        {
            return upDownView.isAutoTurning();
        }
        // Returns whether the active view is auto turning; isFullScreen returns the opposite.
        return readView.isAutoTurning();
    }

    @Override
    public boolean isFullScreen()
    {
        if (upDownView != null)
        {
            return upDownView.isNotAutoTurning();
        }
        return !readView.isAutoTurning();
    }

    public String getBookId()
    {
        return readParams.getBookId();
    }

    /**
     * Decides whether the tap-zone help overlay appears. Only the presence of a key in the
     * "setting" preferences counts; its stored value, false, is never read.
     */
    public void setAutoRead(boolean isLeft)
    {
        SharedPreferences pref = getSharedPreferences("setting", MODE_PRIVATE);
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            // Each orientation-and-hand pair has its own key: if the key exists the method
            // returns, otherwise the key is written so that the next call returns. For example,
            // the first portrait right-hand call writes the vertical-right key and shows the help;
            // the second returns at that check.
            if (isLeft && pref.contains("has_bookcontenthelp_vertical_left_shown"))
            {
                return;
            }
        }
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            if (isLeft)
            {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("has_bookcontenthelp_vertical_left_shown", false);
                editor.commit();
            }
        }
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            if (!isLeft && pref.contains("has_bookcontenthelp_vertical_right_shown"))
            {
                return;
            }
        }
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            if (!isLeft)
            {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("has_bookcontenthelp_vertical_right_shown", false);
                editor.commit();
            }
        }
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            if (isLeft && pref.contains("has_bookcontenthelp_horizontal_left_shown"))
            {
                return;
            }
        }
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            if (isLeft)
            {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("has_bookcontenthelp_horizontal_left_shown", false);
                editor.commit();
            }
        }
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            if (!isLeft && pref.contains("has_bookcontenthelp_horizontal_right_shown"))
            {
                return;
            }
        }
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            if (!isLeft)
            {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("has_bookcontenthelp_horizontal_right_shown", false);
                editor.commit();
            }
        }
        // A left-hand call has written its key by this point but returns without showing the help
        // view.
        if (isLeft)
        {
            return;
        }
        ReadHelpView helpView = (ReadHelpView) findViewById(R.id.read_view_help);
        helpView.setLeftMode(isLeft);
        helpView.setOrientation(getRequestedOrientation());
        helpView.setVisibility(View.VISIBLE);
    }

    /**
     * 发送语音通知
     */
    private void sendVoiceNotification()
    {
        // Builds the notification from the book title and current chapter name and passes it to
        // the voice service over IPC.
        VoiceNotificationBean notification = new VoiceNotificationBean();
        notification.setTitle(readModel.getBookInfo().getTitle());
        notification.setContent(readModel.getCurrentChapter().getName());
        notification.setIcon(getResources(), R.drawable.logo);
        try
        {
            voiceService.setNotificationBean(notification);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Page lines and their rectangles are generated before the content is read. Null content
     * closes voice mode with a toast; otherwise playback starts with type -1 and voice mode stays
     * open when it ends.
     */
    private void sendCurrentPageContent()
    {
        List<String> content = null;
        ((PageController) readModel).generatePageLines();
        ((PageController) readModel).generatePageLineRect();
        sendVoiceNotification();
        content = ((PageController) readModel).getCurrentPageContent();
        Logger.d(LOG, "【获取当前页内容】content is null=" + (content != null ? content.size() : 0));
        if (content == null)
        {
            showToast("当前页无法开启听书");
            try
            {
                voiceService.closeVoiceMode();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        } else
        {
            try
            {
                Logger.i(LOG, "getCurrentContent-------> " + content.get(0));
                voiceService.play(content, -1, 0, false);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 下载语音插件
     */
    private void downloadVoice()
    {
        Logger.d(LOG, "downloadVoice------------>>>>");
        // In paged mode the model's voice mode is closed and the service unbound before the
        // download popup is shown.
        if (readView != null)
        {
            ((PageController) readModel).closeVoiceMode();
            unbindVoiceService();
        }
        showDownloadPopup();
    }

    /**
     * Plays the current page with type -3. If no content can be had, a failure sentence is spoken
     * instead and voice mode closes when it ends.
     */
    private void loadingSuccess()
    {
        List<String> content = null;
        boolean closeWhenFinish = false;
        ((PageController) readModel).generatePageLines();
        ((PageController) readModel).generatePageLineRect();
        content = ((PageController) readModel).getCurrentPageContent();
        if (content == null)
        {
            content = new ArrayList<String>();
            content.add("内容获取失败，请稍后重试");
            closeWhenFinish = true;
            Logger.d(LOG, "【加载完成loadingSuccess】close=" + closeWhenFinish);
        }
        try
        {
            voiceService.play(content, -3, 0, closeWhenFinish);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 显示本书阅读结束
     */
    private void showReadFinished()
    {
        // Speaks the end-of-book sentence with type -2 and closes voice mode when it ends.
        List<String> content = new ArrayList<String>();
        content.add("恭喜您，本书已阅读结束");
        try
        {
            Logger.d(LOG, "【已经读取到本书最后一页】");
            voiceService.play(content, -2, 0, true);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void openSettings()
    {
        try
        {
            // Opens an external speaker-setting screen by package and action with a fixed request
            // code; if it cannot be started, the exception is printed.
            Intent intent = new Intent();
            intent.setPackage("com.iflytek.vflynote");
            intent.setAction("com.iflytek.vflynote.activity.speaker.SpeakerSetting");
            startActivityForResult(intent, 536870912);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isStatusBarShown()
    {
        // True only when the paged view is in voice mode. recordReadTime and getReadTimeType use
        // it to detect voice reading.
        if (readView != null)
        {
            return readView.isVoiceOpen();
        }
        return false;
    }

    @Override
    public boolean isOrientationLocked()
    {
        try
        {
            if (voiceService != null)
            {
                // Both this and isVolumeTurnPage report whether the voice service is playing, and
                // return false when it is not connected.
                return voiceService.isPlaying();
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVolumeTurnPage()
    {
        try
        {
            if (voiceService != null)
            {
                return voiceService.isPlaying();
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    // 获取当前页面的文字，同步
    @Override
    public void onPageChangedSync()
    {
        // Follows the same steps as sendCurrentPageContent: generate the lines, refresh the
        // notification, then play the page or close voice mode.
        List<String> content = null;
        ((PageController) readModel).generatePageLines();
        ((PageController) readModel).generatePageLineRect();
        sendVoiceNotification();
        content = ((PageController) readModel).getCurrentPageContent();
        Logger.d(LOG, "【获取当前页内容】content is null=" + (content != null ? content.size() : 0));
        if (content == null)
        {
            showToast("当前页无法开启听书");
            try
            {
                voiceService.closeVoiceMode();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        } else
        {
            try
            {
                Logger.i(LOG, "getCurrentContent-------> " + content.get(0));
                voiceService.play(content, -1, 0, false);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    // loading的文字
    @Override
    public void onLoadingStart()
    {
        setErrorType("normal");
        ((PageController) readModel).drawSelectLines(0);
    }

    /**
     * 根据不同的异常情况，进行提示
     *
     * @param errorStr
     */
    private void setErrorType(String errorStr)
    {
        sendVoiceNotification();
        List<String> content = new ArrayList<>();
        Logger.d(LOG, "接收到的errorType = " + errorStr);
        boolean closeWhenFinish;
        int type;
        // Codes: "normal" reads the current page with type -1 and closes at the end. "loading"
        // speaks a waiting sentence, type -2, and stays open. "loadError", "login_phone" and "pay"
        // speak their message with type -2 and close. Any other code gives an empty list, type -2,
        // and stays open.
        if ("normal".equals(errorStr))
        {
            ((PageController) readModel).generatePageLines();
            ((PageController) readModel).generatePageLineRect();
            content = ((PageController) readModel).getCurrentPageContent();
            closeWhenFinish = true;
            type = -1;
        } else if ("loading".equals(errorStr))
        {
            content.add("内容正在加载中");
            closeWhenFinish = false;
            type = -2;
        } else if ("loadError".equals(errorStr))
        {
            content.add("网络异常，请检查您的网络");
            Logger.d(LOG, "【内容加载失败】closeWhenFinish=" + true);
            closeWhenFinish = true;
            type = -2;
        } else if ("login_phone".equals(errorStr))
        {
            content.add("章节需要登录订阅后才能阅读");
            Logger.d(LOG, "【章节需要登录】closeWhenFinish=" + true);
            closeWhenFinish = true;
            type = -2;
        } else if ("pay".equals(errorStr))
        {
            content.add("章节需要订阅后才能阅读");
            Logger.d(LOG, "【章节需要购买】closeWhenFinish=" + true);
            closeWhenFinish = true;
            type = -2;
        } else
        {
            closeWhenFinish = false;
            type = -2;
        }
        // Only the "normal" branch can leave content null; it then speaks a failure sentence and
        // closes.
        if (content == null)
        {
            content = new ArrayList<>();
            content.add("内容获取失败");
            Logger.d(LOG, "【内容加载失败】closeWhenFinish = true");
            closeWhenFinish = true;
            type = -2;
        }
        Logger.d(LOG, "【页面加载完成】closeWhenFinish=" + closeWhenFinish);
        try
        {
            // Content is handed over only when the service is connected and already playing.
            if (voiceService != null && voiceService.isPlaying())
            {
                voiceService.play(content, type, 0, closeWhenFinish);
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread, so the voice service's events can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BaseEvent event)
    {
        if (event instanceof VoiceEvent)
        {
            VoiceEvent voiceEvent = (VoiceEvent) event;
            String code = voiceEvent.getCode();

            Logger.v(LOG, "【onEventMainThread】code=" + code);
            // The two progress codes are handled even when no paged view exists.
            if ("showProgressDialog".equals(code))
            {
                showLoading();
                return;
            }
            if ("cancelProgressDialog".equals(code))
            {
                cancelProgressDialog();
                return;
            }
            if (readView == null)
            {
                return;
            }
            // When voice mode is off, only readFinish, closeVoiceMode, getCurrentPageContent,
            // needDownloadVoice and speechError get through.
            if (!readView.isVoiceOpen() && !"readFinish".equals(code) && !"closeVoiceMode".equals(code) && !"getCurrentPageContent".equals(code) && !"needDownloadVoice".equals(code) && !"speechError".equals(code))
            {
                return;
            }
            if ("getCurrentPageContent".equals(code))
            {
                sendCurrentPageContent();
            } else if ("generatePageLines".equals(code))
            {
                ((PageController) readModel).generatePageLines();
            } else if ("generatePageLineRect".equals(code))
            {
                ((PageController) readModel).generatePageLineRect();
            } else if ("drawSlectLines".equals(code))
            {
                Logger.v(LOG, "onEventMainThread----->drawSlectLines");
                ((PageController) readModel).drawSelectLines(voiceEvent.getIndex());
            } else if ("loadNextPage".equals(code))
            {
                Logger.v(LOG, "onEventMainThread----->>>>>>loadNextPage");
                ((PageController) readModel).loadNextPage();
                ((PageController) readModel).invalidateView();
            } else if ("jumpNextChapter".equals(code))
            {
                // Jumps to the next chapter and notifies the model when the jump succeeds;
                // otherwise a "no next chapter" toast appears. jumpPreChapter mirrors this.
                boolean hasNext = readModel.jumpChapter(readModel.getChapter(true));
                if (hasNext)
                {
                    readModel.onNextChapter();
                } else
                {
                    showToast("没有下一章");
                }
            } else if ("jumpPreChapter".equals(code))
            {
                boolean hasNext = readModel.jumpChapter(readModel.getChapter(false));
                if (hasNext)
                {
                    readModel.onPreviousChapter();
                } else
                {
                    showToast("没有上一章");
                }
            } else if ("needDownloadVoice".equals(code))
            {
                downloadVoice();
            } else if ("openVoiceMode".equals(code))
            {
                ((PageController) readModel).generatePageLines();
                ((PageController) readModel).generatePageLineRect();
            } else if ("loadPageEnd".equals(code))
            {
                setErrorType(voiceEvent.getErrorType());
            } else if ("closeVoiceMode".equals(code))
            {
                Logger.v(LOG, "【已经接收到关闭听书模式通知】");
                // Voice time is flushed first. If the reader was in up-down mode before voice,
                // that mode is restored and the reader rebuilt; otherwise only the model leaves
                // voice mode. The service is unbound in both cases.
                accumulateReadTime();
                resetSegmentStart();
                if (PageTurnMode.MODE_UPDOWN == autoPageMode)
                {
                    ReadSettings.getInstance().setPageMode(PageTurnMode.MODE_UPDOWN.ordinal());
                    refreshPageMode();
                } else
                {
                    ((PageController) readModel).closeVoiceMode();
                }
                showToast("已退出听书模式");
                unbindVoiceService();
            } else if ("readFinish".equals(code))
            {
                showReadFinished();
            } else if ("loadingContentSuccess".equals(code))
            {
                Logger.d(LOG, "接收到了绘制loading页面--已完成");
                loadingSuccess();
            } else if ("closeEnsureDialog".equals(code))
            {

            } else if ("removedPackage".equals(code))
            {
                menuController.jumpToChapter();
            } else if ("hasNext".equals(code))
            {
                showToast("没有下一章");
            } else if ("speechError".equals(code))
            {
                // With three or more errors the toast asks for device feedback; otherwise it asks
                // the user to choose a voice. Both paths close voice mode, open the speaker
                // settings, unbind the service and clear the voice state.
                int errorCount = ((PageController) readModel).getSpeechErrorCount();
                if (errorCount >= 3)
                {
                    showToast("出现异常,请将机型反馈给我们,悦读坊会尽快解决问题");
                } else
                {
                    showToast("请先选择机型");
                }
                ((PageController) readModel).closeVoiceMode();
                openSettings();
                unbindVoiceService();
                ((PageController) readModel).clearVoiceState();
            }
        } else if (event instanceof FinishEvent)
        {
            finish();
        }
    }

    private void finishReader()
    {
        // Finishes, then applies ActivityTransition's exit transition.
        finish();
        ActivityTransition.finish(this);
    }

    private void exitReader()
    {
        finishReader();
    }

    @Override
    public void onBackPressedCallback()
    {
        // Records the model's read time; resetSettings calls this too.
        recordReadTime(readModel.getReadTime());
    }

    @Override
    public void resetSettings()
    {
        onBackPressedCallback();
    }


    /**
     * Adds the time since the segment started and restarts the segment. For example, a segment
     * start of 10 000 and a current time of 70 000 add 60 000 ms.
     */
    private void accumulateReadTime()
    {
        long delta = System.currentTimeMillis() - segmentStartMillis;
        readElapsedMillis += delta;
        segmentStartMillis = System.currentTimeMillis();
    }

    private void pauseReadTimer()
    {
        // Auto-turn time is built from segments, while manual time comes from the model. When
        // readView is null, upDownView is the view that is asked.
        if (readView != null ? readView.isAutoTurning() : upDownView.isAutoTurning())
        {
            accumulateReadTime();
            resetSegmentStart();
        } else {
            recordReadTime(readModel.getReadTime());
        }
    }


    private void resetSegmentStart()
    {
        // Records readElapsedMillis as one entry. recordReadTime zeroes it and restarts the
        // segment when it adds an entry.
        recordReadTime(readElapsedMillis);
    }

    /**
     * Turns a duration in milliseconds into ReadTime records stamped from lastRecordDate to now.
     * The user id must parse as an int.
     */
    private void recordReadTime(long last) {
        if ("0".equals(UserSession.getUserId()) || readModel.isLoadingState()) {
            return;
        }
        int readTimeS = (int) (last / 1000L);
        // Under 5 seconds nothing is stored and no counter is reset, so the time carries over into
        // the next call.
        if (readTimeS < 5) {//小于5秒钟不计时
            return;
        }
        // During auto turning or voice reading, one record is capped at 7200 seconds.
        if ((readView != null ? readView.isAutoTurning() : upDownView.isAutoTurning()) || isStatusBarShown())//自动翻页或语音朗读
        {
            if (readTimeS > 7200)//大于2个小时按2个小时算
            {
                readTimeS = 7200;
            }
        }
        String totalDate = DateUtil.format(DateUtil.Format.FORMAT_7);
        String totalDay = DateUtil.format(DateUtil.Format.FORMAT_3);
        // Across midnight the time is split in two: 301 s becomes 150 s ending 23:59:59 on the old
        // day and 151 s starting 00:00:00 on the new day.
        if (lastRecordDay != null && !lastRecordDay.equals(totalDay)) {
            int readTimeS1 = readTimeS / 2;
            readTimes.add(new Entity.ReadTime(Integer.valueOf(UserSession.getUserId()).intValue(), lastRecordDate, lastRecordDay + " 23:59:59", readTimeS1, getReadTimeType(), getBookId()));
            readTimes.add(new Entity.ReadTime(Integer.valueOf(UserSession.getUserId()).intValue(), totalDay + " 00:00:00", totalDate, readTimeS - readTimeS1, getReadTimeType(), getBookId()));
        } else {
            readTimes.add(new Entity.ReadTime(Integer.valueOf(UserSession.getUserId()).intValue(), lastRecordDate, totalDate, readTimeS, getReadTimeType(), getBookId()));
        }
        lastRecordDate = totalDate;
        lastRecordDay = totalDay;
        readElapsedMillis = 0L;
        segmentStartMillis = System.currentTimeMillis();
        readModel.resetReadTime();
    }

    private void uploadReadTimes()
    {
        // Uploads the model's current read time together with any records already pending.
        uploadReadTime(readModel.getReadTime());
    }

    private void uploadReadTime(long last) {
        Logger.v(LOG, "uploadReadTime------------------------->");
        // Applies the same user and loading guards as recordReadTime, then records the last
        // period.
        if ("0".equals(UserSession.getUserId()) || readModel.isLoadingState()) {
            return;
        }
        recordReadTime(last);
        if (NetworkUtil.isConnected()) {
            // Records stored earlier by AppManager are merged with the new ones into a single JSON
            // body.
            List temp = AppManager.get().getReadTimes();
            String t;
            if (temp != null) {
                temp.addAll(readTimes);
                t = new Gson().toJson(temp);
            } else {
                t = new Gson().toJson(readTimes);
            }
            // A copy is taken because readTimes is cleared below, before the callback runs.
            // Success deletes the stored records; failure stores the copy.
            final List<Entity.ReadTime> pending = new ArrayList<>(readTimes);
            WebWrapper.uploadReadTime(new WebWrapper.UploadReadTimeReq(UserSession.getUserId(), t),
                    new WebWrapper.UploadReadTimeCb() {
                        @Override
                        public void onUploadReadTime(int resultCode, WebWrapper.UploadReadTimeRsp rsp) {
                            if (resultCode == 0 && rsp != null && rsp.Code == 0) {
                                AppManager.getWeakHandler().deleteReadTimes();
                                Logger.v(LOG,
                                        "uploadReadTime------>upload read time success---->" + pending.size() + ", " + rsp.Code + ", " + rsp.Data + ", " + rsp.Attachments);
                                return;
                            }
                            AppManager.getWeakHandler().insertReadTimes(pending);
                        }
                    });
        } else {
            // Offline, the records go straight into local storage.
            AppManager.getWeakHandler().insertReadTimes(readTimes);
        }
        readTimes.clear();
    }

    /**
     * Type 4 means auto turning and 6 means voice reading; otherwise it is mapped from the page
     * mode. Modes 1, 2, 4 and 5 give 1, 3, 5 and 2, and any other mode gives 0. For example, page
     * mode 2 is stored as type 3.
     */
    private int getReadTimeType() {
        if (readView != null ? readView.isAutoTurning() : upDownView.isAutoTurning())//自动翻页
        {
            return 4;
        }
        if (isStatusBarShown())//语音朗读
        {
            return 6;
        }
        int turnMode = ReadSettings.getInstance().getPageMode();
        int type = 0;
        switch (turnMode) {
            case 1:
                type = 1;
                break;
            case 2:
                type = 3;
                break;
            case 4:
                type = 5;
                break;
            case 5:
                type = 2;
                break;
            default:
                break;
        }
        return type;
    }

    private void showDownloadPopup()
    {
        // The popup view and its listeners are built only once and reused on later calls.
        if (voiceDownloadView == null)
        {
            voiceDownloadView = LayoutInflater.from(ReadActivity.this).inflate(R.layout.read_voice_plugin_download, null);
            downloadButton = (Button) voiceDownloadView.findViewById(R.id.read_voice_plugin_download_btn);
            closeImage = (ImageView) voiceDownloadView.findViewById(R.id.read_voice_plugin_download_x);
            popContentLayout = (LinearLayout) voiceDownloadView.findViewById(R.id.pop_content_layout);
            nightMask = voiceDownloadView.findViewById(R.id.pop_night);
            ViewTreeObserver observer = popContentLayout.getViewTreeObserver();
            if (observer.isAlive())
            {
                // Once the layout has run, the listener removes itself, choosing the removal call
                // by API level, and sizes the night mask to the content's measured height.
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        {
                            popContentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else
                        {
                            popContentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, popContentLayout.getHeight());
                        nightMask.setLayoutParams(lp);
                    }
                });
            }
            closeImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (popupWindow != null)
                    {
                        popupWindow.dismiss();
                    }
                }
            });
            downloadButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The button acts on the current state, and each branch moves the state on.
                    switch (downloadState)
                    {
                        case DOWNLOAD: {
                            if (SpeechUtility.getUtility() != null)
                            {
                                startDownload(SpeechUtility.getUtility().getComponentUrl());
                            } else
                            {
                                ToastUtil.show("正在初始化中，请稍后重试");
                            }
                            break;
                        }
                        // Tapping during a download cancels it, returns to DOWNLOAD, and shows the
                        // percentage reached on a continue label.
                        case STOP: {
                            downloadState = DownloadState.DOWNLOAD;
                            downloadButton.setText("继续下载（" + downloadPercent + "%）");
                            DownloadManager.getInstance(getApplicationContext()).cancel(SpeechUtility.getUtility().getComponentUrl());
                            break;
                        }
                        case INSTALL: {
                            if (popupWindow != null)
                            {
                                popupWindow.dismiss();
                            }
                            installApk();
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }
        if (popupWindow == null)
        {
            popupWindow = new PopupWindow(voiceDownloadView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Dismissal remembers the state, unless it is INSTALL, so a later reopening resumes
            // the same label.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    if (downloadState != DownloadState.INSTALL)
                    {
                        lastDownloadState = downloadState;
                    }
                }
            });
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.bottomEnterExit);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        // On each showing, the package file decides the state: if it exists the button installs,
        // otherwise the remembered state is restored.
        if (!isFinishing())
        {
            setNightMaskVisible(ReaderSettings.getInstance().isNightMode());
            File downloadDir = new File(Environment.getExternalStorageDirectory(), "nornenex/download");
            if (!new File(downloadDir, apkFileName).exists())
            {
                downloadState = lastDownloadState;
                downloadButton.setText("下载(15.4M)");
            } else
            {
                downloadState = DownloadState.INSTALL;
                downloadButton.setText("安装");
            }
            popupWindow.showAtLocation(voiceDownloadView, Gravity.BOTTOM, 0, 0);
        }
    }

    private void setNightMaskVisible(boolean isNightMode)
    {
        try
        {
            if (isNightMode)
            {
                nightMask.setVisibility(View.VISIBLE);
            } else
            {
                nightMask.setVisibility(View.GONE);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Requires a connection and external storage. The state becomes STOP so a second tap cancels,
     * and the package is saved to nornenex/download on external storage under apkFileName.
     */
    private void startDownload(String voiceUrl)
    {
        if (!NetworkUtil.isConnected())
        {
            ToastUtil.show("网络异常");
            return;
        }
        if (!NetworkUtil.isSdCardAvailable())
        {
            ToastUtil.show("请先插入SD卡");
            return;
        }
        downloadState = DownloadState.STOP;
        downloadButton.setText("暂停（" + downloadPercent + "%）");
        // The listener is created once and reused; the button label follows progress through
        // DownloadReceiver broadcasts.
        if (downloadListener == null)
        {
            downloadListener = new ButtonDownloadListener(downloadButton);
        }
        DownloadManager manager = DownloadManager.getInstance(getApplicationContext());
        manager.setMaxTaskCount(10);
        manager.download(voiceUrl, Environment.getExternalStorageDirectory().getAbsolutePath() + "/nornenex/download",
                apkFileName, downloadListener);
    }

    /**
     * Opens the package installer for the downloaded file, or shows a "file damaged" toast if the
     * file is missing.
     */
    public void installApk()
    {
        Logger.d(LOG, "install");
        try
        {
            File downloadDir = new File(Environment.getExternalStorageDirectory(), "nornenex/download");
            File downloadApk = new File(downloadDir, apkFileName);
            if (downloadApk.exists())
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri fileUri;
                // From API 24 a content URI is used, through the FileProvider authority
                // packageName + ".provider", with read and write grants; older versions use a file
                // URI.
                if (Build.VERSION.SDK_INT >= 24)
                {
                    fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", downloadApk);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else
                {
                    fileUri = Uri.fromFile(downloadApk);
                }
                i.setDataAndType(fileUri, "application/vnd.android.package-archive");
                startActivity(i);
            } else
            {
                ToastUtil.show("文件已损坏");
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private void pauseExtras()
    {

    }

    @Override
    public void refreshPage()
    {

    }

    @Override
    public String getBookTitle()
    {
        return null;
    }

    @Override
    public void setAutoTurnDelay(int delay)
    {

    }

    @Override
    public void setTurnPageSound(boolean enabled)
    {

    }

    @Override
    public void onItemChanged(boolean nextOrPre)
    {

    }

    @Override
    public float getFontScale()
    {
        return 0.0F;
    }

    /**
     * Passed to DownloadManager.download and keeps the button it was built with.
     */
    class ButtonDownloadListener implements DownloadCallback
    {

        public Button downloadButton;

        public ButtonDownloadListener(Button button)
        {
            this.downloadButton = button;
        }

        @Override
        public void onDownloadSuccess(File file)
        {

        }

        @Override
        public void onDownloadProgress(String url, int percentage)
        {

        }

    }

    /**
     * States of the download button: DOWNLOAD starts or continues, STOP means a download is
     * running, INSTALL means the file is complete.
     */
    enum DownloadState
    {
        DOWNLOAD, STOP, INSTALL
    }

    /**
     * Runs on ioExecutor and posts to handler for everything that touches the UI.
     */
    class LocalBookLoader implements Runnable
    {

        @Override
        public void run()
        {
            // The loading message carries its text in obj, so the progress window shows that text
            // instead of the default resource.
            Message message = Message.obtain();
            message.what = MSG_SHOW_LOADING;
            message.obj = "正在加载...";
            handler.sendMessage(message);
            Logger.v(LOG, "LocalBookLoader----111111111111----->" + "local book");
            // A valid model is loaded and readied, and a pending voice request is then resumed. An
            // invalid one shows a toast and finishes the screen.
            if (readModel.isValid())
            {
                readModel.onLoad();
                readModel.onReady();
                if (voiceResumePending)
                {
                    handler.sendEmptyMessage(MSG_VOICE_RESUME);
                }
            } else
            {
                showToast("书籍打开失败！");
                finish();
            }
            // The progress window is hidden on both paths.
            handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
        }

    }

    /**
     * Registered by registerDownloadReceiver for the login-success and download-progress actions.
     */
    class DownloadReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action == null)
            {
                return;
            }
            if (action.equals("com.nornenex.loginsuccess"))
            {
                // Only a login started from source 101 reloads the model.
                if (intent.getIntExtra("to_login_page_src", -1) == 101)
                {
                    Logger.v(LOG, "ReadBroadcastReceiver----onReceive------------>login_phone button click");
                    readModel.onLoginSuccess();
                }
            } else
                if ("com.nornenex.downloading.yuji".equals(action))
            {
                // The "finished" extra is a percentage. The label keeps its verb (continue or
                // pause) for the current state and updates the number.
                int percentage = intent.getIntExtra("finished", 0);
                downloadPercent = percentage;
                if (downloadState == DownloadState.DOWNLOAD)
                {
                    downloadButton.setText("继续下载（" + percentage + "%）");
                } else
                    if (downloadState == DownloadState.STOP)
                {
                    downloadButton.setText("暂停（" + percentage + "%）");
                }
                // At 100% the state becomes INSTALL before the popup is dismissed, so the dismiss
                // listener does not overwrite lastDownloadState.
                if (percentage >= 100)
                {
                    downloadState = DownloadState.INSTALL;
                    if (popupWindow != null)
                    {
                        popupWindow.dismiss();
                    }
                }
            }
        }

    }

}
