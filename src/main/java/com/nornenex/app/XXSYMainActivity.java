/*
 * Runs the app's main screen: a TabHost whose tab buttons switch between four fragments (book
 * city, bookshelf, personal center, find), all kept in one container and shown or hidden by tag
 * inside fragment transactions. mCurrentIndex records the selected tab; it is saved and restored,
 * and the tab click listeners read it. On creation the activity builds the tab indicators through
 * onNightModeChanged and shows the book city. It then fetches server control settings, which are
 * stored in preferences and applied to BookcityHelper, and fetches version info, which starts an
 * update check through the message bus. It also hosts the shelf's batch-edit bottom bar and an
 * open-book animation overlay; when that animation ends opened, it hands the book to the
 * registered BookActionListener.
 */
package com.nornenex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals;
import com.nornenex.account.R;
import com.nornenex.account.BookcityHelper;
import com.nornenex.account.UpdateChecker;
import com.nornenex.account.WifiInfoHandler;
import com.nornenex.app.base.XXSYFragmentActvityBase;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookcity.XXSYBookCityFragment;
import com.nornenex.bookshelf.XXSYBookShelfFragment;
import com.nornenex.bookshelf.AnimationCallback;
import com.nornenex.bookshelf.BookActionListener;
import com.nornenex.bookshelf.BookCoverAnimator;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.personalcenter.XXSYPersonalCenterFragment;
import com.nornenex.theme.SkinLoader;
import com.nornenex.theme.SkinStorage;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.thirdplatform.scan.activity.CaptureActivity;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.PermissionUtils;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.ActivityTransition;
import com.nornenex.util2.AppUpdater;
import com.nornenex.view.autolayout.BottomAlertDialog2;

