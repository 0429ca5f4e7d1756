/*
 * Shows a book's chapter directory and its bookmarks as two swipeable pages under a tab strip.
 * onCreate finds the header views, applies the skin when one is enabled, then has initData read
 * the book id, name, current chapter and starting tab from the intent. initData creates a
 * BookDirView and a BookmarkView and hands their root views to a ViewPager. Each page requests its
 * data when paging settles on it. Replies come back through onHandleMessage and are passed to the
 * matching view, while network, host and timeout errors only end the directory page's loading
 * state.
 */
package com.nornenex.bookdir;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.base.XXSYActvityBase;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.theme.SkinStorage;
import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;
import com.nornenex.view.autolayout.PagerSlidingTabStripLine;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class XXSYBookDirActivity extends XXSYActvityBase {

	private static final Logger.LogConfig logger = new Logger.LogConfig() {
		@Override
		public String tag() {
			return XXSYBookDirActivity.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};

	private RelativeLayout dirHead;
	private ImageView backButton;
	private TextView bookNameView;
	private PagerSlidingTabStripLine tabs;

	/**
	 * tab title views
	 */
	private View[] pageViews = new View[2];
	private TextView[] tabTitleViews = new TextView[2];
	private ViewPager viewPager;
	private MyPagerAdapter pagerAdapter;
	private MyPageChangeListener pageChangeListener;
	private BookDirView bookDirView;
	private BookmarkView bookmarkView;

	private FixedDurationScroller scroller = null;
	/** save views of ViewPager **/
	private ArrayList<View> pageList = new ArrayList<View>();
	
	private int type;
	private String currentChapterId;
	private String[] titles;
	private Entity.Book book;

	@Override
	protected View getContentView() {
		// The view is inflated with no parent, using mContext from the base class.
		return View.inflate(mContext, R.layout.book_directory_layout, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up before the skin and listener steps, because those use dirHead and
		// backButton.
		initViews();
		// 如果皮肤不是缺省皮肤，就设置对应的皮肤
		if (SkinStorage.getInstance(getApplicationContext()).isSkinEnabled()) {
			updateHeaderSkin(dirHead);
		}

		bindListeners();
		initData();

	}

	private void initViews() {
		dirHead = (RelativeLayout) findViewById(R.id.dir_head);
		viewPager = (ViewPager) findViewById(R.id.directory_viewPager);
		backButton = (ImageView) findViewById(R.id.bookdir_back);
		bookNameView = (TextView) findViewById(R.id.bookdir_name);
		tabs = (PagerSlidingTabStripLine) findViewById(R.id.directory_tabs);
	}

	private void bindListeners() {
		backButton.setOnClickListener(this);
	}

	private void initData() {
		titles = getResources().getStringArray(R.array.book_dir);
		book=new Entity.Book();
		// A missing string extra gives null; a missing "type" defaults to 0, the directory page.
		book.Id = getIntent().getStringExtra("bookid");
		book.Title = getIntent().getStringExtra("bookname");
		currentChapterId = getIntent().getStringExtra("currentchapterid");		
		type = getIntent().getIntExtra("type", 0);		
		bookNameView.setText(book.Title);
		
		//viewpager
		if (bookDirView == null)
			bookDirView = new BookDirView(this, book, currentChapterId);

		if (bookmarkView == null)
			bookmarkView = new BookmarkView(this, book);

		// Order matters: position 0 is the directory and 1 is bookmarks, and every
		// getCurrentItem() check in this class depends on that.
		pageList.add(bookDirView.getRootView());
		pageList.add(bookmarkView.getRootView());

		pagerAdapter = new MyPagerAdapter();
		viewPager.setAdapter(pagerAdapter);

		// replace the ViewPager's scroller to get a fixed scroll duration
		try {
			Field mScroller = null;
			scroller = new FixedDurationScroller(viewPager.getContext());
			// The pager's private "mScroller" field is swapped by reflection. If the field is
			// absent, NoSuchFieldException is logged and the default scroller stays in use. The
			// IllegalStateException below is not one of the caught types, so it would leave
			// initData.
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);

			mScroller.set(viewPager, scroller);

			if (viewPager.getAdapter() == null) {
				throw new IllegalStateException(
						"ViewPager does not have adapter instance.");
			}
		} catch (NoSuchFieldException e) {
			Logger.error(logger, " " + e);
		} catch (IllegalArgumentException e) {
			Logger.error(logger, " " + e);
		} catch (IllegalAccessException e) {
			Logger.error(logger, " " + e);
		}
		pageChangeListener = new MyPageChangeListener();
		tabs.setShouldExpand(true);
		tabs.setViewPager(viewPager);
		tabs.setOnPageChangeListener(pageChangeListener);
		tabs.setIndicatorColorResource(R.color.brown);
		tabs.refreshTabs();
		viewPager.setCurrentItem(type);
		// The listener is called by hand with the idle state (0), so the starting page loads its
		// data right away instead of waiting for a swipe.
		pageChangeListener.onPageScrollStateChanged(viewPager.SCROLL_STATE_IDLE);
	}

	@Override
	public boolean onHandleMessage(Message msg) {
		switch (msg.what) {
		case 67174401: { // directory loaded
			Logger.info(logger, "onHandleMessage: DIR_RSP");
			WebWrapper.GetBookDirectoryRsp rsp = (WebWrapper.GetBookDirectoryRsp) msg.obj;
			// When the reply is null or empty, the loading state just ends; chapters are saved
			// only when the reply has at least one entry.
			if (rsp.Data == null||rsp.Data.size()==0) {
		         bookDirView.onLoadFinished();
				return true;
			}
			bookDirView.saveChapters(rsp.Data);
			return true;
		}
		case 67174402: { // directory load failed
			Logger.info(logger, "onHandleMessage: DIR_ERROR_RSP");						
			bookDirView.onLoadFinished();
			String obj = (String) msg.obj;
			Logger.error(logger, "BookDirView.DIR_ERROR_RSP:" + obj);
			return true;
		}
		// A load and a delete both end in the same redraw of the bookmark list.
		case 67239937: // bookmarks loaded
		case 67239938: { // bookmark deleted
			Logger.info(logger, "onHandleMessage: BookmarkView.LOAD_DATA_RSP || BookmarkView.DELETE_BOOKMARK_RSP");
			bookmarkView.refreshView();
			return true;
		}
		default:
			return super.onHandleMessage(msg);
		}
	}

    @Override
    protected void netError() {
        // On the bookmark page (1) this does nothing, not even the toast; base handling is also
        // skipped by hostError and timeOut on that page.
        if ( viewPager.getCurrentItem() == 0 ) {
            bookDirView.onLoadFinished();
            ToastUtil.show(R.string.net_error);
        }
    }

    @Override
    protected void hostError() {
        if ( viewPager.getCurrentItem() == 0 ) {
            bookDirView.onLoadFinished();
	         super.hostError();
        }
    }
    
    @Override
    protected void timeOut() {
        if ( viewPager.getCurrentItem() == 0 ) {
            bookDirView.onLoadFinished();
        	   super.timeOut();
        }
    }

    @Override
	public void onClick(View v) {
		// The base class handles the click first; the back button is then handled here.
		super.onClick(v);		
		switch (v.getId()) {
			case R.id.bookdir_back:
				onBackPressed();
				break;

			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.info(logger, "XXSYBookDirActivity onResume");
		// type is the starting page from the intent, not the page now shown, so the directory
		// re-locates the read chapter only when the screen was opened on it.
		if(type==0)
			bookDirView.locateReadChapter();
	}
	
	private class MyPagerAdapter extends PagerAdapter implements PagerSlidingTabStripLine.TabAdapterCallback {
		@Override
		public int getCount() {
			return pageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is removed by position from pageList; this is the same object
			// instantiateItem returned for that position.
			container.removeView(pageList.get(position));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page view itself is the key, so isViewFromObject can compare by identity.
			container.addView(pageList.get(position), 0);
			return pageList.get(position);
		}

		@Override
		public View getTabView(int position) {
			// Tab views are inflated once and cached per position. titles must have an entry for
			// each position in pageList.
			if (pageViews[position] == null) {
				pageViews[position] = XXSYBookDirActivity.this.getLayoutInflater()
						.inflate(R.layout.sliding_tab_title_item, null);
			}
			tabTitleViews[position] = (TextView) pageViews[position]
					.findViewById(R.id.sliding_tab_title);
			tabTitleViews[position].setText(titles[position]);
			return pageViews[position];
		}

		@Override
		public void onTabSelected(int position) {
		}
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			Logger.info(logger, "onPageScrollStateChanged-------->state: "
					+ state);
			// Each time scrolling settles, the visible page reloads, even when the user swipes
			// back to the same page.
			if (state == 0) {
				switch (viewPager.getCurrentItem()) {
				case 0:
					bookDirView.firstLoad();
					break;
				case 1:
					bookmarkView.loadBookmarks();
					break;
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			Logger.info(logger, "onPageSelected-------->position: " + position);

			// This needs getTabView to have filled every pageViews entry before any page is
			// selected.
			for (int i = 0; i < pageViews.length; i++) {
				if (i == position) {// 当前选择的page
					pageViews[i].setSelected(true);
				} else {
					pageViews[i].setSelected(false);
				}
			}
		}
	}

	/** Scroller that always uses a fixed duration. */
	private class FixedDurationScroller extends Scroller {

		/**
		 * A fixed duration of 500 ms for every page scroll.
		 */
		private int duration = 500;

		public FixedDurationScroller(Context context) {
			super(context);
		}

		public FixedDurationScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public final void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy, duration);
		}

		@Override
		public final void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			// The duration the caller passes is ignored, so swipes and setCurrentItem animations
			// all take the same time.
			super.startScroll(startX, startY, dx, dy, this.duration);
		}

		@Override
		public void abortAnimation() {
			Logger.info(logger, "XXSYBookDirActivity :abortAnimation");
			super.abortAnimation();
		}

	}

}
