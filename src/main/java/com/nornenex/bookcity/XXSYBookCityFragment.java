/*
 * Shows the book city screen: a header bar with a search entry above a strip of channel tabs and
 * their pages, built from a JSON list of BookCityHeader. onCreateView first loads that list from
 * the cache or a bundled asset, so the adapter starts with it, and then asks the server for a
 * fresh list. The server callback replaces headers, resets tabLoaded and broadcasts message 208,
 * whose handler gives the new list to MyPagerAdapter and refreshes the pager and the tab strip.
 * Each page is a WebFragment or a DataFragment, chosen by the header's contentType, and page turns
 * run at a fixed animation length through PageScroller.
 */
package com.nornenex.bookcity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.nornenex.account.UserSession;
import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.R;
import com.nornenex.app.XXSYSearchActivity;
import com.nornenex.app.base.XXSYFragmentBase;
import com.nornenex.app.webservice.Entity.BookCityHeader;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.app.webservice.WebWrapper.GetHeaderDataCb;
import com.nornenex.app.webservice.WebWrapper.GetHeaderDataReq;
import com.nornenex.app.webservice.WebWrapper.GetHeaderDataRsp;
import com.nornenex.theme.SkinLoader;
import com.nornenex.theme.SkinStorage;
import com.nornenex.account.ActivityTransition;
import com.nornenex.view.autolayout.XXSYPagerSlidingTabStrip;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class XXSYBookCityFragment extends XXSYFragmentBase implements ViewPager.OnPageChangeListener {

    /**
     * Logging settings for this class, at level 0 and tagged with the class's simple name; the
     * inner classes log through it as well.
     */
    private static final LogConfig logger = new LogConfig() {
        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return XXSYBookCityFragment.class.getSimpleName();
        }
    };

    private ViewPager viewPager;
    private PageScroller scroller;
    private ImageView allTypeButton;
    private LinearLayout allTypeLayout;
    private View rootView;
    private XXSYPagerSlidingTabStrip tabStrip;
    private MyPagerAdapter pagerAdapter;
    private ArrayList<BookCityHeader> headers = new ArrayList<>();
    /**
     * One flag per channel, created again at the channel count each time a header list is parsed,
     * so its length follows headers.size(); being static, it is shared by every instance.
     */
    public static boolean[] tabLoaded;

    private boolean initialized;
    private RelativeLayout headLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(logger, "bookcity fragment oncreatview");
        // Must run before initViews, which hands headers to the adapter; otherwise the first
        // layout would be built from the initial empty list.
        loadHeaderCache();
        rootView = inflater.inflate(R.layout.bookcity_fragment, container, false);

        initViews();
        // The channels shown come from the cache or the asset; the server's list replaces them
        // through message 208 and is cached for the next start.
        if (NetworkUtil.isNetworkConnected()) {
            requestHeader();
        }
        return rootView;
    }

    /**
     * @desc 视图初始化
     */
    private void initViews() {
        headLayout = ((RelativeLayout)rootView.findViewById(R.id.bookcity_head));
        allTypeLayout = (LinearLayout)rootView.findViewById(R.id.all_type_layout);
        allTypeButton = (ImageView)rootView.findViewById(R.id.all_type);
        viewPager = (ViewPager)rootView.findViewById(R.id.bookcity_viewpager);
        tabStrip = (XXSYPagerSlidingTabStrip)rootView.findViewById(R.id.bookcity_pagerslidingtabstrip);
        pagerAdapter = new MyPagerAdapter(getChildFragmentManager());
        pagerAdapter.setHeaders(headers);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so nearby channels are
        // not rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(3);
        tabStrip.setOnPageChangeListener(this);
        tabStrip.setViewPager(viewPager);
        try {
            // 通过反射替换ViewPager的mScroller，固定翻页动画时长
            this.scroller = new PageScroller(viewPager.getContext());
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(viewPager, this.scroller);
            PagerAdapter adapter = viewPager.getAdapter();
            if(adapter == null) {
                throw new IllegalStateException("ViewPager does not have adapter instance.");
            } else {
                Logger.log(logger,"initView---------11111111");
            }
        } catch (NoSuchFieldException noSuchField) {
            Logger.log(logger,""+noSuchField);
        } catch (IllegalArgumentException illegalArgument) {
            Logger.log(logger,""+illegalArgument);
        } catch (IllegalAccessException illegalAccess) {
            Logger.log(logger,""+illegalAccess);
        }
        // Skipped when activity is null, which leaves the layout's own background until a
        // background broadcast reaches handleMessage2.
        if(activity != null)
            setHeaderBg(SkinStorage.getInstance(activity).isSkinEnabled());
        allTypeLayout.setOnClickListener(this);
        allTypeButton.setOnClickListener(this);
        onPageSelected(0);
    }

    /**
     * Scroller that ViewPager uses for page turns. Both startScroll overloads run for the duration
     * field (800 ms), so a turn that ViewPager asks to last 300 ms still takes 800 ms.
     */
    private class PageScroller extends Scroller {
        private int duration = 800;
        private boolean durationFixed = false;

        public PageScroller(Context context) {
            super(context);
            Logger.log(logger, "MScroller----struct--->");
        }

        public PageScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setDurationFixed(boolean duration) {
            this.durationFixed = duration;
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy) {
            Logger.log(logger, "MScroller----startScroll1111--->");
            super.startScroll(startX, startY, dx, dy, duration);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
            Logger.log(logger, "MScroller----startScro2222222--->");
            // The duration argument is ignored in favour of this.duration.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void abortAnimation() {
            Logger.log(logger, "MScroller----abortAnimation--->" + viewPager.getCurrentItem());
            super.abortAnimation();
        }
    }

    /**
     * The headers requestHeader saved last, else the asset. Any failure, including a missing asset
     * (null bytes make new String throw), leaves headers and tabLoaded unchanged.
     */
    private void loadHeaderCache() {
        try {
            // Reads the list that requestHeader last stored under the same two keys.
            String text = NetworkUtil.readCache("bookcity_header", "nornenex");
            if (text == null || text.isEmpty()) {
                byte[] bytes = readAssetBytes(XXSYBookCityFragment.this.getContext(), "bookcity_header.json");
                text = new String(bytes);
            }
            // Gson maps the JSON array to BookCityHeader objects, and tabLoaded is resized only
            // after parsing succeeds.
            headers = new Gson().fromJson(text,new TypeToken<ArrayList<BookCityHeader>>(){}.getType());
            tabLoaded = new boolean[headers.size()];
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    private void requestHeader() {
        GetHeaderDataReq req = new GetHeaderDataReq(UserSession.getUserId());
        WebWrapper.getHeaderData(req, new GetHeaderDataCb() {
            @Override
            public void onGetHeaderData(int result, GetHeaderDataRsp rspObj) {
                // Only a transport result of 0 with a non-null body and Data and a server Code of
                // 0 changes anything; otherwise the cached or asset channels stay in place.
                if(result == 0 && rspObj != null && rspObj.Data != null && rspObj.Code == 0) {
                    try {
                        JsonArray data = rspObj.Data;
                        // Stores the raw array before parsing, so the next loadHeaderCache starts
                        // from it.
                        NetworkUtil.saveString(data.toString(),"bookcity_header","nornenex");
                        headers = new Gson().fromJson(data.toString(),new TypeToken<ArrayList<BookCityHeader>>(){}.getType());
                        tabLoaded = new boolean[headers.size()];
                        // This callback only swaps the list and signals 208; the views are updated
                        // by the message handler.
                        broadcastMessage(208, null);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Reads a whole asset into a byte array and returns null when the asset cannot be opened or
     * read. The buffer is sized from available() and filled by a single read call. The stream is
     * closed in finally, and errors from close are ignored.
     */
    public static byte[] readAssetBytes(Context con, String assetFileName) {
        byte[] buffer = null;
        AssetManager am = con.getAssets();
        InputStream is;
        try {
            is = am.open(assetFileName);
            if (is == null) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(is);
            int len = bufferedInputStream.available();
            buffer = new byte[len];
            bufferedInputStream.read(buffer);
        } catch (IOException e) {
            buffer = null;
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return buffer;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Logger.log(logger, "onPageSelected:" + position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.all_type_layout:
            case R.id.all_type:
                Intent intent = new Intent(activity, XXSYSearchActivity.class);
                startActivity(intent);
                ActivityTransition.startTransition(activity);
                break;
        }
    }

    /**
     * Supplies pages, tab titles, image URLs and title types from its own header list. The
     * generation counter and the changed flag make the pager drop old page fragments when the
     * content of the list changes.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter implements XXSYPagerSlidingTabStrip.IconProvider, XXSYPagerSlidingTabStrip.TabProvider {

        private ArrayList<BookCityHeader> headers;
        private int generation;
        private boolean changed;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setHeaders(ArrayList<BookCityHeader> headers) {
            // Content is compared as Gson JSON, so a new list object with the same entries counts
            // as unchanged. The first call has no old list, so changed stays false.
            String old = this.headers == null ? null : new Gson().toJson(this.headers);
            // Null becomes an empty list, so getCount returns 0 instead of failing.
            if (headers == null) {
                this.headers = new ArrayList<BookCityHeader>();
            } else {
                this.headers = headers;
            }
            changed = old != null && !old.equals(new Gson().toJson(this.headers));
            if (changed) {
                generation++;
            }
        }

        @Override
        public int getCount() {
            return headers.size();
        }

        @Override
        public long getItemId(int position) {
            // The generation goes in the high 32 bits and the position in the low ones, so after a
            // change the same slot gets a new id and FragmentPagerAdapter does not reuse the old
            // fragment. For example, generation 1 and position 2 give (1<<32)|2 = 4294967298.
            return ((long) generation << 32) | position;
        }

        @Override
        public int getItemPosition(Object object) {
            // After a change, POSITION_NONE makes ViewPager remove every current page on
            // notifyDataSetChanged and ask for new ones; changed stays set until the next
            // setHeaders.
            return changed ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return headers.get(position).title;
        }

        @Override
        public int getTabIcon(int position) {
            // Returns 0 for every tab; tab images are given as URLs by getImageUrl.
            return 0;
        }

        @Override
        public String getImageUrl(int position) {
            return headers.get(position).imageUrl;
        }

        @Override
        public int getTitleType(int position) {
            return headers.get(position).titleType;
        }

        @Override
        public Fragment getItem(int position) {
            Logger.log(logger, "getItem: position:" + position);
            BookCityHeader header = XXSYBookCityFragment.this.headers.get(position);
            // A contentType of 0 builds a web page from contentURl, and any other value builds a
            // data page for header.index; both receive the position.
            if(header.contentType == 0) {
                WebFragment frag = WebFragment.newInstance(header.contentURl, position);
                return frag;
            }
            DataFragment dFrag = DataFragment.newInstance(header.index, position);
            return dFrag;
        }
    }

    @Override
    public boolean handleMessage2(Message msg) {
        switch (msg.what) {
            // Skin broadcast: msg.obj carries, as a Boolean, whether a skin is enabled.
            case 50462720:
                Logger.log(logger, "onHandleMessage: MSG_BASE_BROADCAST_UPDATE_MAIN_HEAD_BG");
                setHeaderBg((Boolean)msg.obj);
                break;
            // Only logged here; header refreshes arrive as message 208 instead.
            case 50593792:
                Logger.log(logger, "onHandleMessage: MSG_BASE_BROADCAST_UPDATE_BOOKCITY_HEADER");
                break;
            case 208:
                // Gives the adapter the list that requestHeader just parsed, then refreshes the
                // pager, which recreates its pages if the content changed, and the tab strip.
                pagerAdapter.setHeaders(headers);
                pagerAdapter.notifyDataSetChanged();
                tabStrip.notifyDataSetChanged();
                onPageSelected(0);
                break;
            default:
                // Unhandled codes go to the base class, and handled ones return true.
                return super.handleMessage2(msg);
        }
        return true;
    }

    /**
     * With a skin on, colours the header with the skin package's header_bg colour, and with none,
     * white. If the skin has no resources the background is left as it is, and any lookup failure
     * is printed and ignored.
     */
    private void setHeaderBg(boolean isIn) {
        try {
            int colorId = 0;
            if(isIn) {
                SkinLoader loader = SkinLoader.getInstance(activity.getApplicationContext());
                Resources resources = loader.resources;
                String packageName = loader.packageName;
                if(resources != null) {
                    colorId = resources.getIdentifier("header_bg", "color", packageName);
                    // API 23 and later use the theme-aware getColor, while older releases have
                    // only the one-argument form.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        int color = resources.getColor(colorId, activity.getTheme());
                        headLayout.setBackgroundColor(color);
                    } else {
                        int color = resources.getColor(colorId);
                        headLayout.setBackgroundColor(color);
                    }
                }
            } else {
                headLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
