/*
 * Shows a list of cells rendered by a Tangram engine, which initViews builds and binds to the
 * RecyclerView. Cached JSON is shown first. When no cache exists, the bundled asset is used
 * instead. If the device is online, a server fetch follows with the refresh spinner showing.
 * Swipe-to-refresh reaches the same fetch through reload and refreshIfOnline. A good response
 * replaces the engine data, scrolls to the top and overwrites the cache. Every callback outcome,
 * and the offline case, ends by stopping the spinner.
 */
package com.nornenex.bookcity;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.display.ScreenConfig;
import com.tmall.wireless.tangram.TangramBuilder;
import com.tmall.wireless.tangram.TangramEngine;
import com.nornenex.account.R;
import com.nornenex.account.BookcityHelper;
import com.nornenex.account.UserSession;
import com.nornenex.app.base.XXSYActvityBase;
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
import com.nornenex.bookcity.data.NavigateItemView;
import com.nornenex.bookcity.data.NoticeView;
import com.nornenex.bookcity.data.RecommendView;
import com.nornenex.bookcity.data.TabView;
import com.nornenex.bookcity.data.ThemeItemView;
import com.nornenex.bookcity.data.TopicView;
import com.nornenex.bookcity.data.TypeView;
import com.nornenex.bookcity.WebLinkClickSupport;
import com.nornenex.theme.SkinLoader;
import com.nornenex.theme.SkinStorage;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;

