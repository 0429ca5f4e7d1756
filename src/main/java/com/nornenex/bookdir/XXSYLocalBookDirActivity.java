/*
 * Shows a book's table of contents and its bookmarks as two swipeable pages under a tab strip.
 * onCreate reads the launching intent, builds a LocalBookDirView page and a BookmarkPanel page,
 * and chooses the starting page from the intent action. Both pages share this activity's Handler
 * and database helper and post message codes back through that Handler. handleActivityMessage
 * either drives the loading dialog or hands each code to the page that owns it. A page-change
 * listener asks the selected page to check for emptiness once a swipe settles, and onResume asks
 * the visible page to refresh.
 */
package com.nornenex.bookdir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.app.base.XXSYActvityBase;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.ActivityTransition;
import com.nornenex.theme.SkinStorage;
import com.nornenex.view.autolayout.LoadingDialog;
import com.nornenex.view.autolayout.PagerSlidingTabStripLine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class XXSYLocalBookDirActivity extends XXSYActvityBase {
    /**
     * Logging settings passed to every Logger.debug call in this class: tag is the simple class
     * name, level 0.
     */
    private static final Logger.LogConfig LOG = new Logger.LogConfig() {
        @Override
        public String tag() {
            return XXSYLocalBookDirActivity.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Dialog codes handled in handleActivityMessage; they share one switch with the
     * LocalBookDirView and BookmarkPanel codes, so their values must all differ or the switch will
     * not compile.
     */
    public static final int MSG_SHOW_DIALOG_TEXT = 300000;
    public static final int MSG_CANCEL_DIALOG = 300001;

    /**
     * initViews compares this with "book_directory" and "book_mark" to pick the starting page.
     */
    private String intentAction; // 指定要停留在哪个页面(Bookmark or Chapters of book)
    private TextView nameView; // 顶部标题
    private ViewPager viewPager;
    /**
     * Indexed by page position: 0 is the directory page and 1 the bookmark page, matching the
     * order of the views list built in initViews.
     */
    private String[] titles = { "目录", "书签" };

    /**
     * Filled lazily by MPagerAdapter.getTabView and toggled in onPageSelected; length 2 matches
     * the two pages.
     */
    private View[] tabViews = new View[2];
    private TextView[] tabTitleViews = new TextView[2];

    private DatabaseHelper dbHelper; // 数据库Helper
    private MPagerAdapter pagerAdapter = null;
    private LocalBookDirView localView = null; // 书本目录页
    private BookmarkPanel bookmarkPanel = null; // 书签页
    private PagerSlidingTabStripLine tabStrip = null; // ViewPager Tab
    private RelativeLayout dirHead;
    /**
     * Created with no looper argument while the activity is constructed, so it runs on the main
     * thread and page messages can touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 处理Message
            handleActivityMessage(msg);
        }
    };

    @Override
    protected View getContentView() {
        return View.inflate(this, R.layout.book_directory_layout, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = AppManager.getWeakHandler();
        // readIntentAction fails only when there is no intent at all; then the screen shows a
        // toast and closes right away.
        if (readIntentAction()) {
            initTitleBar();
            initViews();
            if (SkinStorage.getInstance(getApplicationContext()).isSkinEnabled()) {
                updateHeaderSkin(dirHead);
            }
        } else {
            ToastUtil.show("数据获取失败");
            this.finish();
            ActivityTransition.exitWithTransition(this);
        }
    }

    /**
     * Created on first use and reused by both show methods, so the progress and message calls
     * update one dialog.
     */
    LoadingDialog loadingDialog = null;
    private void showLoading() {
        showLoadingMessage("加载中，请稍候...");
    }

    private void showLoadingProgress(int progress) {

        if (null == loadingDialog) {
            loadingDialog = new LoadingDialog(this);
        }

        loadingDialog.showProgress(progress);
    }

    private void showLoadingMessage(String message) {

        if (null == loadingDialog) {
            loadingDialog = new LoadingDialog(this);
        }

        loadingDialog.showMessage(message);
    }

    /**
     * Does nothing if no dialog has been shown yet.
     */
    private void cancelLoading() {
        Logger.debug(LOG, "cancel progress dialog------");
        if (null != loadingDialog) {
            loadingDialog.cancel();
        }
    }

    /**
     * Returns true even when the action is null; a null action falls into the default branch of
     * initViews and opens the directory page.
     */
    private boolean readIntentAction() {
        if (getIntent() != null) {
            intentAction = getIntent().getAction();
            return true;
        } else
            return false;
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        findViewById(R.id.bookdir_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                XXSYLocalBookDirActivity.this.finish();
                ActivityTransition.exitWithTransition(XXSYLocalBookDirActivity.this);
            }
        });
        nameView = (TextView) findViewById(R.id.bookdir_name);
        nameView.setText(getIntent().getStringExtra("bookname"));
    }

    /**
     * 初始化Views
     */
    private void initViews() {
        dirHead = (RelativeLayout) findViewById(R.id.dir_head);
        List<View> views = new ArrayList<View>();
        // Both pages get the same handler and dbHelper; the codes they post come back into
        // handleActivityMessage.
        localView = new LocalBookDirView(this, handler, dbHelper); // 获取书本目录页
        bookmarkPanel = new BookmarkPanel(this, handler, dbHelper);
        views.add(localView.getView2());
        views.add(bookmarkPanel.getRootView());
        pagerAdapter = new MPagerAdapter(views);
        viewPager = (ViewPager) findViewById(R.id.directory_viewPager);
        viewPager.setAdapter(pagerAdapter);
        // With two pages this limit is 1, so the page that is off screen keeps its view and is not
        // rebuilt on each switch.
        viewPager.setOffscreenPageLimit(views.size() - 1); // 预加载

        // 控制ViewPager切换速度
        try {
            // Reflection swaps ViewPager's private mScroller for FixedSpeedScroller so page
            // changes animate over a fixed 800 ms; if the field is missing or cannot be set, the
            // error is only logged and the default scroller stays.
            scroller = new FixedSpeedScroller(viewPager.getContext());
            Field field = ViewPager.class.getDeclaredField("mScroller");// 通过Filed获得对象
            field.setAccessible(true); // 使私有变量可以访问
            // 给成员变量的私有变量赋值为传进来的mScroller
            field.set(viewPager, scroller);


            if (null == viewPager.getAdapter()) {
                throw new IllegalStateException("ViewPager"
                        + " does not have adapter instance.");
            }
        } catch (NoSuchFieldException e) {
            Logger.debug(LOG, " " + e);
        } catch (IllegalArgumentException e) {
            Logger.debug(LOG, " " + e);
        } catch (IllegalAccessException e) {
            Logger.debug(LOG, " " + e);
        }
        tabStrip = (PagerSlidingTabStripLine) this
                .findViewById(R.id.directory_tabs);
        tabStrip.setShouldExpand(true);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(new MyPageChangeListener());
        tabStrip.setIndicatorColorResource(R.color.brown);
        tabStrip.notifyDataChanged();

        // Directory and unknown actions open page 0 and queue a directory empty check; the
        // bookmark action opens page 1 and queues nothing here.
        if ("book_directory".equals(intentAction)) {
            viewPager.setCurrentItem(0);
            handler.sendEmptyMessage(LocalBookDirView.MSG_CHECK_EMPTY);
        } else if ("book_mark".equals(intentAction)) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
            handler.sendEmptyMessage(LocalBookDirView.MSG_CHECK_EMPTY);
        }
    }

    /**
     * 处理传递过来的结果
     */
    private void handleActivityMessage(Message msg) {
        // Routes each code to its handler: dialog codes are handled here, page codes go to the
        // page that defines them.
        switch (msg.what) {

            case MSG_SHOW_DIALOG_TEXT: {
               showLoadingMessage((String)msg.obj);
            } break;

            case MSG_CANCEL_DIALOG: {
                cancelLoading();
            } break;

            // 目录页消息
            case LocalBookDirView.LOAD_FAILED_CODE:
            case LocalBookDirView.MSG_LOAD_BOOKMARKS:
            case LocalBookDirView.MSG_CHECK_EMPTY:
            case LocalBookDirView.MSG_ERROR: {
                if (null != localView) {
                    localView.handleMessage(msg);
                }
            }
            break;
            // 书签页消息
            case BookmarkPanel.MSG_CHECK_EMPTY:
            case BookmarkPanel.MSG_CLEAR_LIST: {
                if (null != bookmarkPanel) {
                    bookmarkPanel.handleMessage(msg);
                }
            }
            break;
        }

    }

    /**
     * 初始化广播接收器
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("finish_bookdirectory")) {
                XXSYLocalBookDirActivity.this.finish();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("finish_bookdirectory");
        this.registerReceiver(finishReceiver, filter);
        // viewPager is null when onCreate closed early. Otherwise page 0 asks the directory page
        // to reload bookmarks and page 1 asks the bookmark panel to clear its list.
        if (null != viewPager) {
            if (viewPager.getCurrentItem() == 0) {
                handler.sendEmptyMessage(LocalBookDirView.MSG_LOAD_BOOKMARKS);
            }
            if (viewPager.getCurrentItem() == 1) {
                handler.sendEmptyMessage(BookmarkPanel.MSG_CLEAR_LIST);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onResume never ran, so the error is caught and printed
        // instead.
        try {
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Waits until a swipe settles before loading: onPageSelected sets pendingLoad, then the next
     * IDLE state posts the empty check for the current page and clears the flag. Example: swiping
     * from page 0 to page 1 calls onPageSelected(1), and on IDLE one BookmarkPanel.MSG_CHECK_EMPTY
     * is posted.
     */
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        private boolean pendingLoad = false;

        public void setPendingLoad(boolean pendingLoad) {
            this.pendingLoad = pendingLoad;
        }

        @Override
        public void onPageScrollStateChanged(int position) {
            if (position == ViewPager.SCROLL_STATE_IDLE && pendingLoad) {
                switch (viewPager.getCurrentItem()) {
                    case 0: {
                        handler.sendEmptyMessage(LocalBookDirView.MSG_CHECK_EMPTY);
                    }
                    break;

                    case 1: {
                        handler.sendEmptyMessage(BookmarkPanel.MSG_CHECK_EMPTY);
                    }
                    break;
                }
                pendingLoad = false;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Marks only the chosen tab as selected; both entries must already have been created
            // by getTabView.
            for (int i = 0; i < tabViews.length; i++) {
                if (i == position) {
                    tabViews[i].setSelected(true);
                } else {
                    tabViews[i].setSelected(false);
                }
            }

            pendingLoad = true;
        }
    }

    /**
     * Serves the fixed list of page views and also gives the tab strip its tab views.
     * instantiateItem returns the page view itself, so isViewFromObject only needs an identity
     * check.
     */
    public final class MPagerAdapter extends PagerAdapter implements PagerSlidingTabStripLine.TabAdapterCallback {
        private List<View> pages = new ArrayList<View>();

        public MPagerAdapter(List<View> views) {
            super();
            this.pages = views;
        }

        public void setPages(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public final int getCount() {
            return pages.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The view is both added to the container and returned as the page key that
            // destroyItem and isViewFromObject look up.
            container.addView(pages.get(position), 0);
            return pages.get(position);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public View getTabView(int position) {
            // The tab view is inflated once and reused, but its title is set again on every call.
            if (null == tabViews[position]) {
                tabViews[position] = getLayoutInflater().inflate(R.layout.sliding_tab_title_item, null);
            }

            tabTitleViews[position] = (TextView) tabViews[position].findViewById(R.id.sliding_tab_title);
            tabTitleViews[position].setText(titles[position]);
            return tabViews[position];
        }

        @Override
        public void onTabSelected(int position) {
        }
    }

    /**
     * Makes every scroll last duration (800 ms), whatever duration the caller asks for.
     */
    private class FixedSpeedScroller extends Scroller {

        private int duration = 800;
        // 正常切换速度
        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, duration);
        }

        @Override
        public void abortAnimation() {
            super.abortAnimation();
        }
    }

    /**
     * Set in initViews before it is put into the ViewPager.
     */
    private FixedSpeedScroller scroller = null;// ViewPager的动画速度


    /**
     * The menu key is consumed and ignored; the back key closes the screen with the exit
     * transition instead of the default back action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                ActivityTransition.exitWithTransition(this);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
