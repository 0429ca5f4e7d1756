/*
 * Renders one tab of the book city feed with a Tangram engine and keeps its welfare entry and
 * dialogs in sync with the user's status. Tab content comes first from the cache or a bundled
 * asset (loadData2), then from the server (loadBookcityCache), which replaces it and rewrites the
 * cache. The engine calls back into loadCardData and loadPageData for async cards and paged
 * recommendations. The static XXSYBookCityFragment.tabLoaded array, indexed by currentPos, stops a
 * tab from loading twice. index and currentPos are only filled from the arguments in
 * setUserVisibleHint, so initViews sees their arguments' values only if a hint came first.
 */
package com.nornenex.bookcity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.vlayout.Range;
import com.config.TangramRegistry;
import com.google.gson.JsonArray;
import com.tmall.wireless.tangram.TangramBuilder;
import com.tmall.wireless.tangram.TangramEngine;
import com.tmall.wireless.tangram.core.adapter.GroupBasicAdapter;
import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.support.async.AsyncLoader;
import com.tmall.wireless.tangram.support.async.AsyncPageLoader;
import com.tmall.wireless.tangram.support.async.CardLoadSupport;
import com.nornenex.account.R;
import com.nornenex.account.BookcityHelper;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.XXSYLoadPageActivity;
import com.nornenex.app.XXSYSearchActivity;
import com.nornenex.app.base.XXSYFragmentBase;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookcity.data.AuthorView;
import com.nornenex.bookcity.data.BannerImgView;
import com.nornenex.bookcity.data.BookHorizontalShortView;
import com.nornenex.bookcity.data.BookHorizontalView;
import com.nornenex.bookcity.data.BookHorizontalView2;
import com.nornenex.bookcity.data.BookVerticalView;
import com.nornenex.bookcity.data.GalleryView;
import com.nornenex.bookcity.data.HeadView;
import com.nornenex.bookcity.data.HeadView2;
import com.nornenex.bookcity.data.HuodongTxtView;
import com.nornenex.bookcity.data.LinearScrollCard;
import com.nornenex.bookcity.data.LinearScrollView2;
import com.nornenex.bookcity.data.NavigateItemView;
import com.nornenex.bookcity.data.NoticeView;
import com.nornenex.bookcity.data.RecommendView;
import com.nornenex.bookcity.data.TabView;
import com.nornenex.bookcity.data.ThemeItemView;
import com.nornenex.bookcity.data.TopicView;
import com.nornenex.bookcity.data.TypeView;
import com.nornenex.bookcity.WebLinkClickSupport;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.login.LoginAccountActivity;
import com.nornenex.thirdplatform.scan.activity.CaptureActivity;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.LocalBookScanner;
import com.nornenex.view.autolayout.XXSYPagerSlidingTabStrip;
import com.nornenex.view.autolayout.BaseDialog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataFragment extends XXSYFragmentBase {
    /**
     * Log settings passed to every Logger call here: level 0, tagged with this class's simple
     * name.
     */
    private final static Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return DataFragment.class.getSimpleName();
        }
    };
    private boolean firstDraw = true;

    /**
     * Built in initViews and bound to recyclerView. It holds the tab's current cards, is replaced
     * wholesale by setData, and is destroyed in onDestroy.
     */
    private TangramEngine engine;
    /**
     * Tab data index read from the "index" argument. It forms the cache key and asset name
     * "book_city_<index>" and is the tab parameter of the server request.
     */
    private int index = 0;
    /**
     * Count of recommendation pages loaded so far. It is sent as the page number in recommend
     * requests, reset to 0 whenever full tab data arrives from the server, and raised only by a
     * non-empty page.
     */
    private int page = 0;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout loadingLayout;
    /**
     * True while a recommendation request is in flight. loadPageData ignores new calls while it is
     * set, and the scroll listener shows the loading footer only while it is set.
     */
    private boolean isLoadingMore;
    private Animation enterAnim, exitAnim;

    private final static int MSG_NEW_USER_DIALOG = 0x02040000;
    /**
     * Carries an Entity.NewUser from the server callback to handleMessage2, so the welfare UI
     * changes go through the fragment's message handling.
     */
    private final static int MSG_NEW_USER = 0x02040001;

    private LocalBookScanner localBookScanner;
    private TangramBuilder.InnerBuilder innerBuilder;
    private ImageView welfareEntryImg;
    /**
     * Copies made by showWelfareBitmap for the dialog image. They are recycled and nulled in
     * onDestroy.
     */
    private Bitmap shareWelfareBitmap, rewardWelfareBitmap, normalWelfareBitmap;
    private BaseDialog welfareDialog;
    private ImageView welfareDialogImg;
    private TextView rewardText;
    /**
     * Set when the dialog image is tapped and consumed by the next MSG_NEW_USER in handleMessage2.
     */
    private boolean welfareClicked;
    /**
     * Set by the pull-to-refresh gesture. loadBookcityData clears it only for index 0.
     */
    boolean refreshRequested;
    /**
     * Tab position from the "pos" argument. It indexes XXSYBookCityFragment.tabLoaded and is
     * compared with XXSYPagerSlidingTabStrip.clickedTab.
     */
    private int currentPos;

    /**
     * Only stores index and pos in the arguments. The fragment reads them back in
     * setUserVisibleHint, not at creation.
     */
    public static DataFragment newInstance(int index, int pos) {
        Logger.i(logger, "newInstance:mCurrentPos" + pos);
        DataFragment dataFragment = new DataFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putInt("pos", pos);
        dataFragment.setArguments(bundle);
        return dataFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i(logger, "Datafragment oncreatview");
        View contentView = inflater.inflate(R.layout.data_fragment, container, false);
        initViews(contentView);
        return contentView;
    }

    /**
     * Binds the views and routes their clicks to onClick. It builds the engine with the cell type
     * registry and attaches the async loaders. When this tab is the one currently clicked, it also
     * loads it right away.
     */
    private void initViews(View contentView) {
        welfareEntryImg = (ImageView) contentView.findViewById(R.id.welfare_img);
        swipeRefresh = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        loadingLayout = (LinearLayout) contentView.findViewById(R.id.loading);
        enterAnim = AnimationUtils.loadAnimation(getContext(), R.anim.bookcity_loading_enter);
        exitAnim = AnimationUtils.loadAnimation(getContext(), R.anim.bookcity_loading_exit);
        swipeRefresh.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);
        welfareEntryImg.setOnClickListener(this);
        contentView.findViewById(R.id.search_layout).setOnClickListener(this);
        contentView.findViewById(R.id.scan_layout).setOnClickListener(this);
        contentView.findViewById(R.id.sign_layout).setOnClickListener(this);
        // Pull-to-refresh refetches from the server. The spinner is cleared by the response
        // handler, or at once when offline.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshRequested = true;
                loadBookcityData();
            }
        });
        new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, NetworkUtil.getStatusBarHeight(activity));
        // Each registered type string has to match a "type" in the JSON given to the engine,
        // whether it comes from the cache, an asset or the server. "container-scroll2" is
        // registered both as a cell and as a card, so one type name maps to a custom view and to a
        // custom card layout.
        innerBuilder = TangramBuilder.newInnerBuilder(getContext());
        // 注册 View 对应的 Cell
        innerBuilder.registerCell("single-img-view", BannerImgView.class);
        innerBuilder.registerCell("navigation-view", NavigateItemView.class);
        innerBuilder.registerCell("huodong-txt-view", HuodongTxtView.class);
        innerBuilder.registerCell("huodong-img-view", BannerImgView.class);
        innerBuilder.registerCell("recommend-view", RecommendView.class);
        innerBuilder.registerCell("title-view", HeadView.class);
        innerBuilder.registerCell("title-view2", HeadView2.class);
        innerBuilder.registerCell("book-h-view", BookHorizontalView.class);
        innerBuilder.registerCell("book-h-view2", BookHorizontalView2.class);
        innerBuilder.registerCell("book-v-view", BookVerticalView.class);
        innerBuilder.registerCell("book-short-h-view", BookHorizontalShortView.class);
        innerBuilder.registerCell("theme-view", ThemeItemView.class);
        innerBuilder.registerCell("topic-view", TopicView.class);
        innerBuilder.registerCell("notice-view", NoticeView.class);
        innerBuilder.registerCell("tab-view", TabView.class);
        innerBuilder.registerCell("gallery-view", GalleryView.class);
        innerBuilder.registerCell("author-view", AuthorView.class);
        innerBuilder.registerCell("type-view", TypeView.class);
        innerBuilder.registerCell("container-scroll2", LinearScrollView2.class);
        innerBuilder.registerCard("container-scroll2", LinearScrollCard.class);
        engine = innerBuilder.build();
        TangramRegistry.register(NetworkUtil.getTangramConfig());
        // Routes the engine's async requests. A card's whole content goes through the first loader
        // (loadCardData), and each page of a paged card goes through the second (loadPageData).
        final CardLoadSupport mCardLoadSupport = new CardLoadSupport(new AsyncLoader() {
            @Override
            public void loadData(Card card, @NonNull LoadedCallback callback) {
                loadCardData(card, callback);
            }
        }, new AsyncPageLoader() {
            @Override
            public void loadData(int page, @NonNull Card card, @NonNull LoadedCallback callback) {
                loadPageData(page, card, callback);
            }
        });
        engine.addCardLoadSupport(mCardLoadSupport);
        engine.addSimpleClickSupport(new WebLinkClickSupport());
        // Lets the engine ask the AsyncPageLoader for the next page as the list nears its end.
        engine.enableAutoLoadMore(true);
        engine.bindView(recyclerView);
        // Every scroll is forwarded to engine.onScrolled so the engine can start lazy loads and
        // load-more. When scrolling stops at the bottom while a page request is pending, the
        // loading footer is shown.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (isLoadingMore
                        && newState == RecyclerView.SCROLL_STATE_IDLE
                        && !recyclerView.canScrollVertically(1)) {
                    showLoading();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                engine.onScrolled();
            }
        });
        Logger.i(logger, "oncreateView:mCurrentPos" + currentPos);
        // The view is being rebuilt, so this tab is first marked not loaded. Only the tab equal to
        // clickedTab loads here and marks itself loaded, which keeps setUserVisibleHint from
        // loading it a second time.
        XXSYBookCityFragment.tabLoaded[currentPos] = false;
        if (currentPos == XXSYPagerSlidingTabStrip.clickedTab) {
            loadData2(index);
            XXSYBookCityFragment.tabLoaded[XXSYPagerSlidingTabStrip.clickedTab] = true;
        }
        // Shows the welfare entry, and the welfare dialog at most once a day.
        checkWelfareEntry();
    }

    /**
     * When online, fetches from the server through loadBookcityCache. When offline, it shows a
     * toast and stops the spinner, leaving the current content in place.
     */
    private void loadBookcityData() {
        if (NetworkUtil.isNetworkConnected()) {
            if (index == 0 && refreshRequested) {
                refreshRequested = false;
            }
            loadBookcityCache();
        } else {
            ToastUtil.show("网络异常");
            setRefreshing(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Arguments are read again on every visibility change. These are the only assignments of
        // index and currentPos.
        this.index = getArguments().getInt("index");
        this.currentPos = getArguments().getInt("pos");
        Logger.i(logger, "DataFragment: isClick:" + XXSYPagerSlidingTabStrip.clickedTab + ";isVisible:" + isVisible()
                + ";isVisibleToU ser:" + isVisibleToUser + ";mIndex:" + index + ";mCurrentPos:" + currentPos);
        // isVisible() is false before the view is attached, so an early hint does nothing.
        // Example: on the first swipe to tab 2, tabLoaded[2] is false, so it is set true and
        // loadData2 runs. Swiping back to tab 2 later finds true and skips the load.
        if (isVisibleToUser && isVisible()) {
            if (!XXSYBookCityFragment.tabLoaded[currentPos]) {
                XXSYBookCityFragment.tabLoaded[currentPos] = true;
                loadData2(index);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Shows the cached JSON for this index, or else the bundled asset with the same index, then
     * refreshes from the network when online. A missing asset yields null bytes, and then only the
     * network refresh fills the tab.
     */
    public void loadData2(int index) {
        Logger.i(logger, "load(data):" + index + "》》mCurrentPos:" + currentPos);
        try {
            // Order of sources: the cache first, then the asset. Whatever is found is shown at
            // once, and the server response replaces it later.
            String data = NetworkUtil.readCache("book_city_" + index, "nornenex");
            if (data == null || data.isEmpty()) {
                byte[] assetBytes = readAssetBytes(activity, "book_city_" + index + ".json");
                data = assetBytes != null ? new String(assetBytes) : null;
            }
            // Any Throwable, such as bad JSON, skips the remaining steps, including the network
            // refresh.
            if (data != null && !data.isEmpty()) {
                JSONArray object = new JSONArray(data);
                engine.setData(object);
            }
            if (NetworkUtil.isNetworkConnected()) {
                setRefreshing(true);
                loadBookcityData();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    long lastClickTime;

    /**
     * Returns true within 200 ms of the last accepted click. Only accepted clicks move
     * lastClickTime. Example: a click accepted at 1000 ms, then one at 1150 is rejected (150 ≤
     * 200), and one at 1250 is accepted (250 > 200).
     */
    private boolean isClickedTooFast() {
        long currentTimeMills = Calendar.getInstance().getTimeInMillis();
        if (currentTimeMills - lastClickTime <= 200) {
            return true;
        }
        lastClickTime = currentTimeMills;
        return false;
    }

    /**
     * Fetches the tab's modules from the server. firstReq is "1" when the device ID equals the
     * saved one. Otherwise it is "0" and the ID is saved, so the next request from this device
     * sends "1".
     */
    private void loadBookcityCache() {
        String deviceId = NetworkUtil.getDeviceId();
        String firstReq = "";
        if (deviceId.equals(BookcityHelper.getSavedDeviceId())) {
            firstReq = "1";
        } else {
            firstReq = "0";
        }
        if ("0".equals(firstReq)) {
            BookcityHelper.saveDeviceId(deviceId);
        }
        WebWrapper.getBookcityData(
                new WebWrapper.BookcityDataReq(UserSession.getUserId(),
                        firstReq,
                        index + ""), new WebWrapper.BookcityDataCb() {
                    @Override
                    public void onBookcityData(int code, WebWrapper.BookcityDataRsp rsp) {
                        // On success, the engine and view updates run inside postRunnable instead
                        // of directly in the network callback.
                        if (code == 0 && null != rsp && null != rsp.Data) {
                            final JsonArray modules = rsp.Data;
                            postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONArray object = new JSONArray(modules.toString());
                                        engine.setData(object);
                                        setRefreshing(false);
                                        // Resets the engine's scroll offset to match the jump to
                                        // the top. It also restarts recommendation paging at 0 and
                                        // caches the modules so the next loadData2 shows them
                                        // before the network answers.
                                        engine.scrolledY = 0;
                                        recyclerView.scrollToPosition(0);
                                        page = 0;
                                        NetworkUtil.writeCache(modules.toString(), "book_city_" + index, "nornenex");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // A non-zero code, a null response or null Data only stops the spinner
                            // and keeps the current content.
                            postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    setRefreshing(false);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * The isShown checks stop the enter or exit animation from restarting when the footer is
     * already in the target state.
     */
    private void showLoading() {
        if (!loadingLayout.isShown()) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.startAnimation(enterAnim);
        }
    }

    private void hideLoading() {
        if (loadingLayout.isShown()) {
            loadingLayout.startAnimation(exitAnim);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new dialog on every call and replaces welfareDialog. welfareDialogImg and
     * rewardText are set in the dialog's onCreate, which Android runs during show(). That is why
     * callers may use them right after this returns.
     */
    void showWelfareDialog() {
        welfareDialog = new BaseDialog(activity) {
            @Override
            protected View createContentView() {
                return View.inflate(activity, R.layout.welfare_dialog, null);
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                welfareDialogImg = (ImageView) findViewById(R.id.welfare_dialog_img);
                rewardText = (TextView) findViewById(R.id.reward_txt);
                welfareDialogImg.setOnClickListener(DataFragment.this);
            }
        };
        welfareDialog.setCancelable(true);
        welfareDialog.show();
    }

    /**
     * Decodes all three drawables, then shows a copy of the one chosen by type: 0 uses
     * share_welfare_dialog_img, 1 uses normal_welfare_dialog__img and 2 uses reward_welfare_img.
     * The decoded source is recycled only when the copy is a different object. Any Throwable,
     * including allocation errors, leads to NetworkUtil.freeMemory.
     */
    void showWelfareBitmap(int type) {
        try {
            Bitmap b1 = NetworkUtil.loadBitmap(R.drawable.share_welfare_dialog_img);
            Bitmap b2 = NetworkUtil.loadBitmap(R.drawable.normal_welfare_dialog__img);
            Bitmap b3 = NetworkUtil.loadBitmap(R.drawable.reward_welfare_img);
            switch (type) {
                case 0:
                    if (b1 != null) {
                        shareWelfareBitmap = NetworkUtil.copyBitmap(b1);
                        welfareDialogImg.setImageBitmap(shareWelfareBitmap);
                        if (shareWelfareBitmap != b1) {
                            b1.recycle();
                        }
                    }
                    break;
                case 1:
                    if (b2 != null) {
                        normalWelfareBitmap = NetworkUtil.copyBitmap(b2);
                        welfareDialogImg.setImageBitmap(normalWelfareBitmap);
                        if (normalWelfareBitmap != b2) {
                            b2.recycle();
                        }
                    }
                    break;
                case 2:
                    if (b3 != null) {
                        rewardWelfareBitmap = NetworkUtil.copyBitmap(b3);
                        welfareDialogImg.setImageBitmap(rewardWelfareBitmap);
                        if (rewardWelfareBitmap != b3) {
                            b3.recycle();
                        }
                    }
                    break;
            }
        } catch (Throwable t) {
            NetworkUtil.freeMemory();
        }
    }

    /**
     * When the user id is "0", shows the dialog at most once per day by comparing the yyyyMMdd
     * string with the saved date. It uses image type 1 when no welfare date is saved, else type 0,
     * and shows the entry icon. Any other user id asks the server, and handleMessage2 applies the
     * answer.
     */
    void checkWelfareEntry() {
        if ("0".equals(UserSession.getUserId())) {
            String dateStr = NetworkUtil.formatDate("yyyyMMdd");
            if (!BookcityHelper.getSavedDate().equals(dateStr)) {
                BookcityHelper.saveDate(dateStr);
                showWelfareDialog();
                if (BookcityHelper.getWelfareDate() == null) {
                    showWelfareBitmap(1);
                } else {
                    showWelfareBitmap(0);
                }
            }
            welfareEntryImg.setVisibility(View.VISIBLE);
        } else {
            requestNewUserMessage();
        }
    }

    /**
     * Does nothing offline. A successful response is forwarded as MSG_NEW_USER with rsp.Data so
     * handleMessage2 updates the UI.
     */
    void requestNewUserMessage() {
        if (NetworkUtil.isNetworkConnected()) {
            final DataFragment fragment = this;
            WebWrapper.getNewUserMessage(new WebWrapper.NewUserReq(
                    UserSession.getUserId()), new WebWrapper.NewUserCb() {
                @Override
                public void onNewUser(int code, WebWrapper.NewUserRsp rsp) {
                    if (code == 0 && null != rsp && rsp.Code == 0 && rsp.Data != null) {
                        fragment.sendMessage(MSG_NEW_USER, rsp.Data);
                    }
                }
            });
        }
    }

    /**
     * Acts only on the first successful response, because markShared sets the flag that
     * isShareOpened checks. It adds the returned book when its Id is non-zero and containsBook
     * returns 0.
     */
    void requestShareBook() {
        if(NetworkUtil.isNetworkConnected()) {
            WebWrapper.getShareBook(new WebWrapper.ShareBookReq(UserSession.getUserId()),
                    new WebWrapper.ShareBookCb() {
                @Override
                public void onShareBook(int code, WebWrapper.ShareBookRsp rsp) {
                    if (code == 0 && null != rsp && rsp.Code == 0 && rsp.Data != null) {
                        if (!BookcityHelper.isShareOpened()) {
                            BookcityHelper.markShared();
                            Entity.Book book = rsp.Data;
                            if (book != null && Integer.valueOf(book.Id) != 0 &&
                                    AppManager.getWeakHandler().containsBook(book) == 0) {
                                AppManager.getWeakHandler().addBook(book, 0);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Closes any open welfare dialog, then opens the web container on the new-user welfare URL.
     * The extras are keys the container activity reads for its title, close button and refresh
     * options.
     */
    void openNewUserWelfarePage() {
        if (welfareDialog != null) {
            welfareDialog.dismiss();
        }
        Intent intent = new Intent();
        intent.setClass(activity, WebEmptyContainerActivity.class);
        intent.putExtra("web_activity_url", UrlConstants.NEW_USER_WELFARE_URL);
        intent.putExtra("use_txt_close", true);
        intent.putExtra("web_title", "新人福利");
        intent.putExtra("web_is_set_title", false);
        intent.putExtra("refreshEnable", true);
        activity.startActivity(intent);
        ActivityTransition.slideInTransition(activity);
    }

    /**
     * Destroys the engine and recycles the copied bitmaps. Nulling each one keeps a repeated call
     * from recycling it twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (engine != null) {
            engine.destroy();
        }
        if (shareWelfareBitmap != null) {
            shareWelfareBitmap.recycle();
            shareWelfareBitmap = null;
        }
        if (rewardWelfareBitmap != null) {
            rewardWelfareBitmap.recycle();
            rewardWelfareBitmap = null;
        }
        if (normalWelfareBitmap != null) {
            normalWelfareBitmap.recycle();
            normalWelfareBitmap = null;
        }
    }

    /**
     * Runs one request at a time. The request uses the field this.page, and the engine's page
     * parameter only appears in the log.
     */
    private void loadPageData(final int page, @NonNull final Card card, @NonNull final AsyncPageLoader.LoadedCallback callback) {
        Logger.d(logger, "-----loadPageData------>page: " + page + ", isLoadingMore:" + isLoadingMore);

        if (isLoadingMore) {
            return;
        }
        isLoadingMore = true;
        WebWrapper.getBookcityRecommend(new WebWrapper.BookcityRecommendReq(UserSession.getUserId(),
                String.valueOf(this.page)), new WebWrapper.BookcityRecommendCb() {
            @Override
            public void onBookcityRecommend(int code, final String data) {
                // The flag is cleared in the callback before any posted work, so the next
                // load-more may start right away. Any failure code finishes the card with
                // finish(true), so it can be asked again.
                isLoadingMore = false;
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
                if (code != 0) {
                    callback.finish(true);
                    return;
                }
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(logger, "loadPageData------>" + card.load + " page " + (page - 1));
                        List<BaseCell> cells = null;
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // Expects Data.items in the response. A missing Data object throws,
                            // which the catch absorbs, leaving cells null.
                            JSONArray array = jsonObject.optJSONObject("Data").optJSONArray("items");
                            cells = engine.parseComponent(array);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        // An empty page finishes the card with no more pages, an unparsable one
                        // fails it so it may retry, and the counter is not advanced.
                        if (cells == null || cells.size() == 0) {
                            // null means the response could not be parsed, so the card fails and
                            // may retry. An empty list finishes the card with no more pages. In
                            // both cases the page counter is not advanced.
                            if (cells == null) {
                                callback.fail(true);
                            } else {
                                callback.finish(false);
                            }
                            return;
                        }

                        DataFragment.this.page++;
                        // On the card's first page its cells are replaced and the adapter
                        // refreshed silently. The one item at the card's start is reported removed
                        // and the new cells reported inserted there. Example: with range lower 5
                        // and 10 cells, position 5 is removed and positions 5 to 14 are inserted.
                        if (card.page == 1) {
                            // 首次加载
                            GroupBasicAdapter<Card, ?> adapter = engine.getGroupBasicAdapter();
                            card.setCells(cells);
                            adapter.refreshWithoutNotify();
                            Range<Integer> range = adapter.getCardRange(card);
                            adapter.notifyItemRemoved(range.getLower());
                            adapter.notifyItemRangeInserted(range.getLower(), cells.size());
                        } else {
                            // 分页加载
                            card.addCells(cells);
                        }
                        callback.finish(true);
                        card.notifyDataChange();
                    }
                });
            }
        });
    }

    /**
     * After 200 ms, returns cells parsed from a one-element array holding a "container-oneColumn"
     * component with a white background style. The style is stored as a JSON string, and card.load
     * is used only in logs. If parsing yields null, the card fails.
     */
    private void loadCardData(final Card card, @NonNull final AsyncLoader.LoadedCallback callback) {
        Logger.d(logger, "loadCardData----->" + card.load);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.w("Load Card", card.load);
                JSONArray array = new JSONArray();
                List<BaseCell> cells = null;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "container-oneColumn");
                    JSONObject jsonObject2 = new JSONObject();
                    jsonObject2.put("background-color", "#FFFFFF");
                    jsonObject.put("style", jsonObject2.toString());
                    array.put(jsonObject);
                    cells = engine.parseComponent(array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (cells == null) {
                    callback.fail(false);
                    return;
                }
                callback.finish(cells);
            }
        }, 200);
    }

    /**
     * Reads a whole asset into an array sized by available() with a single read. It returns null
     * when the asset cannot be opened or read.
     */
    public static byte[] readAssetBytes(Context context, String path) {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        try {
            is = assetManager.open(path);
            if (is == null) {
                return null;
            }
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(is);
                byte[] bytes = new byte[bis.available()];
                bis.read(bytes);
                return bytes;
            } catch (IOException e) {
                return null;
            } finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing when the activity is gone or finishing, or the view is not built yet. It
     * changes the spinner only when the state differs.
     */
    private void setRefreshing(boolean state) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (swipeRefresh == null) {
            return;
        }
        if (state) {
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
        } else if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Search needs an activity. Scan and sign open the login screen when the token is empty or
     * "0". Every launch is followed by the slide-in transition.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent;
        switch (v.getId()) {
            case R.id.search_layout:
                if (activity == null) {
                    ToastUtil.show("刷新页面后重试！");
                    return;
                }
                intent = new Intent(activity, XXSYSearchActivity.class);
                activity.startActivity(intent);
                ActivityTransition.slideInTransition(activity);
                break;

            case R.id.scan_layout:
                if (TextUtils.isEmpty(UserSession.getToken(activity)) ||
                        "0".equals(UserSession.getToken(activity))) {
                    intent = new Intent(activity, LoginAccountActivity.class);
                } else {
                    intent = new Intent(activity, CaptureActivity.class);
                }
                activity.startActivity(intent);
                ActivityTransition.slideInTransition(activity);
                break;

            case R.id.sign_layout:
                if (TextUtils.isEmpty(UserSession.getToken(activity))
                        || "0".equals(UserSession.getToken(activity))) {
                    intent = new Intent(activity, LoginAccountActivity.class);
                } else {
                    intent = new Intent(activity, XXSYLoadPageActivity.class);
                    intent.putExtra("web", new Entity.WebViewParams(UrlConstants.TASK_CENTER_URL, "任务中心", 0));
                }
                activity.startActivity(intent);
                ActivityTransition.slideInTransition(activity);
                break;

            case R.id.welfare_dialog_img:
                // Records the tap so the next MSG_NEW_USER reply can react to it. The page opens
                // right away regardless.
                welfareClicked = true;
                openNewUserWelfarePage();
                break;

            case R.id.welfare_img:
                openNewUserWelfarePage();
                break;
        }
    }

    @Override
    public boolean handleMessage2(Message msg) {
        switch (msg.what) {
            case MSG_NEW_USER:
                Entity.NewUser newUser = (Entity.NewUser) msg.obj;
                if (newUser.userType == 0) {
                    if (welfareClicked) {
                        welfareClicked = false;
                        openNewUserWelfarePage();
                    } else {
                        String dateStr = NetworkUtil.formatDate("yyyyMMdd");
                        if (!BookcityHelper.getNewUserDate().equals(dateStr) && newUser.userLoginDay > 0) {
                            BookcityHelper.saveNewUserDate(dateStr);
                            showWelfareDialog();
                            showWelfareBitmap(2);
                            // rewardText exists here because showWelfareDialog above ran the
                            // dialog's onCreate. The string is formatted with the login day count.
                            rewardText.setText(String.format(activity.getString(R.string.welfare_reward), newUser.userLoginDay));
                        }
                    }
                    welfareEntryImg.setVisibility(View.VISIBLE);
                } else if (newUser.userType == 1) {
                    welfareEntryImg.setVisibility(View.GONE);
                    if (welfareDialog != null) {
                        welfareDialog.dismiss();
                    }
                } else if (newUser.userType == 2) {
                    welfareEntryImg.setVisibility(View.GONE);
                    if (welfareDialog != null) {
                        welfareDialog.dismiss();
                    }
                    if (welfareClicked) {
                        welfareClicked = false;
                        ToastUtil.show("您不是新用户，不能享受新人福利哦");
                    }
                }
                break;

            case 50331648:
                requestNewUserMessage();
                break;

            case 50659328:
                loadBookcityCache();
                break;

            case 50724864:
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                }
                break;

            default:
                return super.handleMessage2(msg);
        }
        return true;
    }
}
