/*
 * Runs the bookshelf screen: a three-page ViewPager holding the history, favourites and local
 * shelf views, a drop-down settings menu, and a batch-edit mode shared with the main activity's
 * batch bar. Clicks, shelf views, network callbacks and worker threads all report through
 * handleMessage2, which sends each event to the shelf matching currentTabIndex. currentTabIndex
 * comes from the saved state and then changes only when the pager comes to rest, so menus, batch
 * mode and book opening follow the settled page. Display choices persist in the "setting"
 * preferences. After a delete or move, folder counts are rebuilt on a worker thread, which posts a
 * completion message back.
 */
package com.nornenex.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals;
import com.nornenex.account.UserSession;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.base.XXSYFragmentBase;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookshelf.BookActionListener;
import com.nornenex.bookshelf.views.BaseShelfView;
import com.nornenex.bookshelf.views.FavShelfView;
import com.nornenex.bookshelf.views.HistoryShelfView;
import com.nornenex.bookshelf.views.LocalShelfView;
import com.nornenex.theme.SkinLoader;
import com.nornenex.thirdplatform.share.UmengAnalytics;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Pager listener and book-action listener. bindClickListeners registers it with the main activity
 * so the end of the open-book animation reaches onBookAction.
 */
public class XXSYBookShelfFragment extends XXSYFragmentBase
        implements ViewPager.OnPageChangeListener , BookActionListener {
    /**
     * Page views in pager order: history, favourites, local. MyPagerAdapter indexes this list by
     * position, so the order must match the TAB_ constants.
     */
    private ArrayList<View> pageViews = new ArrayList<View>();
    private TextView cancelEditText;
    private ViewPager bookshelfViewPager;
    /**
     * Pager positions of the three shelves. Every tab switch in this class compares
     * currentTabIndex or the pager's current item with these values.
     */
    public static final int TAB_HISTORY = 0;
    public static final int TAB_FAV = 1;
    public static final int TAB_LOCAL = 2;

    /**
     * Message codes follow one another from the base value, so handleMessage2 can tell them apart.
     * The private ones are sent and handled only inside this class.
     */
    private static final int MSG_BOOKSHELF_BASE = 33619968;
    public static final int MSG_GET_BOOKCASE = 33619969;
    public static final int MSG_HIDE_BOTTOM_LAYOUT = 33619970;
    public static final int MSG_DELETE_MSG = 33619971;
    public static final int MSG_MOVE_MSG = 33619972;
    public static final int MSG_SELECT_ALL_MSG = 33619973;
    public static final int MSG_CANCEL_ALL_MSG = 33619974;
    public static final int MSG_SHELF_RECOMMEND = 33619975;
    public static final int MSG_FAV_ADD_BOOK = 33619976;
    public static final int MSG_UPDATE_LOCAL_VIEW_RSP = 33619977;
    public static final int MSG_JOIN_IN_FAV = 33619978;
    public static final int MSG_CLOSE_ANIMATION_REFRESH_HISTORY = 33619979;
    public static final int MSG_FAV_ADD_SUCCESS = 33619980;
    public static final int MSG_FAV_ADD_FAIL = 33619981;
    public static final int MSG_FAV_ADD_FAIL_HINT = 33619982;
    public static final int MSG_BATCH_FAV_FAIL = 33619983;
    public static final int MSG_HIDE_FAV_CATEGORY_LAYOUT = 33619984;
    private static final int MSG_MOVE_FAV_DONE = 33619985;
    private static final int MSG_BATCH_DELETE_OK = 33619986;
    private static final int MSG_SHELF_RECOMMEND_RSP = 33619987;

    /**
     * Log configuration shared by every Logger call in this class; the tag is the class's simple
     * name.
     */
    private static final Logger.LogConfig LOGGER = new Logger.LogConfig() {
        @Override
        public String tag() {
            return XXSYBookShelfFragment.class.getSimpleName();
        }
        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Package-level static accessors expose the logger, the pager and the folder chooser without
     * making those members public.
     */
    static Logger.LogConfig getLogTag() {
        return LOGGER;
    }

    static ViewPager getViewPager(XXSYBookShelfFragment fragment) {
        return fragment.bookshelfViewPager;
    }

    static void invokeShowFolderChooser(XXSYBookShelfFragment fragment) {
        fragment.showFolderChooser();
    }

    /**
     * ll_fav_menu, rootLayout, view_pop and the other menu widgets stay null until toggleMenu
     * first binds them; the hide and show helpers check for null for that reason.
     */
    private LinearLayout menuLayout;
    private MyPagerAdapter adapterPager;
    private String[] tabLabels;
    /**
     * Index of the settled page. It is saved in onSaveInstanceState and updated in
     * onPageScrollStateChanged, not while a swipe is still moving.
     */
    private int currentTabIndex;
    private ImageView shelfBgImg;
    private ImageView shelfTitleBg;
    private LinearLayout hintLayout;
    /**
     * Replacement scroller installed into the pager by reflection in initTabs.
     */
    private ShelfScroller scroller = null;
    private boolean batchMode = false;
    private SharedPreferences settingPrefs;
    /**
     * Loaded from the "bookshelf_grid_mode" key and flipped by toggleGridMode. Defaults to false
     * when the key is absent.
     */
    private boolean bListMode;
    private boolean bRecommend = false;
    private boolean openAnim = true;
    private TextView tvViewMode;
    private SharedPreferences sharedFirst;
    private Entity.User user;
    private RelativeLayout mainLayout;
    private FrameLayout mainTitle;
    private View rootView;
    private Animation menuAmShow;
    private Animation menuAmGone;
    private LinearLayout ll_batch_manage;
    private LinearLayout ll_view_mode;
    private LinearLayout ll_sort;
    private LinearLayout ll_sort_time;
    private LinearLayout ll_sort_name;
    private LinearLayout ll_folder;
    private LinearLayout ll_recommend;
    private ImageView iv_recommend;
    private ImageView iv_folder;
    private LinearLayout ll_anim;
    private ImageView iv_anim;
    private View rootLayout;
    /**
     * Target folder picked in showFolderChooser's dialog. The move worker thread reads it later,
     * so it must be set before the move message arrives.
     */
    private Entity.BookFolder currentFolder;
    private FavShelfView favShelfView;
    private HistoryShelfView historyShelfView;
    private LocalShelfView localShelfView;
    /**
     * Cached folders of the logged-in user. Several methods replace the reference with a fresh
     * database read instead of editing it in place.
     */
    private List<Entity.BookFolder> folderList = new ArrayList<Entity.BookFolder>();
    private View view_pop;
    /**
     * A single loading dialog, created by the first showProgress call and reused by every later
     * progress message.
     */
    com.nornenex.view.autolayout.LoadingDialog progressDialog = null;
    /**
     * The book database: folders and favourites.
     */
    private DatabaseHelper readConfig;

    /**
     * Reads preferences and the database helper first, then binds views, builds the tabs and
     * attaches listeners. initTabs needs the helper, and views bound in initViews, so the order
     * matters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.debug(LOGGER, "bookshelf fragment oncreatview");
        rootView = inflater.inflate(R.layout.bookshelf, container, false);
        readConfig = AppManager.getWeakHandler();
        settingPrefs = activity.getSharedPreferences("setting", 0);
        sharedFirst = activity.getSharedPreferences("guide", 0);
        // The saved view mode, the recommendation switch and the animation switch are read once
        // here; the menu handlers flip and re-save them later.
        bListMode = settingPrefs.getBoolean("bookshelf_grid_mode", false);
        bRecommend = settingPrefs.getBoolean("bookshelf_recommend", false);
        // 默认打开动画显示
        openAnim = settingPrefs.getBoolean("open_anim", true);

        UmengAnalytics.onEvent(activity, "shelf_total");
        // Sends an analytics event only when the stored mode is false, the default.
        if (!bListMode) {
            UmengAnalytics.onEvent(activity, "shelf_list_mode_total");
        }

        // After a recreation the pager reopens on the saved tab; otherwise the field keeps its
        // default of TAB_HISTORY.
        if (savedInstanceState != null) {
            currentTabIndex = savedInstanceState.getInt("currentTabIndex", TAB_HISTORY);
        }

        // initViews must run before initTabs, which uses hintLayout and bookshelfViewPager.
        // bindClickListeners needs menuLayout and cancelEditText.
        initViews(rootView);
        initTabs(inflater);
        bindClickListeners();

        return rootView;
    }

    private void initViews(View view) {
        menuLayout = (LinearLayout) view.findViewById(R.id.menu);
        bookshelfViewPager = (ViewPager) view.findViewById(R.id.bookshelf_viewpager);
        cancelEditText = (TextView) view.findViewById(R.id.cancel_edit);
        mainLayout = (RelativeLayout) view.findViewById(R.id.bookshelf_main);
        mainTitle = (FrameLayout) view.findViewById(R.id.bookshelf_title);
        shelfBgImg = (ImageView) view.findViewById(R.id.shelf_bg);
        tvViewMode = (TextView) view.findViewById(R.id.view_mode_text);
        hintLayout = (LinearLayout) view.findViewById(R.id.hint_dot_layout);
    }

    /**
     * Builds the three shelf views, fills the adapter, installs the custom scroller, starts the
     * first favourites load and, when online, asks for recommendations.
     */
    private void initTabs(LayoutInflater inflater) {
        if (folderList == null)
            folderList = new ArrayList<Entity.BookFolder>();
        tabLabels = activity.getResources().getStringArray(R.array.shelf_tab);
        user = UserSession.getUser();

        // Folders are read from the database only for a logged-in user. A guest keeps the empty
        // list.
        if (user.bLogin)
            folderList = readConfig.getBookFolders(user.Id);

        // The guide dots show until the user first taps the menu button, which stores false under
        // "history_guide".
        if (isHistoryGuideFirst()) {
            hintLayout.setVisibility(View.VISIBLE);
        }

        // Each shelf view gets its own tab index, matching its position in pageViews.
        historyShelfView = new HistoryShelfView(activity, TAB_HISTORY);
        favShelfView = new FavShelfView(activity, TAB_FAV);
        localShelfView = new LocalShelfView(activity, TAB_LOCAL);

        // The history shelf's view is added first, so it sits at position TAB_HISTORY.
        View viewWifi = historyShelfView.getView();

        pageViews.add(viewWifi);
        pageViews.add(favShelfView.getView());
        pageViews.add(localShelfView.getView());

        // The favourites load once here, from the database and then the server. History loads
        // in onResume, the local books when their tab is first shown (resetTabMenus).
        favShelfView.refreshFavorites(false);

        // The adapter must be attached before setCurrentItem, or the restored index has no page to
        // select.
        adapterPager = new MyPagerAdapter();
        bookshelfViewPager.setAdapter(adapterPager);
        bookshelfViewPager.setOnPageChangeListener(this);
        // currentTabIndex starts at 0 (TAB_HISTORY) unless restored from the saved state.
        bookshelfViewPager.setCurrentItem(currentTabIndex);

        // Replace the pager's scroller so page switches use a fixed duration
        try {
            scroller = new ShelfScroller(bookshelfViewPager.getContext());
            // Swaps ViewPager's private mScroller field for ShelfScroller. If the field can't be
            // found or set, the error is logged and the pager keeps its default scroller.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(bookshelfViewPager, scroller);
            if(bookshelfViewPager.getAdapter() == null)
                throw new IllegalStateException("ViewPager does not have adapter instance.");
        } catch (NoSuchFieldException e) {
            Logger.error(LOGGER, "Filed exception: " + e);
        } catch (IllegalArgumentException e) {
            Logger.error(LOGGER, "Filed exception: " + e);
        } catch (IllegalAccessException e) {
            Logger.error(LOGGER, "Filed exception: " + e);
        }

        // Without a connection no recommendation request is made; the menu toggle or
        // MSG_SHELF_RECOMMEND can request one later.
        if (NetworkUtil.isNetworkConnected()) {
            requestShelfRecommend();
        }
    }

    /**
     * Sends the recommendation request with the session id. The callback forwards the response
     * through sendMessage instead of touching views, and only when the call, the response code and
     * a non-empty Data list all succeed. Anything else is silently dropped.
     */
    private void requestShelfRecommend() {
        WebWrapper.GetShelfRecommendReq req = new WebWrapper.GetShelfRecommendReq(
                UserSession.getSessionId(activity));
        XXSYBookShelfFragment fragment = this;
        WebWrapper.getShelfRecommend(req, new WebWrapper.GetShelfRecommendCb() {
            @Override
            public void onGetShelfRecommend(int code,
                                            WebWrapper.GetShelfRecommendRsp rsp) {
                if (code == 0 && rsp != null &&
                        rsp.Code == 0 &&
                        rsp.Data != null && rsp.Data.size() > 0) {
                    fragment.sendMessage(MSG_SHELF_RECOMMEND_RSP, rsp);
                }
            }
        });
    }

    /**
     * Stores the guide flag in the "guide" preferences; commit writes it synchronously before
     * returning.
     */
    private void saveHistoryGuide(boolean b) {
        SharedPreferences.Editor editor = sharedFirst.edit();
        editor.putBoolean("history_guide", b);
        editor.commit();
    }

    /**
     * Defaults to true, so the hint shows until saveHistoryGuide(false) has been called once.
     */
    private boolean isHistoryGuideFirst() {
        return sharedFirst.getBoolean("history_guide", true);
    }

    /**
     * The cast requires the host to be XXSYMainActivity. Its batch bar and book-action callbacks
     * depend on this registration.
     */
    private void bindClickListeners() {
        menuLayout.setOnClickListener(this);
        cancelEditText.setOnClickListener(this);
        ((XXSYMainActivity)activity).setBookActionListener(this);
    }

    /**
     * Saves the settled tab so onCreateView can reopen the same page.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("currentTabIndex", this.currentTabIndex);

        Logger.info(LOGGER, "onSaveInstanceState: currentTabIndex:" + currentTabIndex);

        super.onSaveInstanceState(outState);
    }

    /**
     * Storage permission asked by the local shelf (its request codes), forwarded by the main
     * activity: once granted, the scan or the Wi-Fi transfer starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (localShelfView != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            localShelfView.onPermissionGranted(requestCode);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Consumes static flags that other screens set while this fragment was hidden. Each flag is
     * cleared after use so the refresh runs once.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(LOGGER, "onResume: XXSYBookShelf: refreshHistory:" + HistoryShelfView.sTestMode + ";refreshFav:" + FavShelfView.listItemClicked);
        if(HistoryShelfView.sTestMode) {
            Logger.debug(LOGGER, "refresh history view.");
            historyShelfView.reloadBooks();
            HistoryShelfView.sTestMode = false;
        }
        // The favourites flag is consumed only when that tab is showing; otherwise it stays set,
        // and resetTabMenus consumes it when the tab is reached.
        if(FavShelfView.listItemClicked && currentTabIndex == TAB_FAV) {
            Logger.debug(LOGGER, "refresh fav view.");
            favShelfView.refreshFavList();
            FavShelfView.listItemClicked = false;
        }
        if(LocalShelfView.isReading) {
            Logger.debug(LOGGER, "refresh local view.");
            localShelfView.setImportMode(true);
            LocalShelfView.isReading = false;
        }
        // The history layout is refreshed only when this pager shows history and the main activity
        // reports the shelf tab.
        if(bookshelfViewPager != null && currentTabIndex == TAB_HISTORY && ((XXSYMainActivity)this.activity).getCurrentTabIndex() == XXSYMainActivity.BOOK_SHELF_TAB_INDEX) {
            historyShelfView.initViews();
        }
        if(currentTabIndex == TAB_FAV) {
            favShelfView.onResumeRefresh();
        }
    }

    /**
     * Runs each time the pager comes to rest and sets up the menu area and the shelf state for the
     * page now showing.
     */
    private void resetTabMenus() {
        switch (currentTabIndex) {
            case TAB_HISTORY:
                hideFavMenuLayout();
                historyShelfView.initViews();
                break;
            case TAB_FAV:
                showFavSortMenu();
                favShelfView.setEditState(false);
                if(FavShelfView.listItemClicked) {
                    Logger.debug(LOGGER, "abortAnimation------" + "refresh fav view.");
                    favShelfView.refreshFavList();
                    FavShelfView.listItemClicked = false;
                }
                break;
            case TAB_LOCAL:
                hideFavSortLayout();
                localShelfView.setImportMode(false);
                break;
            default:
                break;
        }
    }

    private LinearLayout ll_fav_menu;

    /**
     * Binds the menu widgets and their click handlers on the first call, then toggles the menu.
     * Opening plays the open animation and syncs the item states when it ends; closing here is
     * instant, unlike hideMenu.
     */
    private void toggleMenu() {
        if (rootLayout == null) {
            rootLayout = rootView.findViewById(R.id.bookshelf_menu);

            ll_batch_manage = (LinearLayout) rootView.findViewById(R.id.batch_manage);
            ll_fav_menu = (LinearLayout) rootView.findViewById(R.id.fav_show_menu_layout);
            ll_view_mode = (LinearLayout) rootView.findViewById(R.id.view_mode);
            ll_sort = (LinearLayout) rootView.findViewById(R.id.sort_fav);
            ll_sort_time = (LinearLayout) rootView.findViewById(R.id.sort_updatetime);
            ll_sort_name = (LinearLayout) rootView.findViewById(R.id.sort_name);
            ll_folder = (LinearLayout) rootView.findViewById(R.id.folder_priority);
            iv_folder = (ImageView) rootView.findViewById(R.id.folder_priority_img);

            view_pop = rootView.findViewById(R.id.bookshelf_menu_content);

            ll_recommend = (LinearLayout) rootView.findViewById(R.id.recommend_layout);
            iv_recommend = (ImageView) rootView.findViewById(R.id.recommend_img);
            ll_anim = (LinearLayout) rootView.findViewById(R.id.open_anim);
            iv_anim = (ImageView) rootView.findViewById(R.id.open_anim_img);

            rootLayout.setOnClickListener(this);
            ll_batch_manage.setOnClickListener(this);
            ll_sort.setOnClickListener(this);
            ll_sort_name.setOnClickListener(this);
            ll_sort_time.setOnClickListener(this);
            ll_folder.setOnClickListener(this);
            ll_recommend.setOnClickListener(this);
            ll_view_mode.setOnClickListener(this);
            ll_anim.setOnClickListener(this);
        }

        if (rootLayout.getVisibility() == View.GONE) {

            rootLayout.setVisibility(View.VISIBLE);
            view_pop.setVisibility(View.VISIBLE);

            // The animation and its listener are created once and reused. The listener reads
            // bRecommend, openAnim and currentTabIndex when the animation ends, not when it was
            // built.
            if (menuAmShow == null) {
                menuAmShow = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.anim_menu_open);
                menuAmShow.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        updateViewModeText();
                        iv_recommend.setSelected(bRecommend);
                        iv_anim.setSelected(openAnim);
                        // The favourites tab shows the sort and folder items; the other tabs hide
                        // them.
                        if (currentTabIndex == TAB_FAV) {
                            showFavSortMenu();
                        } else if (currentTabIndex == TAB_LOCAL){
                            hideFavSortLayout();
                        } else {
                            hideFavMenuLayout();
                        }
                    }
                });
            }
            view_pop.startAnimation(menuAmShow);
        } else if (rootLayout.getVisibility() == View.VISIBLE) {

            rootLayout.setVisibility(View.GONE);
            view_pop.setVisibility(View.GONE);
        }

    }

    /**
     * Reports whether the settings menu is open. It returns false until toggleMenu has bound
     * rootLayout.
     */
    public boolean isEditing() {

        if (rootLayout != null && rootLayout.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * Closes the menu with the close animation. The views are hidden only when the animation ends,
     * and nothing happens if the menu is already closed.
     */
    private void hideMenu() {

        if(isEditing()) {
            if(menuAmGone == null) {
                menuAmGone = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.anim_menu_close);
                menuAmGone.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rootLayout.setVisibility(View.GONE);
                        view_pop.setVisibility(View.GONE);
                    }
                });
            }
            view_pop.startAnimation(menuAmGone);
        }
    }

    /**
     * Builds a text report of Tinker's patch state and shows it in a cancelable dialog. The loaded
     * branch adds the patch's package config and ROM space; the other branch reads the manifest
     * Tinker ID. Always returns true.
     */
    public boolean showPatchInfoDialog(final Context context) {
        final StringBuilder info = new StringBuilder();

        final Tinker tinker = Tinker.with(com.nornenex.app.AppManager.getContext());
        if (tinker.isTinkerLoaded()) {
            info.append(String.format("[patch is loaded] \n"));
            info.append(String.format("[buildConfig TINKER_ID] %s \n", com.nornenex.app.AppConfig.appVersion));
            info.append(String.format("[buildConfig BASE_TINKER_ID] %s \n", com.nornenex.app.PatchInfo.version));
            info.append(String.format("[buildConfig MESSSAGE] %s \n", com.nornenex.app.AppConfig.baseApkLabel));

            info.append(String.format("[TINKER_ID] %s \n", tinker.getTinkerLoadResultIfPresent().getPackageConfigByName("TINKER_ID")));
            info.append(String.format("[packageConfig patchMessage] %s \n", tinker.getTinkerLoadResultIfPresent().getPackageConfigByName("patchMessage")));
            info.append(String.format("[packageConfig patchVersion] %s \n", tinker.getTinkerLoadResultIfPresent().getPackageConfigByName("patchVersion")));
            info.append(String.format("[TINKER_ID Rom Space] %d k \n", tinker.getTinkerRomSpace()));

        } else {
            info.append(String.format("[patch is not loaded] \n"));
            info.append(String.format("[buildConfig TINKER_ID] %s \n", com.nornenex.app.AppConfig.appVersion));
            info.append(String.format("[buildConfig BASE_TINKER_ID] %s \n", com.nornenex.app.PatchInfo.version));
            info.append(String.format("[buildConfig MESSSAGE] %s \n", com.nornenex.app.AppConfig.baseApkLabel));
            info.append(String.format("[packageConfig patchVersion] %s \n", tinker.getTinkerLoadResultIfPresent().getPackageConfigByName("patchVersion")));
            info.append(String.format("[TINKER_ID] %s \n", ShareTinkerInternals.getManifestTinkerID(com.nornenex.app.AppManager.getContext())));
        }
        info.append(String.format("[BaseBuildInfo Message] %s \n", com.nornenex.app.PatchInfo.message));

        final TextView v = new TextView(context);
        v.setText(info);
        // Small white 10 dp text so the long report fits in the dialog.
        v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        v.setTextColor(Color.WHITE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        dialog.show();

        return true;
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, then this switch handles the ids bound in
        // bindClickListeners and toggleMenu.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.menu:
                toggleMenu();
                // The first menu tap also retires the guide hint for good by storing false.
                if (hintLayout.getVisibility() == View.VISIBLE) {
                    hintLayout.setVisibility(View.GONE);
                    saveHistoryGuide(false);
                }

                break;
            case R.id.cancel_edit:

                // Leaves edit mode in two steps: first the title bar and the activity's batch bar,
                // then the current shelf's selection state.
                switchEditMode(false);
                applyBatchMode(false);
                break;
            case R.id.batch_manage:

                hideMenu();
                // Batch editing of favourites needs a login; on the other tabs a guest can enter
                // it.
                if(!user.bLogin && currentTabIndex == TAB_FAV) {
                    ToastUtil.show(R.string.login_first);
                    break;
                }

                switchEditMode(true);
                applyBatchMode(true);
                break;
            case R.id.bookshelf_menu:
                hideMenu();
                break;
            // The sort codes match showFavSortMenu: 0 for the default order, 1 for update time, 2
            // for name. For example, tapping sort_name passes 2, and the next menu opening
            // highlights ll_sort_name.
            case R.id.sort_fav:
                hideMenu();
                if (favShelfView != null) {
                    favShelfView.changeSortOrder(0);
                }
                break;
            case R.id.sort_name:
                hideMenu();
                if (favShelfView != null) {
                    favShelfView.changeSortOrder(2);
                }
                break;
            case R.id.sort_updatetime:
                hideMenu();
                if (favShelfView != null) {
                    favShelfView.changeSortOrder(1);
                }
                break;
            case R.id.folder_priority:
                hideMenu();
                SharedPreferences setPrefs = activity.getSharedPreferences("setting", 0);

                // Flips the stored flag, whose default is true, without writing it back here. For
                // example, a missing key gives isPriority false. The icon changes only for a
                // logged-in user, and the new value goes to the favourites view.
                boolean isPriority = !setPrefs.getBoolean("folder_priority", true);
                if(user != null && user.bLogin) {
                    if(iv_folder != null)
                        iv_folder.setSelected(isPriority);
                }
                if (favShelfView != null) {
                    favShelfView.refreshFavoritesIfLoggedIn(isPriority);
                }

                if (isPriority) {
                    UmengAnalytics.onEvent(activity, "bookshelf_fav_folder_priority_yes");
                } else {
                    UmengAnalytics.onEvent(activity, "bookshelf_fav_folder_priority_no");
                }
                break;
            case R.id.recommend_layout:
                hideMenu();
                // Turning the switch on updates the three shelves right away. Turning it off asks
                // the server for recommendations again when online. Either way the new value is
                // saved under "bookshelf_recommend".
                bRecommend = !bRecommend;
                iv_recommend.setSelected(bRecommend);
                if (bRecommend) {
                    historyShelfView.setRecommendVisible(bRecommend);
                    favShelfView.setRecommendHidden(bRecommend);
                    localShelfView.setRecommendHidden(bRecommend);
                } else {
                    if (NetworkUtil.isNetworkConnected()) {
                        requestShelfRecommend();
                    }
                }
                SharedPreferences.Editor recommendEditor = settingPrefs.edit();
                recommendEditor.putBoolean("bookshelf_recommend", bRecommend);
                recommendEditor.commit();
                break;
            case R.id.view_mode:
                hideMenu();
                // A session id of "0" on the favourites tab shows a login toast and keeps the
                // current mode.
                if( "0".equals(UserSession.getSessionId(activity)) && currentTabIndex == TAB_FAV) {
                    ToastUtil.show("请先登录");
                    break;
                }

                toggleGridMode();
                break;
            case R.id.open_anim:
                hideMenu();
                // 打开动画开关的设置与显示,默认打开
                openAnim = !openAnim;
                // The icon and the "open_anim" preference are updated together, so the next
                // session starts with this choice.
                iv_anim.setSelected(openAnim);
                SharedPreferences.Editor animEditor = settingPrefs.edit();
                animEditor.putBoolean("open_anim", openAnim);
                animEditor.commit();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when this class handled the message; any code it doesn't list goes to the base
     * class's handleMessage2.
     */
    @Override
    public boolean handleMessage2(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case 50724864:
                // The same code has a per-tab effect: the history and favourites shelves scroll to
                // the top, the local shelf runs onHideLoading.
                switch (currentTabIndex) {
                    case TAB_HISTORY:
                        historyShelfView.scrollToTop();
                        break;
                    case TAB_FAV:
                        favShelfView.scrollToTop();
                        break;
                    case TAB_LOCAL:
                        localShelfView.onHideLoading();
                        break;
                    default:
                        break;
                }
                break;
            case 50331648:
                // Login: the favourites of the new user are loaded and synced.
                user = UserSession.getUser();
                favShelfView.refreshFavorites(true);
                break;
            // requestShelfRecommend posts this only with a non-null response and a non-empty Data
            // list, so it is used here without checks.
            case MSG_SHELF_RECOMMEND_RSP:
                Logger.debug(LOGGER, "onHandleMessage: MSG_SHELF_RECOMMEND");

                /* 推荐处理 */
                WebWrapper.GetShelfRecommendRsp rsp =
                        (WebWrapper.GetShelfRecommendRsp)msg.obj;

                historyShelfView.showRecommend(rsp.Data);
                favShelfView.setRecommendBooks(rsp.Data);
                localShelfView.setRecommend(rsp.Data);
                break;
            case 50462720:
                Logger.debug(LOGGER, "onHandleMessage: MSG_BASE_BROADCAST_UPDATE_MAIN_HEAD_BG");
                ((Boolean) msg.obj).booleanValue();
                break;
            case MSG_GET_BOOKCASE:
                // refreshFolders replaces folderList with a freshly read list before it is cached
                // as the user's folder JSON, so the cache has the updated child counts.
                folderList.clear();
                // Needs a non-null user, since user.Id is read. The list is cleared and then
                // replaced by a fresh read of the user's folders.
                folderList = readConfig.getBookFolders(user.Id);
                Logger.info(LOGGER, "bookcase book get: userid: " + user.Id);

                refreshFolders(folderList);
                // Cached as JSON under the user id and the "nornenex/folder" key, the same key the
                // delete and move workers write.
                NetworkUtil.saveCache(new Gson().toJson(folderList), user.Id, "nornenex/folder");
                break;
            case MSG_HIDE_BOTTOM_LAYOUT:
                Logger.debug(LOGGER, "onHandleMessage: MSG_HIDE_BOTTOM_LAYOUT");
                // Closes the batch bar and then resets the current shelf's edit state.
                switchEditMode(false);
                applyBatchMode(false);
                break;
            case MSG_DELETE_MSG:
                Logger.debug(LOGGER, "onHandleMessage: MSG_DELETE_MSG");
                // The delete button acts per tab: history checks the selection first, favourites
                // asks for confirmation, local calls onShowLoading.
                switch (currentTabIndex) {
                    case TAB_HISTORY:
                        batchDeleteHistory();
                        break;
                    case TAB_FAV:
                        favShelfView.showDeleteDialog();
                        break;
                    case TAB_LOCAL:
                        localShelfView.onShowLoading();
                        break;
                    default:
                        break;
                }
                break;
            case MSG_MOVE_MSG:
                Logger.debug(LOGGER, "onHandleMessage: MSG_MOVE_MSG");
                // The history bar button collects the checked books, the favourites one moves
                // them to a folder.
                if (currentTabIndex == TAB_HISTORY) {
                    historyShelfView.onHideLoading();
                } else if (currentTabIndex == TAB_FAV) {
                    showFolderChooser();
                }
                break;
            case MSG_SHELF_RECOMMEND:
                Logger.debug(LOGGER, "onHandleMessage: MSG_SHELF_RECOMMEND");
                requestShelfRecommend();
                break;
            case MSG_UPDATE_LOCAL_VIEW_RSP:
                Logger.debug(LOGGER, "onHandleMessage:UPDATE_LOCAL_VIEW_RSP");
                localShelfView.setImportMode(true);
                break;
            case MSG_CLOSE_ANIMATION_REFRESH_HISTORY:
                Logger.debug(LOGGER, "onhandlermsg: MSG_CLOSE_ANIMATION_REFRESH_HISTORY");
                if (currentTabIndex == TAB_HISTORY) {

                    if(historyShelfView != null) historyShelfView.reloadBooks();
                }
                break;
            case MSG_JOIN_IN_FAV:
                Logger.debug(LOGGER, "onHandleMessage: MSG_JOIN_IN_FAV");
                // msg.obj must be the book to add. A progress dialog opens before the request and
                // is closed by whichever result message comes back.
                final Entity.Book bookFav = (Entity.Book) msg.obj;
                if (NetworkUtil.isNetworkConnected()) {
                    showCollectProgress();
                    WebWrapper.setBookcase(new WebWrapper.SetBookcaseReq("0", user.Id, bookFav.Id, 6), new WebWrapper.SetBookcaseCb() {
                        @Override
                        public void onSetBookcase(int errno, WebWrapper.SetBookcaseRsp rsp) {
                            // Success needs both a zero errno and a zero response Code. The book
                            // goes along with the success message so the handler can store it
                            // locally.
                            if (errno == 0 && rsp != null && rsp.Code == 0) {
                                sendMessage(MSG_FAV_ADD_SUCCESS, bookFav);
                            } else {
                                sendMessage(MSG_FAV_ADD_FAIL, (Object) null);
                            }
                        }
                    });
                } else {
                    ToastUtil.show(R.string.net_error);
                }
                break;
            case MSG_FAV_ADD_FAIL:
                cancelProgress();
                ToastUtil.show(R.string.fav_fail);
                break;
            case MSG_FAV_ADD_SUCCESS:
                cancelProgress();
                Entity.Book newBook = (Entity.Book) msg.obj;
                // Stamps the book with the local time as "yyyy-MM-dd HH:mm:ss" before it is stored
                // as the insert time.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());
                String currentTimeStr = formatter.format(curDate);
                newBook.InsertTime = currentTimeStr;
                // Marks the favourites list as stale so onResume or resetTabMenus reloads it on
                // the next visit.
                FavShelfView.listItemClicked = true;
                if(favShelfView != null) {
                    // The local copy is added and the list reloaded only when the book isn't
                    // already collected for this user; a duplicate gets a different toast.
                    if (!readConfig.isCollected(user.Id, newBook.Id)) {
                        readConfig.collectBookForUser(newBook, user.Id);
                        favShelfView.loadFavorites();
                        ToastUtil.show(R.string.fav_ready);
                    } else {
                        ToastUtil.show(R.string.fav_done_before);
                    }
                }
                break;
            case MSG_FAV_ADD_FAIL_HINT:
                // Closes progress, leaves edit mode on the history shelf, marks favourites for a
                // reload and shows a toast.
                cancelProgress();
                switchEditMode(false);
                FavShelfView.listItemClicked = true;
                historyShelfView.setEditState(false);
                ToastUtil.show("收藏成功");

                break;
            case MSG_BATCH_FAV_FAIL:
                // Closes progress and the history edit mode without storing anything locally.
                cancelProgress();
                switchEditMode(false);
                historyShelfView.setEditState(false);
                ToastUtil.show("收藏失败");
                break;
            case MSG_SELECT_ALL_MSG:
                Logger.debug(LOGGER, "onHandleMessage: MSG_SELECT_ALL_MSG");
                // Select-all goes through refreshHistoryView to the shelf of the current tab.
                refreshHistoryView();
                break;
            case MSG_CANCEL_ALL_MSG:
                Logger.debug(LOGGER, "onHandleMessage: MSG_CANCEL_ALL\uff3fMSG");
                // Through refreshFavView this clears the checks of the current tab's shelf.
                refreshFavView();
                break;
            case MSG_HIDE_FAV_CATEGORY_LAYOUT:
                Logger.debug(LOGGER, "onHandleMessage: MSG_HIDE_FAV_CATEGORY_LAYOUT");
                // Closes the settings menu if it is open, then hands the back action to the
                // favourites view when its edit panel is showing.
                if(isEditing())
                    hideMenu();
                if (hasFavSelection())
                    favShelfView.handleBackPressed();
                break;
            case MSG_MOVE_FAV_DONE:
                // The move is stored: the progress closes and the favourites are read again.
                cancelProgress();
                switchEditMode(false);
                applyBatchMode(false);
                favShelfView.loadFavorites();
                break;
            case MSG_BATCH_DELETE_OK:
                // Posted by the delete worker after its folder bookkeeping, whether or not that
                // work threw. It closes progress, leaves batch mode and reloads the favourites
                // from the database.
                Logger.debug(LOGGER, "onHandleMessage: MSG_BATCH_DELETE_OK");
                cancelProgress();
                switchEditMode(false);
                applyBatchMode(false);
                favShelfView.loadFavorites();
                break;
            case 67108865:
                Logger.debug(LOGGER, "onHandleMessage: BaseShelfView.HISTORY_DELETE_RSP");

                // msg.obj carries the removed books as an ArrayList; edit mode is closed before
                // the history shelf drops them.
                switchEditMode(false);
                historyShelfView.setEditState(false);
                ArrayList<Entity.Book> deleted = (ArrayList<Entity.Book>) msg.obj;
                historyShelfView.onBooksRemoved(deleted);
                break;
            case 67108866:
                Logger.debug(LOGGER, "onHandleMessage: BaseShelfView.LOCAL_LOADED_RSP || BaseShelfView.LOCAL_DELETE_RSP");
                // msg.obj is an ArrayList of books, passed on after the local shelf leaves edit
                // mode.
                switchEditMode(false);
                localShelfView.setEditMode(false);
                ArrayList<Entity.Book> localBooks = (ArrayList<Entity.Book>) msg.obj;
                localShelfView.onBooksSelected(localBooks);
                break;
            case 67108867:
                Logger.debug(LOGGER, "onHandleMessage: BaseShelfView.ADD_WIFI_BOOK_RSP");
                // msg.obj is a file name string, shown in the local shelf's loading dialog.
                String filename = (String) msg.obj;
                localShelfView.showLoadingDialog(filename);
                break;
            case 67108868:
                ArrayList<Entity.Book> deleteBooks = (ArrayList<Entity.Book>) msg.obj;
                // The progress text shows before the worker starts and stays until
                // MSG_BATCH_DELETE_OK closes it.
                showProgressText("正在删除中，请稍后");
                // Folder bookkeeping runs off the UI thread. This thread works on its own local
                // folder list.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A local list that shadows the field, so the worker never touches the
                            // folderList the UI thread uses.
                            List<Entity.BookFolder> folderList = readConfig.getBookFolders(user.Id);
                            if (folderList != null && folderList.size() > 0) {

                                // Rebuilds each folder's count and id string from the books it
                                // still holds. For example, books A, B and C give childCount 3 and
                                // bookIds "A-B-C". A folder left with no books is deleted.
                                for (int i = 0; i < folderList.size(); i++) {
                                    ArrayList<Entity.Book> booksOfFolder = readConfig.getBooksInFolder(folderList.get(i));
                                    if (booksOfFolder != null && booksOfFolder.size() > 0) {
                                        String bookIds = booksOfFolder.get(0).Id;
                                        for (int j = 1; j < booksOfFolder.size(); j++) {
                                            bookIds += "-" + booksOfFolder.get(j).Id;
                                        }
                                        Logger.info(LOGGER, "BooksOfFolder ids:" + bookIds);

                                        folderList.get(i).childCount = booksOfFolder.size();
                                        folderList.get(i).bookIds = bookIds;
                                        readConfig.updateFolderCount(folderList.get(i));
                                    } else {
                                        readConfig.deleteFolder(folderList.get(i));
                                    }
                                }
                                // Read again after the deletions so the cached JSON leaves out the
                                // folders just removed.
                                folderList = readConfig.getBookFolders(user.Id);

                                String folderJson = new Gson().toJson(folderList);
                                NetworkUtil.saveCache(folderJson, user.Id, "nornenex/folder");
                            } else {
                                // With no folders at all, the cache entry is saved with null.
                                NetworkUtil.saveCache(null, user.Id, "nornenex/folder");
                            }
                        } catch (Throwable e) {
                        }

                        // Sent after the try block, so the completion message goes out even when
                        // the bookkeeping throws.
                        sendMessage(MSG_BATCH_DELETE_OK, (Object) null);
                    }
                }).start();
                break;
            // 移动到黑夜模式
            case 67108869:
                ((XXSYMainActivity)activity).setNightVisible(true);
                break;
            // 黑夜取消
            case 67108870:
                ((XXSYMainActivity)activity).setNightVisible(false);
                break;
            case 67108871:
                Logger.debug(LOGGER, "onHandleMessage: BaseShelfView.FAV_MOVE_RSP");
                // msg.obj is the list of books to move. currentFolder, set by the folder chooser,
                // is their target.
                final ArrayList<Entity.Book> moveBooks = (ArrayList<Entity.Book>) msg.obj;
                Logger.info(LOGGER, "moveBooks.size:" + moveBooks.size());
                showProgressText("正在移动中，请稍后");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Writes the books' new folder first, then recounts every folder, the
                            // same way the delete worker does.
                            readConfig.updateCollectFolder(moveBooks, currentFolder);
                            // 将收藏页书目的父目录id对应的folder的书目更新
                            List<Entity.BookFolder> folderList = readConfig.getBookFolders(user.Id);

                            if (folderList != null && folderList.size() > 0) {
                                for (int i = 0; i < folderList.size(); i++) {
                                    ArrayList<Entity.Book> booksOfFolder = readConfig.getBooksInFolder(folderList.get(i));
                                    if (booksOfFolder != null && booksOfFolder.size() > 0) {
                                        String bookIds = booksOfFolder.get(0).Id;
                                        for (int j = 1; j < booksOfFolder.size(); j++) {
                                            bookIds += "-" + booksOfFolder.get(j).Id;
                                        }
                                        Logger.info(LOGGER, "BooksOfFolder ids:" + bookIds);

                                        folderList.get(i).childCount = booksOfFolder.size();
                                        folderList.get(i).bookIds = bookIds;
                                        readConfig.updateFolderCount(folderList.get(i));
                                    } else {
                                        readConfig.deleteFolder(folderList.get(i));
                                    }
                                }
                                folderList = readConfig.getBookFolders(user.Id);

                                String folderJson = new Gson().toJson(folderList);
                                NetworkUtil.saveCache(folderJson, user.Id, "nornenex/folder");
                            } else {
                                NetworkUtil.saveCache(null, user.Id, "nornenex/folder");
                            }
                            // Sent here when nothing threw; the catch sends it too so the
                            // progress dialog always closes.
                            sendMessage(MSG_MOVE_FAV_DONE, (Object) null);
                        } catch (Throwable e) {
                            Logger.error(LOGGER, "move favourites error: " + e);
                            sendMessage(MSG_MOVE_FAV_DONE, (Object) null);
                        }
                    }
                }).start();
                break;
            case 67108872:
                Logger.debug(LOGGER, "onHandleMessage: BaseShelfView.FAV_MOVE_ONE_BOOK_RSP");
                // A single-book move also goes through the folder chooser. The chosen folder comes
                // back through favShelfView.sendSelectedBooks.
                showFolderChooser();
                break;
            case 67108873:
                try {
                    final ArrayList<Entity.Book> booksJoin =
                            (ArrayList<Entity.Book>) msg.obj;
                    // Collects the ids of the books to add, in list order, for one batch request.
                    final String[] id_list = new String[booksJoin.size()];
                    for(int i = 0; i < booksJoin.size(); i ++) {
                        id_list[i] = booksJoin.get(i).Id;
                    }
                    showCollectProgress();
                    WebWrapper.batchSetBookcase(
                            new WebWrapper.BatchSetBookcaseReq(user.Id, id_list, 0),
                            new WebWrapper.BatchSetBookcaseCb() {
                                @Override
                                public void onBatchSetBookcase(boolean ok, String errmsg) {
                                    if(ok) {
                                        // The user id is converted with Integer.valueOf, so it has
                                        // to be a numeric string.
                                        readConfig.addCollectBooks(booksJoin, Integer.valueOf(user.Id));
                                        sendMessage(MSG_FAV_ADD_FAIL_HINT, errmsg);
                                    } else {
                                        // On failure the error message is read as a number. A
                                        // positive value still stores the books and posts the
                                        // success path; zero or less posts MSG_BATCH_FAV_FAIL. For
                                        // example, "3" stores them and "0" fails.
                                        int resCode = Integer.valueOf(errmsg);
                                        if (resCode > 0) {
                                            readConfig.addCollectBooks(booksJoin, Integer.valueOf(user.Id));
                                            sendMessage(MSG_FAV_ADD_FAIL_HINT, errmsg);
                                        } else {
                                            sendMessage(MSG_BATCH_FAV_FAIL, Integer.valueOf(0));
                                        }
                                    }
                                }
                            },
                            new WebWrapper.SetBookcaseCb() {
                                @Override
                                public void onSetBookcase(int code, WebWrapper.SetBookcaseRsp resp) {

                                }
                            });
                } catch(Exception uae) {}
                break;
            case 67108874:
                // Closes progress and the history edit mode without any other change.
                cancelProgress();
                switchEditMode(false);
                historyShelfView.setEditState(false);
                break;

            default:
                // Codes this switch doesn't list fall back to the base class, whose return value
                // is passed on.
                handled = super.handleMessage2(msg);
                break;
        }
        return handled;
    }

    /**
     * In night mode the header colour and the shelf drawables are looked up by name in the skin
     * package's resources. Otherwise a fixed header colour and transparent images are used. Any
     * exception resets the title background to transparent.
     */
    private void applyThemeBackground(boolean isNight) {
        try {
            if (isNight) {
                SkinLoader loader = SkinLoader.getInstance(activity.getApplicationContext());
                Resources resources = loader.resources;
                String skinPkgName = loader.packageName;
                if (resources != null) {
                    int planeblueId = resources.getIdentifier("header_bg", "color", skinPkgName);
                    int shelfbookId = resources.getIdentifier("book_shelf_bg", "drawable", skinPkgName);
                    // From API 23 on, the lookups use the overloads that take the activity theme;
                    // older versions use the overloads without a theme.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mainTitle.setBackgroundColor(resources.getColor(planeblueId, activity.getTheme()));
                        shelfBgImg.setImageDrawable(resources.getDrawable(shelfbookId, activity.getTheme()));
                    } else {
                        mainTitle.setBackgroundColor(resources.getColor(planeblueId));
                        shelfBgImg.setImageDrawable(resources.getDrawable(shelfbookId));
                    }

                    // shelfbookId is reused for the title background drawable once the shelf
                    // background is set.
                    shelfbookId = resources.getIdentifier("shelf_title_bg", "drawable", skinPkgName);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        shelfTitleBg.setImageDrawable(resources.getDrawable(shelfbookId, activity.getTheme()));
                    } else {
                        shelfTitleBg.setImageDrawable(resources.getDrawable(shelfbookId));
                    }
                }
            } else {
                mainTitle.setBackgroundColor(Color.parseColor("#4FC2F1"));
                shelfBgImg.setImageResource(R.drawable.transparent);
                shelfTitleBg.setImageResource(R.drawable.transparent);
            }
        } catch (Exception ex) {
            shelfTitleBg.setImageResource(R.drawable.transparent);
            ex.printStackTrace();
        }
    }

    /**
     * Each page is its own View from pageViews, so the view serves both as the page object and as
     * the key compared in isViewFromObject.
     */
    public final class MyPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Removes the page's view when the pager drops it; instantiateItem adds the same
            // instance back later.
            container.removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {

            return (pageViews != null ? pageViews.size() : 0);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Titles come from the shelf_tab string array, which needs at least as many entries as
            // pageViews.
            return tabLabels[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Adds the view at child index 0 and returns it as the page key.
            container.addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return (view == object);
        }

    }

    /**
     * Only logs; the tab state is updated in onPageScrollStateChanged, once the swipe has settled.
     */
    @Override
    public void onPageSelected(int position) {

        Logger.debug(LOGGER, "onPageSelected------" + ">Current tab position:" + position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

        // When the pager comes to rest, even on the page it started from, the tab index is
        // refreshed, the menus are reset and edit mode is closed.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            currentTabIndex = bookshelfViewPager.getCurrentItem();
            Logger.debug(LOGGER, "onPageScrollStateChanged: mCurrentTabIndex:" + currentTabIndex);

            resetTabMenus();

            switchEditMode(false);
            applyBatchMode(false);
        }
    }

    /**
     * End of the open-book animation: the book is opened by the shelf it was tapped on.
     */
    @Override
    public void onBookAction(int status, Entity.Book book) {
        // Any index other than favourites or local falls to the history shelf.
        switch (currentTabIndex) {
            case TAB_FAV:
                favShelfView.openBook(status, book);
                break;
            case TAB_LOCAL:
                localShelfView.onBookRead(status, book);
                break;
            default:
                historyShelfView.onReadBook(status, book);
                break;
        }
    }

    /**
     * Stores the favourites first-load flag in its own "book_fav_first" preferences file.
     */
    private void setBookFavFirst(boolean b) {
        SharedPreferences book_preferences = activity.getSharedPreferences("book_fav_first", 0);
        SharedPreferences.Editor faveditor = book_preferences.edit();
        faveditor.putBoolean("book_fav_first_load", b);
        faveditor.commit();
    }

    /**
     * Defaults to true when the flag has never been written.
     */
    private boolean isBookFavFirst() {
        SharedPreferences book_preferences = activity.getSharedPreferences("book_fav_first", 0);
        boolean getf = book_preferences.getBoolean("book_fav_first_load", true);
        return getf;
    }

    /**
     * Reads the pager's current item instead of currentTabIndex, so during a swipe it can differ
     * from the settled tab. Returns null when there is no pager or the index is unknown.
     */
    private BaseShelfView getCurrentShelfView() {
        if(bookshelfViewPager == null)
            return null;
        switch (bookshelfViewPager.getCurrentItem()) {
            case TAB_HISTORY:
                return historyShelfView;
            case TAB_FAV:
                return favShelfView;
            case TAB_LOCAL:
                return localShelfView;
            default:
                return null;
        }
    }

    /**
     * Scroller that ignores any requested duration, so every page change takes the same 700 ms.
     */
    private final class ShelfScroller extends Scroller {
        private int duration = 700;

        private boolean fastScroll = false;

        public void setFastScroll(boolean fast) {
            fastScroll = fast;
        }

        public ShelfScroller(Context context) {

            super(context);
        }

        public ShelfScroller(Context context, Interpolator interpolator) {

            super(context, interpolator);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy) {

            // The four-argument form also uses the fixed duration instead of the Scroller default.
            super.startScroll(startX, startY, dx, dy, duration);

        }

        /**
         * For example, a fling that asks for 200 ms still animates over 700 ms.
         */
        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int requestedDuration) {

            // requestedDuration is ignored in favour of the fixed duration.
            super.startScroll(startX, startY, dx, dy, duration);

        }

        @Override
        public void abortAnimation() {

            super.abortAnimation();
        }
    }

    /**
     * Switches the title bar between the menu button and the cancel text, and opens or closes the
     * activity's batch bar only when its visibility needs to change. Any exception, such as a host
     * that isn't XXSYMainActivity, is printed and ends the switch early.
     */
    private void switchEditMode(boolean edit) {
        try {
            if (edit) {
                menuLayout.setVisibility(View.INVISIBLE);
                cancelEditText.setVisibility(View.VISIBLE);

                if (!((XXSYMainActivity) activity).isBatchBarVisible()) {
                    ((XXSYMainActivity) activity).enterBatchMode();
                    ((XXSYMainActivity) activity).updateBatchButtons(currentTabIndex);
                    // A new batch session starts with a selection count of zero on the shelf now
                    // showing.
                    getCurrentShelfView().setSelectedBooksCount(0);
                }
            } else {
                menuLayout.setVisibility(View.VISIBLE);
                cancelEditText.setVisibility(View.GONE);

                if(((XXSYMainActivity) activity).isBatchBarVisible()) {
                    ((XXSYMainActivity) activity).hideBatchButtons();
                    ((XXSYMainActivity) activity).exitBatchMode();
                }
            }
        } catch (Throwable cne) {
            cne.printStackTrace();
        }
    }

    /**
     * True only on the favourites tab while its edit panel is showing.
     */
    public boolean hasFavSelection() {
        if(currentTabIndex == TAB_FAV && favShelfView != null) {
            return favShelfView.isEditPanelShowing();
        }

        return false;
    }

    /**
     * The label is set from the value before the flip. The new value is then stored under
     * "bookshelf_grid_mode" and all three shelves reload. For example, false gives the grid_mode
     * label and stores true.
     */
    private void toggleGridMode() {
        // Sends an analytics event only when the mode before the flip is true.
        if (bListMode) {
            UmengAnalytics.onEvent(activity, "shelf_list_mode_day");
        }

        updateViewModeText();
        bListMode = !bListMode;
        SharedPreferences.Editor editor = settingPrefs.edit();
        editor.putBoolean("bookshelf_grid_mode", bListMode);
        editor.commit();
        historyShelfView.reloadAll();
        favShelfView.reloadAll();
        localShelfView.onLoadError();
    }

    /**
     * Sets the label from bListMode: true shows list_mode, false shows grid_mode.
     */
    private void updateViewModeText() {
        if (bListMode) {
            tvViewMode.setText(R.string.list_mode);
        } else {
            tvViewMode.setText(R.string.grid_mode);
        }
    }

    /**
     * Does nothing before toggleMenu has bound ll_fav_menu.
     */
    private void hideFavMenuLayout() {
        if (ll_fav_menu != null && ll_fav_menu.getVisibility() == View.VISIBLE) {
            ll_fav_menu.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the favourites menu items and highlights the stored sort; an unknown sort value
     * highlights the same item as 0. ll_fav_menu being non-null means toggleMenu also bound
     * ll_sort and iv_folder.
     */
    private void showFavSortMenu() {
        if (ll_fav_menu != null) {
            ll_fav_menu.setVisibility(View.VISIBLE);
            SharedPreferences sharePrefe = activity.getSharedPreferences("setting", 0);
            int sortType = sharePrefe.getInt("favsorttype", 0);

            switch (sortType) {
                case 0:
                    ll_sort.setSelected(true);
                    ll_sort_name.setSelected(false);
                    ll_sort_time.setSelected(false);
                    break;
                case 1:
                    ll_sort.setSelected(false);
                    ll_sort_name.setSelected(false);
                    ll_sort_time.setSelected(true);
                    break;
                case 2:
                    ll_sort.setSelected(false);
                    ll_sort_name.setSelected(true);
                    ll_sort_time.setSelected(false);
                    break;
                default:
                    ll_sort.setSelected(true);
                    ll_sort_name.setSelected(false);
                    ll_sort_time.setSelected(false);
                    break;
            }

            // The folder icon reflects the stored flag, default true, which matches the flip done
            // in onClick.
            boolean isPriority = sharePrefe.getBoolean("folder_priority", true);
            iv_folder.setSelected(isPriority);

        }
    }

    /**
     * Does the same as hideFavMenuLayout, on the same layout.
     */
    private void hideFavSortLayout() {
        if (ll_fav_menu != null && ll_fav_menu.getVisibility() == View.VISIBLE) {
            ll_fav_menu.setVisibility(View.GONE);
        }
    }

    /**
     * Counts each folder's books by folder name and user id and writes the count to the database.
     * It indexes folderList by mList's positions, so both must be the same list, as they are when
     * MSG_GET_BOOKCASE calls it. Then folderList is read again, with null replaced by an empty
     * list.
     */
    private void refreshFolders(List<Entity.BookFolder> mList) {
        if (mList != null && mList.size() != 0) {
            for (int i = 0; i < mList.size(); i++) {
                List<Entity.Book> books = new ArrayList<Entity.Book>();
                books = readConfig.queryBooksInFolder(mList.get(i).folderName, mList.get(i).userId);
                folderList.get(i).childCount = books.size();
                readConfig.updateFolderCount(folderList.get(i));
            }
            folderList.clear();
            folderList = readConfig.getBookFolders(user.Id);
            if (folderList == null) {
                folderList = new ArrayList<Entity.BookFolder>();
            }
        } else {
            Logger.error(LOGGER, "用户没有分类，无需更新folder表.");
        }
    }

    private void batchDeleteHistory() {
        // Acts only when at least one history book is selected; otherwise a hint toast is shown.
        if (historyShelfView.getSelectedBooksCount() > 0) {
            historyShelfView.bindListeners();
        } else {
            ToastUtil.show(R.string.batch_operate_hint);
        }
    }

    /**
     * Rows are "unclassified" first, then the user's folders in database order, so row n maps to
     * folderList index n-1. For example, row 2 picks folderList.get(1).
     */
    private void showFolderChooser() {
        folderList = readConfig.getBookFolders(user.Id);
        if (folderList == null) {
            folderList = new ArrayList<Entity.BookFolder>();
        }

        ArrayList<String> folderItems = new ArrayList<String>();
        folderItems.add("未分类");
        for (int i = 0; i < folderList.size(); i++) {
            folderItems.add(folderList.get(i).folderName);
        }

        //建立Dialog
        FolderChooserDlg moveDlg = new FolderChooserDlg(activity, folderItems) {
            @Override
            public void onItemSelected(int which) {
                // The selection is final so the branches below can use it.
                final int whichSelect = which;
                String folderName = "";
                if (whichSelect != 0) {
                    // Read again: a folder made in the dialog is at row 1, the newest folder.
                    folderList = readConfig.getBookFolders(user.Id);
                    // Assumes the row still exists in the fresh read; the earlier list only fixed
                    // the row count the dialog shows.
                    currentFolder = folderList.get(whichSelect - 1);
                    folderName = folderList.get(whichSelect - 1).folderName;
                } else {
                    // Row 0 is the unclassified folder of the current user.
                    currentFolder = new Entity.BookFolder();
                    // A folder object built on the spot, tied to the current user, serves as the
                    // target for row 0.
                    currentFolder.userId = user.Id;
                    currentFolder.folderName = "未分类";
                    folderName = currentFolder.folderName;
                }
                Logger.info(LOGGER, "move to folder: " + folderName);
                // The favourites view sends the selected books on to the move handling in
                // handleMessage2, where currentFolder is read.
                favShelfView.sendSelectedBooks(currentFolder);
            }
        };

        moveDlg.show();
    }

    /**
     * Select-all dispatch. Each tab's shelf has its own method for it.
     */
    private void refreshHistoryView() {
        switch (currentTabIndex) {
            case TAB_HISTORY:
                historyShelfView.refreshShelfLayout();
                break;
            case TAB_FAV:
                favShelfView.batchSelectAll2();
                break;
            case TAB_LOCAL:
                localShelfView.bindListeners();
                break;
            default:
                break;
        }
    }

    /**
     * Cancel-all dispatch, matching refreshHistoryView tab by tab.
     */
    private void refreshFavView() {
        switch (currentTabIndex) {
            case TAB_HISTORY:
                historyShelfView.onShowLoading();
                break;
            case TAB_FAV:
                favShelfView.batchCancelAll2();
                break;
            case TAB_LOCAL:
                localShelfView.refreshShelfLayout();
                break;
            default:
                break;
        }
    }

    /**
     * Resets the current shelf's selection or adapter first, then sets its edit state; only the
     * shelf of currentTabIndex is affected.
     */
    private void applyBatchMode(boolean batchMode) {
        switch(currentTabIndex) {
            case TAB_HISTORY:
                historyShelfView.refreshAdapter();
                historyShelfView.setEditState(batchMode);
                break;
            case TAB_FAV:
                favShelfView.resetSelection();
                favShelfView.setEditState(batchMode);
                break;
            case TAB_LOCAL:
                localShelfView.initViews();
                localShelfView.setEditMode(batchMode);
                break;
            default:
                break;
        }
    }

    private void showCollectProgress() {
        showProgressText("正在收藏中，请稍后...");
    }
    private void showProgressRes(int id) {
        if(progressDialog == null)
            progressDialog = new com.nornenex.view.autolayout.LoadingDialog(activity);
        progressDialog.showProgressRes(id);
    }
    /**
     * Creates the shared dialog on first use, then shows the given text.
     */
    private void showProgressText(String msg) {
        if(progressDialog == null)
            progressDialog = new com.nornenex.view.autolayout.LoadingDialog(activity);
        progressDialog.showProgressText(msg);
    }
    private void cancelProgress() {

        Logger.debug(LOGGER, "cancel progress dialog------");
        // Does nothing when no progress was ever shown, so result messages can call it
        // unconditionally.
        if(progressDialog != null)
            progressDialog.cancel();
    }
}