public class XXSYMainActivity extends XXSYFragmentActvityBase
		implements TabHost.OnTabChangeListener {

	/**
	 * These message codes take their int values from platform dimension resource ids. They are
	 * case labels in handleMessage, so each must differ from every other code switched on there.
	 */
	private static final int MSG_CHECK_UPDATE = android.R.dimen.notification_large_icon_width;
	private static final int MSG_RESERVED_APP_ICON = android.R.dimen.app_icon_size;
	private static final int MSG_STOP_OPEN_BOOK_ANIM = android.R.dimen.dialog_min_width_minor;

	/**
	 * These indices follow the order in which onNightModeChanged adds the tab specs: 0 bookcity, 1
	 * bookshelf, 2 personalcenter, 3 find. mCurrentIndex holds one of them, and
	 * TabHost.setCurrentTab and TabWidget.setCurrentTab take them directly.
	 */
	public static final int BOOK_CITY_TAB_INDEX    = 0;
	public static final int BOOK_SHELF_TAB_INDEX    = 1;
	public static final int PERSONAL_CENTER_TAB_INDEX = 2;
	public static final int RESERVED_TAB_INDEX_THREE   =3;

	public static final int DEFAULT_TAB_INDEX = BOOK_CITY_TAB_INDEX;
	public static final int SHELF_TAB_INDEX_ALIAS = BOOK_SHELF_TAB_INDEX;
	public static final int PERSONAL_CENTER_TAB_ALIAS = PERSONAL_CENTER_TAB_INDEX;
	/**
	 * handleMessage receives this code with a String in msg.obj and passes it to WifiInfoHandler.
	 */
	public static final int MSG_WIFI_INFO_RSP = android.R.dimen.thumbnail_height;
	public static final int MSG_RESERVED_DIALOG_MAJOR = android.R.dimen.dialog_min_width_major;
	public static final int MSG_RESERVED_THUMB_WIDTH = android.R.dimen.thumbnail_width;
	
    /**
     * Logging settings used by every Logger call in this class: the tag is the simple class name,
     * and the level passed is 0.
     */
    private static final Logger.LogConfig logger = new Logger.LogConfig() {
		@Override
		public String tag() {
			return XXSYMainActivity.class.getSimpleName();
		}
        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Set in onCreate, and cleared in onDestroy and also in the exit dialog just before the
     * process is killed, because onDestroy does not run in that path.
     */
    public static boolean isMainActivityAlive = false;

    private TabHost tabHost;
	private TabWidget tabWidget;
	private XXSYBookShelfFragment bookShelfFragment;
	private LinearLayout batchBottomView;
	private TextView batchDeleteButton;
	private TextView batchMoveButton;
	private TextView batchSelectAllButton;
	private TextView batchCancelAllButton;
	
	/**
	 * Written only by onTabChanged and onRestoreInstanceState. It is saved under "tabIndex", and
	 * the tab click listeners compare against it to tell a reselect from a switch.
	 */
	private int mCurrentIndex = 0;
	/**
	 * Created on first use by either the update message or the storage permission result, then
	 * reused for later checks.
	 */
	private AppUpdater mLocalScaner;
	
	private AbsoluteLayout openBookAnimContainer;
	private ImageView openBookCoverView;
    private ImageView openBookContentView;
    /**
     * A new animator is created on each startOpenBookAnim call. Until then it is null, and
     * recycleOpenBookResources and the back-key check on the shelf do nothing with it.
     */
    private BookCoverAnimator openBookAnimator;
    
    private RelativeLayout mBottomTabLayout;
    private XXSYBookCityFragment bookCityFragment;
    private XXSYPersonalCenterFragment personalCenterFragment;
    private XXSYFindFragment findFragment;
    private Point screenPoint;
	/**
	 * The only receiver of the book chosen when an open animation finishes in the opened state.
	 * setBookActionListener replaces it.
	 */
	private BookActionListener bookActionListener;
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved before super so the index is in the bundle that onRestoreInstanceState reads back
		// under the same key.
		outState.putInt("tabIndex", mCurrentIndex);
		Logger.d(logger, "onSaveInstanceState: mCurrentIndex:" + mCurrentIndex);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getInt returns 0 when the key is absent, which selects the book city tab.
		mCurrentIndex = savedInstanceState.getInt("tabIndex");
		Logger.d(logger, "onRestoreInstanceState: mCurrentIndex:" + mCurrentIndex);
		// setCurrentTab does not notify the tab listener when the index is already current, so the
		// matching fragment is shown by calling onTabChanged directly. An index other than 1, 2 or 3
		// falls back to the book city tab.
		tabHost.setCurrentTab(mCurrentIndex);
		if (mCurrentIndex == SHELF_TAB_INDEX_ALIAS) {
            onTabChanged("bookshelf");
        } else if (mCurrentIndex == PERSONAL_CENTER_TAB_ALIAS) {
        	onTabChanged("personalcenter");
        } else if (mCurrentIndex == RESERVED_TAB_INDEX_THREE) {
        	onTabChanged(UrlConstants.FIND_TAB);
        } else {
            onTabChanged("bookcity");
        }
	}
	
	public int getCurrentTabIndex() {
		return mCurrentIndex;
	}

	@Override
	protected View createBaseView() {
		// The main layout supplies every view that onCreate and initOpenBookViews look up by id.
		return View.inflate(this, R.layout.main, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        isMainActivityAlive = true;
		// The swipe-back gesture from the base class is turned off for the main screen.
		mSwipeBackHelper.setEnableGesture(false);
		batchBottomView = (LinearLayout) this.findViewById(R.id.bottom_view);
		batchDeleteButton = (TextView) this.findViewById(R.id.bottom_delete);
		batchMoveButton = (TextView) this.findViewById(R.id.bottom_move);
		batchSelectAllButton = (TextView) this.findViewById(R.id.bottom_selectall);
		batchCancelAllButton = (TextView) this.findViewById(R.id.bottom_cancelall);
		batchDeleteButton.setOnClickListener(this);
		batchMoveButton.setOnClickListener(this);
		batchSelectAllButton.setOnClickListener(this);
		batchCancelAllButton.setOnClickListener(this);
		mBottomTabLayout = (RelativeLayout) findViewById(R.id.bottom_tab);
		tabHost = (TabHost) this.findViewById(android.R.id.tabhost);
		tabWidget =(TabWidget) findViewById(android.R.id.tabs);
		// setup() is needed before tabs can be added to a TabHost found by id. The
		// onNightModeChanged call below adds them, so this order must stay.
		tabHost.setup();
		
		// The skin flag decides which resource set the tab indicators use. onNightModeChanged runs
		// only after tabHost and tabWidget are assigned, because it returns early while tabHost is
		// null.
		boolean inNight = SkinStorage.getInstance(getApplicationContext()).isSkinEnabled();
		
		onNightModeChanged(inNight);
		// The listener is registered only after the tabs exist, so building them above does not
		// run onTabChanged. The book city is set up by the transaction below instead.
		tabHost.setOnTabChangedListener(this);
		tabHost.setCurrentTab(mCurrentIndex);

		FragmentManager manager = this.getSupportFragmentManager();
		FragmentTransaction trans = manager.beginTransaction(); 

		// After a re-creation the fragment manager already holds a "bookcity" fragment. It is
		// hidden and then shown again in the same transaction, which leaves it visible. Otherwise
		// a new one is added under that tag.
		bookCityFragment = 
			(XXSYBookCityFragment) manager.findFragmentByTag("bookcity");
		if (bookCityFragment != null){
			trans.hide(bookCityFragment);
		}
		
		if (bookCityFragment == null){
			bookCityFragment = new XXSYBookCityFragment();
			trans.add(R.id.realtabcontent, bookCityFragment, "bookcity");
		}else {
			trans.show(bookCityFragment);
		}
		
		// The posted task runs on a later pass of the UI loop, after this method and the
		// transaction commit below have been queued.
		mainView.post(new Runnable() {
            @Override
            public void run() {
            	mainView.setVisibility(View.VISIBLE);
            }
        });
		trans.commit();

		fetchControlInfo();
		checkVersionUpdate();

		initOpenBookViews();
		
		/** 打开预存的url */
		String url = BookcityHelper.getPendingUrl();
		if (!TextUtils.isEmpty(url)) {
			BookcityHelper.setPendingUrl("");
			Intent intent = new Intent();
			intent.setClass(this, WebEmptyContainerActivity.class);
			intent.putExtra("web_activity_url", url);
			intent.putExtra("use_txt_close", true);
			intent.putExtra("web_title", "");
			intent.putExtra("web_is_set_title", true);
			intent.putExtra("refreshEnable", true);
			this.startActivity(intent);
			ActivityTransition.applyTransition(this);
		}
	}
	
	private void fetchControlInfo() {
		// With no network the request is skipped, and the last values saved under "control" stay
		// in effect.
		if (!NetworkUtil.isNetworkAvailable()) {
			return;
		}
		WebWrapper.getSettingInfo(new WebWrapper.GetSettingInfoCb() {
			@Override
			public void onGetSettingInfo(int result, String items, Entity.ExpanderItemList itemList) {
				// Only a zero result with a non-empty JSON string is stored and applied. Any other
				// response is ignored.
				if (0 == result && !TextUtils.isEmpty(items)) {
					saveAndApplyControlInfo(items);
					Logger.d(logger, "getControlInfoFromNet(): contents:" + items);
            	}
			}
		});
	}
	
	private void checkVersionUpdate() {
		final XXSYMainActivity thisActivity = this;
		WebWrapper.updateVersionInfo(new WebWrapper.UpdateVersionInfoCb() {
			@Override
			public void onUpdateVersionInfo(int result, WebWrapper.UpdateVersionInfo versionInfo) {
				Logger.d(logger, "updateVersionInfo: result: " + result);
				if (0 == result && versionInfo != null) {
					try {
						Logger.d(logger, "onHandleMessage----version1--->"
								+ versionInfo.version + ", "
								+ versionInfo.oldVersion + "; "
								+ versionInfo.patchVersion + ", "
								+ versionInfo.oldPatchVersion);
						// The version fields that describe the installed app are overwritten with
						// the real versionName and the local patch version before UpdateChecker
						// sees them. A failure in getPackageInfo or in the apply step ends up in
						// the Throwable catch.
						String versionName = thisActivity.getPackageManager().getPackageInfo(
								thisActivity.getPackageName(), 0).versionName;
						versionInfo.oldVersion = versionName;
						versionInfo.oldPatchVersion = NetworkUtil.getPatchVersion();
						UpdateChecker.applyVersionInfo(versionInfo);
						Logger.d(logger, "onHandleMessage----version2--->"
								+ versionInfo.version + ", "
								+ versionInfo.oldVersion + "; "
								+ versionInfo.patchVersion + ", "
								+ versionInfo.oldPatchVersion);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
					// The update check (APK or patch) is triggered only after a successful, non-null
					// version response, even if applying the update info failed.
					thisActivity.broadcastMessage(MSG_CHECK_UPDATE, null);
            	}
			}
		});
	}

	private void saveAndApplyControlInfo(String items) {
		// The raw JSON is written to the "configuration" preferences (mode 0) with a synchronous
		// commit before it is parsed, so the text is kept even if the parse below fails.
		SharedPreferences configures = getSharedPreferences("configuration", 0);
		SharedPreferences.Editor edit = configures.edit();
		edit.putString("control", items);
		edit.commit();

		if (TextUtils.isEmpty(items)) {
			Logger.e(logger, "control is null.");
		} else {
			Entity.ExpanderItemList itemList = new Entity.ExpanderItemList();

			Logger.d(logger, "getSettingInfoFromIntenet： items:" + items);

			Gson gson = new Gson();

			// Gson maps the fields IsNetHttps, IsApiHttps and ReadCheerTxt. For example, if the
			// JSON says IsNetHttps true while BookcityHelper reports false, setNetHttps(true) is
			// called. The two HTTPS setters run only on a change, but the cheer text is set every
			// time.
			itemList = gson.fromJson(items, new TypeToken<Entity.ExpanderItemList>() {
			}.getType());

			if (BookcityHelper.isNetHttps() != itemList.IsNetHttps) {
				BookcityHelper.setNetHttps(itemList.IsNetHttps);
			}
			
			if (BookcityHelper.isApiHttps() != itemList.IsApiHttps) {
				BookcityHelper.setApiHttps(itemList.IsApiHttps);
			}

			BookcityHelper.setReadCheerTxt(itemList.ReadCheerTxt);
		}
		
	}

	/**
	 * The TabHost calls onTabChanged only when the index actually changes. If the book city is
	 * already selected, nothing happens.
	 */
	public void selectBookCityTab() {
		tabHost.setCurrentTab(BOOK_CITY_TAB_INDEX);
	}

	@Override
	public void onTabChanged(String tabId) {
		Logger.d(logger, "onTabChanged: tabId:" + tabId);

		// Each of the four fields is re-read from the fragment manager by tag, so after a
		// re-creation they point at the restored instances, not at stale ones.
		FragmentManager manager = this.getSupportFragmentManager();
		FragmentTransaction trans = manager.beginTransaction(); 
		
		bookCityFragment =
			(XXSYBookCityFragment) manager.findFragmentByTag("bookcity");
		bookShelfFragment = 
			(XXSYBookShelfFragment) manager.findFragmentByTag("bookshelf");
		personalCenterFragment = 
			(XXSYPersonalCenterFragment) manager.findFragmentByTag("personalcenter");
		findFragment =
			(XXSYFindFragment) manager.findFragmentByTag(UrlConstants.FIND_TAB);

		// Every existing fragment is hidden first, and then only the one matching tabId is shown
		// or created. This keeps a single page visible in R.id.realtabcontent.
		if (bookCityFragment != null){
			trans.hide(bookCityFragment);
		}
		if (bookShelfFragment != null){
			trans.hide(bookShelfFragment);
		}
		if (personalCenterFragment != null){
			trans.hide(personalCenterFragment);
		}
		if (findFragment != null){
			trans.hide(findFragment);
		}
		
		if ("bookcity".equals(tabId)) {
			mCurrentIndex = BOOK_CITY_TAB_INDEX;
			if (bookCityFragment == null) {
				bookCityFragment = new XXSYBookCityFragment();
				trans.add(R.id.realtabcontent, bookCityFragment, "bookcity");
			} else {
				trans.show(bookCityFragment);
			}
		} else if ("bookshelf".equals(tabId)) {
			mCurrentIndex = BOOK_SHELF_TAB_INDEX;
			if (bookShelfFragment == null) {
				bookShelfFragment = new XXSYBookShelfFragment();
				trans.add(R.id.realtabcontent, bookShelfFragment, "bookshelf");
			} else {
				trans.show(bookShelfFragment);
			}
		} else if (UrlConstants.FIND_TAB.equals(tabId)) {
			mCurrentIndex = RESERVED_TAB_INDEX_THREE;
			if (findFragment == null) {
				findFragment = new XXSYFindFragment();
				trans.add(R.id.realtabcontent, findFragment, UrlConstants.FIND_TAB);
			} else {
				trans.show(findFragment);
			}
		} else {
			// Any other tag selects the personal center.
			mCurrentIndex = PERSONAL_CENTER_TAB_INDEX;
			if (personalCenterFragment == null) {
				personalCenterFragment = new XXSYPersonalCenterFragment();
				trans.add(R.id.realtabcontent, personalCenterFragment, "personalcenter");
			} else {
				trans.show(personalCenterFragment);
			}
		}
		// commitAllowingStateLoss does not throw when the state has already been saved. A change
		// lost that way is reapplied by onRestoreInstanceState from the saved index.
		trans.commitAllowingStateLoss();
	}
	
	/**
	 * Each tab gets a blank view from the factory as its TabHost content. The visible pages are
	 * the fragments placed in R.id.realtabcontent.
	 */
	private void addBookTab(TabHost.TabSpec tabSpec) {
		tabSpec.setContent(new BlankTabContentFactory(this));
		tabHost.addTab(tabSpec);
	}
	
	/**
	 * Builds one tab button. With the skin off, the app's own selector drawables and strings are
	 * used. With the skin on, the drawable and the "tab_text" color are looked up by name in the
	 * skin package's Resources, while the label still comes from the app's strings.
	 */
	private View createTabIndicator(String tabId, boolean isSkinEnabled) {
		View tabView = this.getLayoutInflater().inflate(R.layout.tabview, null);
		
		ImageView tabImage = (ImageView)tabView.findViewById(R.id.tab_img);
		TextView tabText = (TextView)tabView.findViewById(R.id.tab_text);
		
		int imgResId = 0;
		int tabTextId = 0;
		int textColor = 0;
		
		if (!isSkinEnabled) {
			if ("bookcity".equals(tabId)) {
				imgResId = R.drawable.tab_bookcity_pic_selector;
				tabTextId = R.string.bookcity;
			} else if("bookshelf".equals(tabId)) {
				imgResId = R.drawable.tab_bookshelf_pic_selector;
				tabTextId = R.string.bookshelf;
			} else if ("personalcenter".equals(tabId)){
				imgResId = R.drawable.tab_personalcenter_pic_selector;
				tabTextId = R.string.personal_center;
			} else if (UrlConstants.FIND_TAB.equals(tabId)) {
				imgResId = android.R.drawable.ic_menu_search;
				tabTextId = R.string.find;
			} else {
				Logger.e(logger, "tabid is not existed.");
			}
			tabText.setText(tabTextId);
			tabImage.setImageResource(imgResId);
			
		} else {
			try {
				SkinLoader installed = SkinLoader.getInstance(getApplicationContext());
				Resources resources = installed.resources;
				String packageName = installed.packageName;
				if (resources != null) {
					// getIdentifier returns 0 for a name the skin package does not contain. The
					// getDrawable or getColor call below then throws, and the catch leaves the
					// label already set and the layout's default image.
					textColor = resources.getIdentifier("tab_text", "color", packageName);
					
					if ("bookcity".equals(tabId)) {
						imgResId = resources.getIdentifier("bookcity_pic_selector", "drawable",
								packageName);
						tabTextId = R.string.bookcity;
					} else if("bookshelf".equals(tabId)) {
						imgResId = resources.getIdentifier("bookshelf_pic_selector", "drawable",
								packageName);
						tabTextId = R.string.bookshelf;
					} else if ("personalcenter".equals(tabId)){
						imgResId = resources.getIdentifier("center_pic_selector", "drawable",
								packageName);
						tabTextId = R.string.personal_center;
					} else if (UrlConstants.FIND_TAB.equals(tabId)) {
						imgResId = resources.getIdentifier("find_pic_selector", "drawable",
								packageName);
						tabTextId = R.string.find;
					} else {
						Logger.e(logger, "tabid is not existed.");
					}
					
					tabText.setText(tabTextId);
					// From API 23 the theme-aware overloads are used. Older devices take the
					// single-argument versions.
					if (Build.VERSION.SDK_INT >= 23) {
						tabImage.setImageDrawable(resources.getDrawable(imgResId, getTheme()));
						tabText.setTextColor(resources.getColor(textColor, getTheme()));
					} else {
						tabImage.setImageDrawable(resources.getDrawable(imgResId));
						tabText.setTextColor(resources.getColor(textColor));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return tabView;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.d(logger, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.d(logger, "onStop");
	}

	@Override
	protected void onDestroy() {
        Logger.d(logger, "onDestroy");
        isMainActivityAlive = false;
        super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d(logger, "onResume");
		// Coming back to this screen closes any open-book animation and frees its image cache; see
		// recycleOpenBookResources.
		recycleOpenBookResources();
	}

	@Override
    public void onBackPressed() {
		// The fragment for the selected tab is found by the tab's tag, which is the same tag used
		// when the fragment was added.
		Fragment curFragment =
				getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());

		// On the shelf, back first undoes the innermost state: the favorite-category edit, then
		// the batch bar. While the open-book animation is in its opened state, back is swallowed.
		// Each of these returns without leaving the tab.
		if(bookShelfFragment != null && (curFragment == bookShelfFragment)){
			if (bookShelfFragment.isEditing() || bookShelfFragment.hasFavSelection()) {
				this.sendMessage(XXSYBookShelfFragment.MSG_HIDE_FAV_CATEGORY_LAYOUT, null);
				return;
			} else if (this.isBatchBarVisible()) {
				this.sendMessage(XXSYBookShelfFragment.MSG_HIDE_BOTTOM_LAYOUT, null);
				return;
			} else if (openBookAnimator != null && openBookAnimator.opened) {
				return;
			}
		}
		
		// From any other tab, back returns to the book city, and only on the book city does it ask
		// to exit. If the book city fragment is missing, the exit dialog shows directly.
		if (bookCityFragment != null && (curFragment != bookCityFragment)) {
			tabHost.setCurrentTab(XXSYMainActivity.BOOK_CITY_TAB_INDEX);
			// setCurrentTab fires the listener only when the tab changes. The direct call makes
			// sure the fragments are switched either way; repeating it hides all four and shows
			// the book city again, with the same result.
			onTabChanged("bookcity");
		} else {
			showExitDialog();
		}
	}
	
	/**
	 * Confirming exit flushes analytics, kills the app's other processes, and then kills this
	 * process. No activity teardown runs, which is why the alive flag is cleared by hand first.
	 */
	public void showExitDialog(){
		final BottomAlertDialog2 dialog = new BottomAlertDialog2(XXSYMainActivity.this,
				R.string.wether_exit_app, R.string.ask_tital);
		final XXSYMainActivity activity = this;
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.bottom_alert_dialog_cancel:
					dialog.cancel();
					break;
				case R.id.bottom_alert_dialog_confirm:
					dialog.cancel();
		            isMainActivityAlive = false;
					UmengAnalytics.onKillProcess(activity.getApplicationContext());
					ShareTinkerInternals.killAllOtherProcess(activity.getApplicationContext());
					android.os.Process.killProcess(android.os.Process.myPid());
					break;
				default:
					break;
				}
			}
		};
		dialog.setOnButtonClickListener(listener);
	}

	/**
	 * The batch bar's buttons do no shelf work themselves; each one broadcasts a shelf message.
	 * Cancel-all also swaps the bar back to show the select-all button.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bottom_delete:
			Logger.d(logger, "SendMSG: XXSYBookShelfFragment.MSG_DELETE_MSG");
			this.broadcastMessage(XXSYBookShelfFragment.MSG_DELETE_MSG, null);
			break;

		case R.id.bottom_move:
			Logger.d(logger, "SendMSG: XXSYBookShelfFragment.MSG_MOVE_MSG");
			this.broadcastMessage(XXSYBookShelfFragment.MSG_MOVE_MSG, null);
			break;
			
		case R.id.bottom_selectall:
			Logger.d(logger, "SendMSG: XXSYBookShelfFragment.MSG_SELECT_ALL_MSG");
			this.broadcastMessage(XXSYBookShelfFragment.MSG_SELECT_ALL_MSG, null);
			break;
			
		case R.id.bottom_cancelall:
			Logger.d(logger, "SendMSG: XXSYBookShelfFragment.MSG_CANCEL_ALL＿MSG");
			this.broadcastMessage(XXSYBookShelfFragment.MSG_CANCEL_ALL_MSG, null);
			this.setSelectAllVisible(false);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * The delete label starts at a count of 0 and select-all is offered. The bottom tab bar slides
	 * out and is set INVISIBLE at the end of the animation, which keeps its layout space.
	 */
	public void enterBatchMode() {
		batchDeleteButton.setText(String.format(getString(R.string.batch_delete), 0));
		batchCancelAllButton.setVisibility(View.GONE);
		batchSelectAllButton.setVisibility(View.VISIBLE);
		
		Animation hideAni = AnimationUtils.loadAnimation(this, R.anim.batch_exit);
		hideAni.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mBottomTabLayout.setVisibility(View.INVISIBLE);
			}
		});
		mBottomTabLayout.startAnimation(hideAni);
	}

	/**
	 * Reverses enterBatchMode: the tab bar slides back in and becomes VISIBLE when the animation
	 * ends.
	 */
	public void exitBatchMode() {
		Animation showAni = AnimationUtils.loadAnimation(this, R.anim.batch_enter);
		showAni.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mBottomTabLayout.setVisibility(View.VISIBLE);
			}
		});
		mBottomTabLayout.startAnimation(showAni);
	}

	/**
	 * A type of 1 gives the move button the batch_translate label, 0 gives it the batch_collect
	 * label, and any other value shows batch_collect disabled on a gray background. In every case
	 * the batch bar is then shown with the enter animation.
	 */
	public void updateBatchButtons(int type) {
		if (type == 1){
			batchMoveButton.setEnabled(true);
			batchMoveButton.setText(R.string.batch_translate);
			batchMoveButton.setBackgroundResource(R.drawable.corners_brown_selector);
		} else if (type == 0) {
			batchMoveButton.setEnabled(true);
			batchMoveButton.setText(R.string.batch_collect);
			batchMoveButton.setBackgroundResource(R.drawable.corners_brown_selector);
		} else {
			batchMoveButton.setEnabled(false);
			batchMoveButton.setText(R.string.batch_collect);
			batchMoveButton.setBackgroundResource(R.drawable.corners_gray_normal);
		}
		
		batchBottomView.setVisibility(View.VISIBLE);
		
		Animation showAni = AnimationUtils.loadAnimation(this, R.anim.batch_enter);
		batchBottomView.startAnimation(showAni);
	}
	
	/**
	 * Visibility is set to GONE before the exit animation starts.
	 */
	public void hideBatchButtons() {
		batchBottomView.setVisibility(View.GONE);
		Animation hideAni = AnimationUtils.loadAnimation(this, R.anim.batch_exit);
		batchBottomView.startAnimation(hideAni);
	}

	public void setNightVisible(boolean isVisible) {
		this.setNightViewVisible(isVisible);
	}
	
	/**
	 * onBackPressed uses this to decide whether back should close the batch bar.
	 */
	public boolean isBatchBarVisible() {
		return batchBottomView.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * The count fills the batch_delete format string. For example, a count of 3 yields that label
	 * formatted with 3.
	 */
	public void updateSelectedCount(int count) {
		Logger.d(logger, "changeSelectedBooksCount----->count:" + count);
		batchDeleteButton.setText(String.format(getString(R.string.batch_delete), count));
		
	}
	
	public void updateSelectAllCount(int count) {
		Logger.d(logger, "selectedAll----->size:" + count);
		batchDeleteButton.setText(String.format(getString(R.string.batch_delete), count));
		
	}

	/**
	 * true shows the cancel-all button in place of select-all, and false shows select-all again.
	 * Only one of the two is visible at a time.
	 */
	public void setSelectAllVisible(boolean isVisible) {
		if (isVisible) {
			batchSelectAllButton.setVisibility(View.GONE);
			batchCancelAllButton.setVisibility(View.VISIBLE);
		} else {
			batchSelectAllButton.setVisibility(View.VISIBLE);
			batchCancelAllButton.setVisibility(View.GONE);
		}
	}

	/**
	 * When disabled, only a toast is shown and the buttons keep their current state.
	 */
	public void setSelectAllEnabled(boolean enabled){
		if (enabled) {
			setSelectAllVisible(true);
		} else {
			ToastUtil.showToast(R.string.batch_no_book_hint);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(logger, "onActivityResult");
		// Only request code 3 with RESULT_OK tells the shelf to refresh its local view. Any other
		// result is passed to super and ignored here.
		if (requestCode == 3 && 
			resultCode == Activity.RESULT_OK) {
            Logger.d(logger, "REQUEST: UPDATE_LOCAL_VIEW_REQUEST"); 
            this.sendMessage(XXSYBookShelfFragment.MSG_UPDATE_LOCAL_VIEW_RSP, null);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Returns true for every code handled here. Any other code goes to the base class's
		// handler.
		switch(msg.what) {
		case MSG_CHECK_UPDATE:
			// The updater is created lazily and then reused for later checks.
			if (mLocalScaner == null) {
				mLocalScaner = new AppUpdater(this);
			}
			mLocalScaner.checkUpdate();
			break;
		// This code refetches the control settings, with the same network check that onCreate
		// uses.
		case 50528256:
			Logger.d(logger, "XXSYMainActivity: MSG_BASE_BROADCAST_UPDATE_PERSONAL_INFO");
			fetchControlInfo();
			break;
		case MSG_WIFI_INFO_RSP: {
			Logger.d(logger, "onHandleMessage: WIFI_INFO_RSP");
			String wifiInfo = (String) msg.obj;
			Logger.i(logger, "wifiInfo:" + wifiInfo);
			WifiInfoHandler.handleWifiInfo(XXSYMainActivity.this, wifiInfo);
			break;
		}
		case XXSYPersonalCenterFragment.NIGHT_MODE_MSG:
			// The personal center's night switch: the overlay follows it at once.
			setNightViewVisible(Boolean.TRUE.equals(msg.obj));
			break;
		// recycleOpenBookResources posts this message from its worker thread, so close() runs here
		// in the handler instead of on that thread.
		case MSG_STOP_OPEN_BOOK_ANIM:	
			if (openBookAnimator != null) {
				openBookAnimator.close();
			}
			break;
		default:
			return super.handleMessage(msg);
		}
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Results are routed by request code. The current permission state is read back rather
		// than relying on the grantResults array alone.
		switch (requestCode) {
		case 0:
			Logger.d(logger, "REQUEST_CODE_ASK_WRITE_EXTERNAL_STORYGE_PERMISSION");
			// The current permission state is checked instead of grantResults. The update check
			// (AppUpdater asks with request code 0) needs both read and write storage.
			boolean readStoragePermission = PermissionUtils.hasPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
			boolean writeStoragePermisstion = PermissionUtils.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
			if (readStoragePermission && writeStoragePermisstion) {
				if (mLocalScaner == null) {
					mLocalScaner = new AppUpdater(this);
				}
				mLocalScaner.checkUpdate();
			} else {
				ToastUtil.showToast(R.string.nosdcard);
			}
			break;
		case 1:
			Logger.d(logger, "REQUEST_CODE_ASK_CAMERA_PERMISSION");
			boolean camaraPermission = PermissionUtils.hasPermission(this, "android.permission.CAMERA");
			Logger.d(logger, "camaraPermission:" + camaraPermission);
			// With the camera granted, the scan screen opens straight away. Otherwise a toast
			// explains that scanning cannot start.
			if (camaraPermission) {
				startActivity(new Intent(this, CaptureActivity.class));
				ActivityTransition.applyTransition(this);
			} else {
				ToastUtil.showToast("相机权限不足，无法扫描");
			}
			break;
		case 2:
			Logger.d(logger, "REQUEST_CODE_ASK_READ_PHONE_STATE_PERMISSION");
			break;
		case 3:
		case 4:
			// Asked by the shelf's local page (3 device scan, 4 Wi-Fi transfer), which goes on.
			if (bookShelfFragment != null) {
				bookShelfFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		default:
			break;
		}
		// The base class also receives every result, after the handling above.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Rebuilds all four tab indicators from scratch, using the skin resources when isNightMode is
	 * true. It then re-reads the fragment fields, restores the highlighted tab from mCurrentIndex,
	 * and replaces the click handling on the first two tabs. Finally it broadcasts the new mode to
	 * listeners.
	 */
	@Override
	protected void onNightModeChanged(boolean isNightMode) {
		if (tabHost==null){
			return;
		}

		if (tabWidget != null) {
			tabWidget.removeAllViews();
		}

		TabHost.TabSpec bookCitySpec =
				tabHost.newTabSpec("bookcity").setIndicator(createTabIndicator("bookcity", isNightMode));
		addBookTab(bookCitySpec);

		TabHost.TabSpec bookShelfSpec =
				tabHost.newTabSpec("bookshelf").setIndicator(createTabIndicator("bookshelf", isNightMode));
		addBookTab(bookShelfSpec);

		TabHost.TabSpec personalCenterSpec =
				tabHost.newTabSpec(
						"personalcenter").setIndicator(createTabIndicator("personalcenter", isNightMode));
		addBookTab(personalCenterSpec);

		// The find page sits at RESERVED_TAB_INDEX_THREE, after the personal center.
		TabHost.TabSpec findSpec =
				tabHost.newTabSpec(UrlConstants.FIND_TAB).setIndicator(createTabIndicator(UrlConstants.FIND_TAB, isNightMode));
		addBookTab(findSpec);

        final FragmentManager fragManager = getSupportFragmentManager();
        final FragmentTransaction trans =
				fragManager.beginTransaction();
        
        bookCityFragment =
    			(XXSYBookCityFragment) fragManager.findFragmentByTag("bookcity");
        bookShelfFragment =
    			(XXSYBookShelfFragment) fragManager.findFragmentByTag("bookshelf");
        personalCenterFragment =
    			(XXSYPersonalCenterFragment) fragManager.findFragmentByTag("personalcenter");
        findFragment =
    			(XXSYFindFragment) fragManager.findFragmentByTag(UrlConstants.FIND_TAB);

        // This transaction contains no operations; the fragment fields were refreshed by the
        // lookups above it.
        trans.commitAllowingStateLoss();

        tabWidget.setCurrentTab(mCurrentIndex);

        final XXSYMainActivity activity = this;

        // Tapping the book city tab while it is already selected broadcasts a message instead of
        // switching tabs. From another tab it switches normally, which fires onTabChanged.
        tabWidget.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (mCurrentIndex == BOOK_CITY_TAB_INDEX){
            		activity.broadcastMessage(50659328, null);
            	} else {
                    tabHost.setCurrentTab(BOOK_CITY_TAB_INDEX);
            	}
            }
        });

        // The same pattern for the shelf tab, but the reselect uses sendMessage rather than
        // broadcastMessage. Tabs 2 and 3 keep the TabHost's default click handling.
        tabWidget.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (mCurrentIndex == BOOK_SHELF_TAB_INDEX){
            		activity.sendMessage(50724864, null);
            	} else {
                    tabHost.setCurrentTab(BOOK_SHELF_TAB_INDEX);
            	}
            }
        });
        
        broadcastMessage(50462720, isNightMode);
	}
	
	/**
	 * Only one listener is held; each call replaces it, and passing null stops the book actions.
	 */
	public void setBookActionListener(BookActionListener bookActionHandler) {
		this.bookActionListener = bookActionHandler;
	}
	
	/**
	 * The drawing cache is turned on for both overlay images here and turned off again in
	 * disableOpenBookDrawingCache once an open animation ends opened.
	 */
	protected void initOpenBookViews(){
    	openBookAnimContainer = (AbsoluteLayout) findViewById(R.id.openbook_anim_container);
    	openBookCoverView = (ImageView)findViewById(R.id.display_cover);
		openBookContentView = (ImageView)findViewById(R.id.display_content);
    	
		openBookCoverView.setDrawingCacheEnabled(true);
		openBookContentView.setDrawingCacheEnabled(true);
    	
    	openBookAnimContainer.setVisibility(View.VISIBLE);
    }
	
	/**
	 * Runs only after at least one open animation has been created, since the animator field is
	 * never cleared. The image cache is released on a worker thread, and the stop message then
	 * closes the animator through handleMessage.
	 */
	public void recycleOpenBookResources() {
		if (openBookAnimator != null) {
			final XXSYMainActivity activity = this;
			new Thread(new Runnable() {
				@Override
				public void run() {
					NetworkUtil.releaseImageCache();
					activity.broadcastMessage(MSG_STOP_OPEN_BOOK_ANIM, null);
				}
			}).start();
		}
	}
    	
	/**
	 * Places the cover and page images exactly over the tapped item's cover, then animates them
	 * toward a target point. The cover's window y is reduced by the status bar height, so it is
	 * measured from below the status bar. For example, a cover at window (40, 300) with a 72 px
	 * status bar starts at x 40, y 228, at the cover's own width and height.
	 */
	public void startOpenBookAnim(View itemView, final int position,
			final Entity.Book book, final boolean enter, final int scroll) {
		ImageView coverView = (ImageView) itemView.findViewById(R.id.cover);

		int[] tmplocation = new int[2];
		coverView.getLocationInWindow(tmplocation);
		int locationLeft = tmplocation[0];
		int locationTop = tmplocation[1];

		locationTop -= NetworkUtil.getStatusBarHeight(this);

		int viewWidth = coverView.getWidth();
		int viewHeight = coverView.getHeight();

		Logger.d(logger, "startOpenBookAnim--->left,top,width,height: "
				+ locationLeft + "," + locationTop + "," + viewWidth
				+ "," + viewHeight);

		Drawable coverDrawable = coverView.getDrawable();
		AbsoluteLayout.LayoutParams tempCoverParams = (AbsoluteLayout.LayoutParams) openBookCoverView.getLayoutParams();
		tempCoverParams.x = locationLeft;
		tempCoverParams.y = locationTop;
		tempCoverParams.width = viewWidth;
		tempCoverParams.height = viewHeight;
		openBookCoverView.setLayoutParams(tempCoverParams);
		openBookCoverView.setImageDrawable(coverDrawable);

		AbsoluteLayout.LayoutParams tempContentParams = (AbsoluteLayout.LayoutParams) openBookContentView.getLayoutParams();
		tempContentParams.x = locationLeft;
		tempContentParams.y = locationTop;
		tempContentParams.width = viewWidth;
		tempContentParams.height = viewHeight;
		openBookContentView.setLayoutParams(tempContentParams);
        openBookContentView.setImageBitmap(NetworkUtil.loadBitmap(R.drawable.open_book_bg));

		// The callback reads the openBookAnimator field when the animation ends, so it checks
		// whichever animator was created most recently.
		openBookAnimator = new BookCoverAnimator(null, this);
		openBookAnimator.callback = new AnimationCallback() {

			@Override
			public void onAnimationStart() {

			}

			@Override
			public void onAnimationEnd() {
				// The book action is dispatched only if the animator is still opened when
				// it ends.
				if (openBookAnimator.opened) {
					disableOpenBookDrawingCache();
					dispatchBookAction(position, book);
				}
			}
		};
		openBookAnimator.layout = openBookAnimContainer;
		openBookAnimator.coverView = openBookCoverView;
		openBookAnimator.pageView = openBookContentView;

		// When entering, the target comes from dimension resources chosen by the shelf's grid or
		// list mode, with the scroll offset added to y. If the y dimension is 100 px and scroll is
		// 20, the target y is 120. When not entering, the target is the start point, so the book
		// opens in place.
		if (enter) {
			final SharedPreferences setting = getSharedPreferences("setting", 0);
			// The "setting" preferences default to list mode when bookshelf_grid_mode has never
			// been saved.
			boolean isGridMode = setting.getBoolean("bookshelf_grid_mode", 
					false);
			if (isGridMode) {
				openBookAnimator.position.x = getResources().getDimensionPixelSize(R.dimen.endOpenBookAnimX);
				openBookAnimator.position.y = getResources().getDimensionPixelSize(R.dimen.endOpenBookAnimY)
						+ scroll;
			} else {
				openBookAnimator.position.x = getResources().getDimensionPixelSize(R.dimen.endOpenBookAnimXListMode);
				openBookAnimator.position.y = getResources().getDimensionPixelSize(R.dimen.endOpenBookAnimYListMode)
						+ scroll;
			}
		} else {
			openBookAnimator.position.x = locationLeft;
			openBookAnimator.position.y = locationTop;
		}
		openBookAnimator.open();
	}

	private void disableOpenBookDrawingCache() {
		openBookCoverView.setDrawingCacheEnabled(false);
		openBookContentView.setDrawingCacheEnabled(false);
	}

	/**
	 * With no listener registered, the chosen book is dropped and nothing else happens.
	 */
	private void dispatchBookAction(int position, Entity.Book book) {
		BookActionListener handler = this.bookActionListener;
		if (handler != null) {
			handler.onBookAction(position, book);
		}
	}
	
	/**
	 * It's OK just to return a plain View.
	 */
	class BlankTabContentFactory implements TabHost.TabContentFactory {

		/**
		 * Kept only to construct the empty views returned for each tab.
		 */
		private Context context;

		public BlankTabContentFactory(Context context){
			this.context = context;
		}
		
		/**
		 * Returns a new empty View for each tab tag. Visible content comes from the fragments that
		 * onTabChanged manages.
		 */
		@Override
		public View createTabContent(String tag) {
			return new View(context);
		}
		
	}
}