import com.google.gson.JsonArray;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class BookCityMoreActivity extends XXSYActvityBase {
    /**
     * Logging settings for this class: the tag is the simple class name and the level is 0.
     */
    private static final Logger.LogConfig LOGGER = new Logger.LogConfig() {
        @Override
        public String tag() {
            return BookCityMoreActivity.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    private RecyclerView recyclerView;
    private RelativeLayout headLayout;

    private TangramBuilder.InnerBuilder builder;

    private SwipeRefreshLayout refreshLayout;
    private TangramEngine engine;

    @Override
    protected View getContentView() {
        return View.inflate(this,R.layout.bookcity_more,null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        headLayout = (RelativeLayout) findViewById(R.id.bookcity_more_head);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Every cell type must be registered before build() at the end of this block. Each string
        // is a cell type name that the JSON data can use, and the engine maps it to the view
        // class. single-img-view and huodong-img-view both map to BannerImgView.
        builder = TangramBuilder.newInnerBuilder(this);
        TangramBuilder.InnerBuilder builder = this.builder;
        builder.registerCell("single-img-view", BannerImgView.class);
        builder.registerCell("navigation-view", NavigateItemView.class);
        builder.registerCell("huodong-txt-view", HuodongTxtView.class);
        builder.registerCell("huodong-img-view", BannerImgView.class);
        builder.registerCell("recommend-view", RecommendView.class);
        builder.registerCell("title-view", HeadView.class);
        builder.registerCell("title-view2", HeadView2.class);
        builder.registerCell("book-h-view", BookHorizontalView.class);
        builder.registerCell("book-h-view2", BookHorizontalView2.class);
        builder.registerCell("book-v-view", BookVerticalView.class);
        builder.registerCell("book-short-h-view", BookHorizontalShortView.class);
        builder.registerCell("theme-view", ThemeItemView.class);
        builder.registerCell("topic-view", TopicView.class);
        builder.registerCell("notice-view", NoticeView.class);
        builder.registerCell("tab-view", TabView.class);
        builder.registerCell("gallery-view", GalleryView.class);
        builder.registerCell("author-view", AuthorView.class);
        builder.registerCell("type-view", TypeView.class);

        this.engine = this.builder.build();
        // ScreenConfig receives the screen width before any data is bound, so cells can size
        // themselves from it.
        ScreenConfig.setScreenWidth(NetworkUtil.getScreenWidth());
        refreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_red_light);

        /*将自定义的点击支持加入engine中*/
        engine.addSimpleClickSupport(new WebLinkClickSupport());
        engine.bindView(recyclerView);
        // Captured as final so the anonymous back-button listener can call onBackPressed on this
        // activity.
        final BookCityMoreActivity activity = BookCityMoreActivity.this;
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload(BookCityMoreActivity.this);
            }
        });
        findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        // The header colour is applied once at startup from the stored skin setting. Later changes
        // come through the updateSkin override.
        boolean isEnable = SkinStorage.getInstance(this.getApplicationContext()).isSkinEnabled();
        this.updateSkin(isEnable);
        // Runs last, after the engine is bound to the RecyclerView, so setData has a view to
        // render into.
        this.loadCachedData();
    }

    /**
     * Static entry point used by the swipe listener to start an online-checked refresh.
     */
    static void reload(BookCityMoreActivity activity) {
        activity.refreshIfOnline();
    }

    /**
     * Static accessors that the anonymous callback Runnables in fetchFromServer use to reach this
     * activity's views and engine.
     */
    static TangramEngine getEngine(BookCityMoreActivity activity) {
        return activity.engine;
    }

    static RecyclerView getRecyclerView(BookCityMoreActivity activity) {
        return activity.recyclerView;
    }

    static SwipeRefreshLayout getRefreshLayout(BookCityMoreActivity activity) {
        return activity.refreshLayout;
    }

    /**
     * Does nothing if the header has not been looked up yet. With skins enabled, the header takes
     * the "header_bg" colour from the skin package's resources, and is left unchanged when those
     * resources are null. With skins disabled, it gets a fixed default colour. An unknown
     * identifier makes getColor throw, and the catch below absorbs that.
     */
    @Override
    protected void updateSkin(boolean enable) {
        try {
            if (headLayout == null) {
                return;
            }
            if (enable) {
                SkinLoader skinLoader = SkinLoader.getInstance(getApplicationContext());
                Resources mResources = skinLoader.resources;
                String Pkgname = skinLoader.packageName;
                if (null != mResources) {
                    int id = mResources.getIdentifier("header_bg", "color", Pkgname);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//API LEVEL 23
                        headLayout.setBackgroundColor(mResources.getColor(id, this.getTheme()));
                    } else {//官方推荐：getColor(id)d 已经被废除及使用getColor(id, theme)
                        headLayout.setBackgroundColor(mResources.getColor(id));
                    }
                }
            } else {
                headLayout.setBackgroundColor(Color.parseColor("#4FC2F1"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When offline, no request is made, so no callback will ever stop the spinner. It is stopped
     * here instead.
     */
    private void refreshIfOnline() {
        if (NetworkUtil.isOnline()) {
            fetchFromServer();
        } else {
            ToastUtil.show("网络异常");
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Parse failures and read failures all land in the Throwable catch below. In that case the
     * online refresh at the end is skipped as well.
     */
    private void loadCachedData() {
        try {
            String cache = NetworkUtil.getCache("book_city_more", "nornenex");
            if (null == cache || cache.isEmpty()) {
                // If the asset cannot be read, readAssetBytes returns null, and the String
                // constructor throws into the catch below. The bytes are decoded with the platform
                // default charset.
                cache = new String(readAssetBytes(this, "book_city_999.json"));
            }
            JSONArray cache2 = new JSONArray(cache);
            this.engine.setData(cache2);
            if (NetworkUtil.isOnline()) {
                // The spinner is shown by hand because setting it programmatically does not fire
                // the OnRefreshListener. refreshIfOnline then checks connectivity again before
                // fetching.
                this.refreshLayout.setRefreshing(true);
                refreshIfOnline();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * isFirst is "1" when this device id equals the saved one, and "0" otherwise, in which case
     * the id is saved. So the first request from a new device sends "0" and later requests send
     * "1".
     */
    private void fetchFromServer() {
        String isFirst;
        String deviceId = NetworkUtil.getDeviceId();
        if (deviceId.equals(BookcityHelper.getSavedDeviceId())) {
            isFirst = "1";
        } else {
            isFirst = "0";
        }
        if ("0".equals(isFirst)) {
            BookcityHelper.saveDeviceId(deviceId);
        }
        WebWrapper.getBookcityData(new WebWrapper.BookcityDataReq(UserSession.getUserId(),
                isFirst,
                "999"), new WebWrapper.BookcityDataCb() {
            @Override
            public void onBookcityData(int result, WebWrapper.BookcityDataRsp data) {

                // Only a result of 0 with a non-null, non-empty Data array counts as success. Any
                // other case shows the failure toast.
                if (0 == result && null != data && null != data.Data && data.Data.size() > 0) {
                    final JsonArray array = data.Data;
                    // View.post runs the block on the UI thread, where the engine and views may be
                    // changed.
                    refreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The Gson JsonArray is rebuilt as an org.json JSONArray through
                                // its string form, because setData is given a JSONArray.
                                JSONArray array1 = new JSONArray(array.toString());
                                BookCityMoreActivity.getEngine(BookCityMoreActivity.this).setData(array1);
                                // Resetting scrolledY and scrolling to position 0 makes the new
                                // data show from the top.
                                BookCityMoreActivity.getEngine(BookCityMoreActivity.this).scrolledY = 0;
                                BookCityMoreActivity.getRecyclerView(BookCityMoreActivity.this).scrollToPosition(0);
                                // The cache is written only after setData succeeds. If parsing
                                // fails, the cache keeps its old content.
                                NetworkUtil.putCache(array.toString(), "book_city_more", "nornenex");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs whether or not parsing succeeded, so the spinner always stops
                            // after a successful response.
                            BookCityMoreActivity.getRefreshLayout(BookCityMoreActivity.this).setRefreshing(false);
                        }
                    });
                } else {
                    BookCityMoreActivity.getRecyclerView(BookCityMoreActivity.this).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show("同步数据失败");
                            BookCityMoreActivity.getRefreshLayout(BookCityMoreActivity.this).setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the whole asset as bytes, or null if opening or reading fails. The buffer is sized
     * from available(), and a single read fills it.
     */
    public static byte[] readAssetBytes(Context ctx, String asset) {
        AssetManager manager = ctx.getAssets();
        InputStream is;
        try {
            is = manager.open(asset);
            if (null == is) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        BufferedInputStream bis = null;
        byte[] data;
        try {
            bis = new BufferedInputStream(is);
            final int size = bis.available();
            data = new byte[size];
            bis.read(data);
        } catch (IOException e) {
            return null;
        } finally {
            // Closing the buffered stream in finally also closes the asset stream it wraps, on
            // both the success and the failure path.
            if (null != bis) {
                try {
                    bis.close();
                } catch (Exception closeError) {
                    // ignored
                }
            }

        }
        return data;
    }
}
