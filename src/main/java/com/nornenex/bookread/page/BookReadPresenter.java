/*
 * Loads chapter text for a book reader and hands it to BookReadController for display. Controller
 * callbacks start each load, which reads the chapter from the on-disk chapter cache and local
 * database or asks WebWrapper for it. The result is copied into the controller's reading session.
 * Web callbacks run off the UI thread, so results come back through runOnUiThread or as Messages
 * posted to AppManager's handler, and onMessage acts on the MSG_ codes. currentChapterId is shared
 * by every load path, and a posted result only redraws when its chapter id still equals it. Once a
 * chapter shows, a Timer polls every second for server-side edits to it, and at the end of the
 * book new chapters are checked before a recommendation page opens. onDataChanged must run before
 * any other callback, since nearly every path dereferences readController.
 */
package com.nornenex.bookread.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookread.page.BookReadController;
import com.nornenex.bookread.page.BookReadModel;
import com.nornenex.bookread.page.BookInfo;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookread.page.ChapterLoadMode;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.view.ReadViewEventListener.TurnCancelType;
import com.nornenex.account.ChapterContentCodec;
import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.ActivityTransition;
import com.nornenex.view.autolayout.ConfirmDialog;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBusWrapper;
import org.greenrobot.eventbus.VoiceEvent;

public class BookReadPresenter implements BookReadListener {
	/**
	 * Logging settings passed to every Logger call in this class; the tag is the simple class
	 * name.
	 */
	final Logger.LogConfig logConfig = new Logger.LogConfig() {

		@Override
		public String tag() {
			return BookReadPresenter.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}

	};

	/**
	 * Set only by onDataChanged and null until then; every load path reads the session, book info
	 * and chapter list through it.
	 */
	BookReadController readController;
	
	/**
	 * Message codes posted through sendObjectMessage or sendBundleMessage and dispatched in
	 * onMessage; the two loaded codes differ only in how the bundle's direction ordinal is read.
	 */
	private final int MSG_CHAPTER_LOADED = 1001;
	private final int MSG_SPECIFIED_CHAPTER_LOADED = 1002;
	private final int MSG_SHOW_TOAST = 1003;
	private final int MSG_SHOW_RELOAD_DIALOG = 1004;
	private final int MSG_SHOW_SYNC_PROGRESS = 1005;
	/**
	 * Chapter id of the most recent load request. onMessage compares it with the id carried in a
	 * loaded message, so a late result for a chapter the reader has already left only clears the
	 * loading state and does not redraw.
	 */
	private String currentChapterId;
	/**
	 * Start time of the latest load; read only to log the elapsed milliseconds when a loaded
	 * message arrives.
	 */
	private long lastLoadTime = 0;
	/**
	 * One event object reused for both progress-dialog posts; its code is overwritten before each
	 * post.
	 */
	private VoiceEvent progressEvent;
	private final long requestTimeoutMs = 5000L;
	/**
	 * Period of the chapter-update poll. With the initial delay of 0 in startUpdateTimer, checks
	 * run at 0 ms, 1000 ms, 2000 ms and so on.
	 */
	private final long updatePeriodMs = 1000L;
	/**
	 * Cast to Activity for runOnUiThread, isFinishing, getIntent and finish, so it must be an
	 * Activity.
	 */
	Context context;
	/**
	 * Null when no update polling is running; startUpdateTimer replaces it and onRefresh stops and
	 * clears it.
	 */
	Timer updateTimer;

	public BookReadPresenter(Context context) {
		this.context = context;
		this.progressEvent = new VoiceEvent();
	}

	/**
	 * UI-side handling of posted results. Both loaded cases always clear the controller's loading
	 * flag and dismiss the progress dialog, even when the chapter id no longer matches, so a stale
	 * result never leaves the spinner up; only a matching id redraws.
	 */
	@Override
	public void onMessage(Message msg) {
		Bundle bundle;
		switch (msg.what) {
			case MSG_CHAPTER_LOADED: {
				bundle = msg.getData();
				String curChapterId = bundle.getString("cur_chapter_id");
				int direction = bundle.getInt("direction");
				boolean repaginate = bundle.getBoolean("repaginate");
				Logger.logDebug(logConfig, "time:" + (System.currentTimeMillis() - lastLoadTime));
				Logger.logDebug(logConfig, "handle message MSG_CHAPTER_LOADED CID:" + curChapterId);
				readController.setLoading(false);
				if (currentChapterId != null && currentChapterId.equals(curChapterId)) {
					Logger.logDebug(logConfig, "loadChapter cid:" + curChapterId);
					// direction is the ordinal of a ChapterLoadMode. For example, a sender that
					// put ChapterLoadMode.CURRENT stores its ordinal, and values()[ordinal]
					// restores it. A null direction is always sent under
					// MSG_SPECIFIED_CHAPTER_LOADED, so this case always gets a ChapterLoadMode
					// ordinal.
					readController.loadChapter(ChapterLoadMode.values()[direction], repaginate);
				}
				cancelProgressDialog();
				break;
			}

			case MSG_SPECIFIED_CHAPTER_LOADED: {
				bundle = msg.getData();
				String chapterId = bundle.getString("cur_chapter_id");
				int type = bundle.getInt("direction");
				Logger.logDebug(logConfig, "time:" + (System.currentTimeMillis() - lastLoadTime));
				readController.setLoading(false);
				if (currentChapterId != null && currentChapterId.equals(chapterId)) {
					// Here the "direction" key holds a TurnCancelType ordinal, because senders use
					// the cancel type when direction is null. It is set on the controller before
					// the SPECIFIED load so the view knows which turn was cancelled.
					readController.setTurnCancelType(TurnCancelType.values()
							[type]);
					readController.loadChapter(ChapterLoadMode.SPECIFIED, false);
				}
				cancelProgressDialog();
				break;
			}

			case MSG_SHOW_TOAST: {
				// A toast message with no text is ignored.
				if (msg.obj != null) {
					ToastUtil.show((String) msg.obj);
				} 
				break;
			}

			case MSG_SHOW_RELOAD_DIALOG: {
				showReloadDialog();
				break;
			}

			case MSG_SHOW_SYNC_PROGRESS: {
				if (msg.obj != null) {
					// The payload is the ReadProgress that syncReadProgress found to be ahead of
					// the local position.
					showSyncProgressDialog((Entity.ReadProgress) msg.obj);
				} 

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Posts an object payload to the app handler. If AppManager has no handler, nothing is sent
	 * and the toast, dialog or progress offer is silently lost.
	 */
	private void sendObjectMessage(int what, Object payload) {
		if (AppManager.getHandler() != null) {
			Message message = AppManager.getHandler().obtainMessage();
			message.what = what;
			message.obj = payload;
			message.arg2 = 88;
			AppManager.getHandler().sendMessage(message);
		}
	}

	/**
	 * Same as sendObjectMessage but carries a Bundle. sendToTarget delivers to the handler the
	 * message was obtained from.
	 */
	private void sendBundleMessage(int what, Bundle data) {
		if (AppManager.getHandler() != null) {
			Message message = AppManager.getHandler().obtainMessage();
			message.what = what;
			message.arg2 = 88;
			message.setData(data);
			message.sendToTarget();
		}
	}

	/**
	 * The model must be a BookReadController or the cast throws. Registering as listener is what
	 * routes the controller's callbacks into this presenter.
	 */
	@Override
	public void onDataChanged(BookReadModel dataStore) {
		readController = (BookReadController) dataStore;
		readController.addListener(this);
	}

	/**
	 * Runs the toast on the UI thread because callers include web callbacks. Any exception, such
	 * as context not being an Activity, is printed and the toast is dropped.
	 */
	public void showToast(final String message) {
		try {
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ToastUtil.show(message);
				}

			});
		}
		catch (Exception localException) {
			localException.printStackTrace();
		}

	}

	@Override
	public void onReady() {
		showToast("目录获取中");
	}

	@Override
	public void onError() {
		showToast("没有上一章啦");
	}

	/**
	 * The show and cancel posts share progressEvent, differing only in the code set just before
	 * posting.
	 */
	private void showProgressDialog() {
		progressEvent.setCode("showProgressDialog");
		EventBusWrapper.post(progressEvent);
	}

	private void cancelProgressDialog() {
		progressEvent.setCode("cancelProgressDialog");
		EventBusWrapper.post(progressEvent);
	}

	/**
	 * Entry point when the reader reaches the end of the loaded chapters.
	 */
	@Override
	public void onStateChanged(final boolean showEndToast) {
		fetchNextChapter(showEndToast);
	}

	/**
	 * Decides what happens at the end of the chapter list. A finished book or a book with no
	 * stored last-update time goes straight to the recommendation page. Otherwise the server
	 * directory is fetched since that time, the returned chapters are upserted into the database,
	 * and the reader either reloads the grown list or reaches the end handling below.
	 */
	private void fetchNextChapter(final boolean showEndToast) {
		if (readController.isReadComplete()) {
			showRecommendBooks();
		} else {
			final String bookId = readController.getReadingSession().getBookId();
			String lastChapter = AppManager.getWeakHandler().queryLastUpdateTime(bookId);
			if (lastChapter != null && lastChapter.length() > 0) {
				showProgressDialog();
				WebWrapper.getBookDirectory(
						new WebWrapper.GetBookDirectoryReq(bookId, lastChapter, UserSession.getUserId()),
						new WebWrapper.GetBookDirectoryCb() {

					@Override
					public void onGetBookDirectory(int result, WebWrapper.GetBookDirectoryRsp response) {
						Logger.logDebug(logConfig,
								"checkNextChapter---->onGetBookDirectory resut: " + result);
						// A reply that arrives after the reader started finishing is ignored, so
						// no dialog or activity is opened over a closing screen.
						if (((Activity) context).isFinishing()) {
							return;
						}

						// A null response shows recommendations even if result reported an error;
						// a non-null response with an error shows a toast instead.
						if (null == response) {
							cancelProgressDialog();
							showRecommendBooks();
						} else if (result == 0
								&& response.Code == 0) {
							List localList = response.Data;
							if ((localList != null) && (localList.size() > 0)) {
								// Every returned chapter is upserted, with no early exit.
								// lastStatus becomes 2 if at least one upsert returns 2, and
								// otherwise stays -1.
								long lastStatus = -1L;
								Iterator iterator = localList.iterator();
								while (iterator.hasNext()) {
									Entity.Chapter chapter = (Entity.Chapter) iterator.next();
									if (AppManager.getWeakHandler().upsertChapter(chapter) == 2L) {
										lastStatus = 2L;
									}
								}
								cancelProgressDialog();
								// New chapters exist: the full list is reloaded from the database
								// and reading restarts at its beginning, with no recommendation
								// page.
								// This callback runs on a web thread; the model is changed on the UI
								// thread, where it draws.
								if (lastStatus == 2L) {
									// When the reloaded list is null or empty, this branch still
									// returns, so neither a toast nor the recommendation page
									// appears; the progress dialog was already dismissed above.
									List chapterList = AppManager.getWeakHandler().getChapterList(bookId);
									if ((chapterList != null) && (!chapterList.isEmpty())) {
										Logger.logInfo(logConfig,
												"checkNextChapter---->onGetBookDirectory------>has next chapter");
										((Activity) context).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												readController.setChapters(chapterList);
												readController.seekToStart();
											}
										});
									}
									return;
								}

								// With showEndToast the reader only gets a toast and stays open.
								// Otherwise any voice reading is ended and the recommendation page
								// opens over the reader.
								if (showEndToast) {
									showToast("没有下一章啦");
								} else {
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (readController.isSpeaking()) {
												VoiceEvent voiceEvent = new VoiceEvent();
												voiceEvent.setCode("readFinish");
												EventBusWrapper.post(voiceEvent);
												readController.stopAutoTurn();
											}
											readController.setHasNextChapter(false);
											readController.setAutoTurning(true);
											readController.onPageChanged();
											showRecommendBooks();
										}
									});
								}
							} else {
								// A successful reply with no chapters is treated as the end of the
								// book.
								cancelProgressDialog();
								showRecommendBooks();
							}
						} else {
							// A failed request leaves the reader open with a failure toast rather
							// than treating the book as finished.
							cancelProgressDialog();
							showToast("章节获取失败");
						}
					}
				});
			} else {
				// With no stored update time there is nothing to compare against, so no directory
				// request is made.
				showRecommendBooks();
			}
		}
	}

	/**
	 * Opens the end-of-book recommendation page over the reader. Settings come from the
	 * ReadRecommend part of the cached "control" JSON, with a built-in default when none is
	 * stored. If parsing fails, the values above are kept: enabled, remote off, bundled page.
	 */
	private void showRecommendBooks() {
		// Fallbacks used when the stored settings are missing or fail to parse. Both URLs point at
		// the bundled page.
		String remoteUrl = "file:///android_asset/read_no_next_chapter.html";
		String localUrl = "file:///android_asset/read_no_next_chapter.html";
		int state = 1;
		int rcmdState = 0;
		SharedPreferences localSharedPreferences;
		Object localObject;
		try {
			localSharedPreferences = context
				.getSharedPreferences("configuration", Context.MODE_PRIVATE);
			// The long default JSON applies only when no "control" value is stored. Only its
			// ReadRecommend object is read here.
			localObject = localSharedPreferences.getString("control",
					"{\"Personcenter\":[{\"title\":\"充值\",\"analyticFlag\":\"6_center_a10\",\"englishName\":\"recharge\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#F71212\",\"url\":\"http://android.bookapp.example/Acount/ChongZhi\",\"needLogin\":\"true\"},{\"title\":\"签到\",\"analyticFlag\":\"6_center_a7\",\"englishName\":\"sign\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.bookapp.example/Acount/QianDaoRule?stat_page=6_sign_p1\",\"needLogin\":\"true\"},{\"title\":\"我的勋章\",\"analyticFlag\":\"6_center_a16\",\"englishName\":\"usermedal\",\"hint\":\"如何点亮\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.bookapp.example/Acount/LevelRule\",\"needLogin\":\"false\"},{\"title\":\"我的书评\",\"analyticFlag\":\"6_center_a9\",\"englishName\":\"userbookcomment\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.bookapp.example/Acount/UserReview\",\"needLogin\":\"true\"},{\"title\":\"包月专区\",\"analyticFlag\":\"6_center_a11\",\"englishName\":\"baoyuezhuanqu\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.bookapp.example/Member/BaoYue\",\"needLogin\":\"true\"},{\"title\":\"奖励\",\"analyticFlag\":\"6_center_a12\",\"englishName\":\"award\",\"hint\":\"元宝/体验币\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.bookapp.example/Acount/MyTiyanbi\",\"needLogin\":\"true\"},{\"title\":\"消费记录\",\"analyticFlag\":\"6_center_a13\",\"englishName\":\"consumerecord\",\"hint\":\"章节订阅/特价全书/为Ta加油\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.bookapp.example/Acount/XiaoFei\",\"needLogin\":\"true\"}],\"Setting\":[{\"title\":\"手机绑定\",\"analyticFlag\":\"6_setting_a2\",\"englishName\":\"bindnumber\",\"hint\":\"\",\"url\":\"http://android.bookapp.example/Acount/PhoneBinding\",\"needLogin\":\"true\"},{\"title\":\"密码修改\",\"analyticFlag\":\"6_setting_a3\",\"englishName\":\"changepassword\",\"hint\":\"\",\"url\":\"http://android.bookapp.example/Acount/UpdatePassword\",\"needLogin\":\"true\"},{\"title\":\"自动订阅\",\"analyticFlag\":\"6_setting_a4\",\"englishName\":\"autosubscribe\",\"hint\":\"\",\"url\":\"http://.bookapp.example/Member/AutoSubscribe\",\"needLogin\":\"true\"},{\"title\":\"建议/客服\",\"analyticFlag\":\"6_setting_a5\",\"englishName\":\"suggest\",\"hint\":\"\",\"url\":\"http://android.bookapp.example/Acount/UserSuggest\",\"needLogin\":\"true\"},{\"title\":\"关于我们\",\"analyticFlag\":\"6_setting_a6\",\"englishName\":\"abouts\",\"hint\":\"\",\"url\":\"http://android.bookapp.example/Acount/About\",\"needLogin\":\"false\"}],\"Splash\":{\"timer\":5,\"timesAday\":1,\"imgUrl\":\"http://images.bookapp.example/mbookapp/androidcover_750x1334.png\",\"jumpUrl\":\"normal\",\"imgVersion\":\"1.0\",\"visible\":\"false\"},\"ReadRecommend\":{\"state\":1,\"pageState\":0,\"url\":\"file:///android_asset/read_no_next_chapter.html\",\"localRecommend\":\"file:///android_asset/read_no_next_chapter.html\"},\"Skins\":[{\"Name\":\"粉色\",\"EnglishName\":\"pink.apk\",\"Level\":1,\"ApkVersion\":\"4.72\",\"SkinVersion\":\"1.1\",\"UseTheme\":\"6_userinfo_a9\",\"HintLevel\":\"6_userinfo_a10\",\"DownloadUrl\":\"http://android.bookapp.example/AppTheme/pink/pink.apk\",\"CoverUrl\":\"http://android.bookapp.example/AppTheme/pink/pink_cover.png\",\"Length\":\"432K\",\"DisplayUrl\":\"http://android.bookapp.example/AppTheme/pink/pink_dis_1.png,http://android.bookapp.example/AppTheme/pink/pink_dis_2.png,http://android.bookapp.example/AppTheme/pink/pink_dis_3.png,http://android.bookapp.example/AppTheme/pink/pink_dis_4.png,http://android.bookapp.example/AppTheme/pink/pink_dis_5.png\"},{\"Name\":\"小萌鸡\",\"ApkVersion\":\"4.72\",\"SkinVersion\":\"1.1\",\"EnglishName\":\"chicken.apk\",\"Level\":1,\"UseTheme\":\"6_userinfo_a13\",\"HintLevel\":\"6_userinfo_a14\",\"DownloadUrl\":\"http://android.bookapp.example/AppTheme/chicken/chicken.apk\",\"CoverUrl\":\"http://android.bookapp.example/AppTheme/chicken/chicken_cover.png\",\"Length\":\"302K\",\"DisplayUrl\":\"http://android.bookapp.example/AppTheme/chicken/chicken_dis_1.png,http://android.bookapp.example/AppTheme/chicken/chicken_dis_2.png,http://android.bookapp.example/AppTheme/chicken/chicken_dis_3.png,http://android.bookapp.example/AppTheme/chicken/chicken_dis_4.png,http://android.bookapp.example/AppTheme/chicken/chicken_dis_5.png\"}],\"EnableThirdPartyLoginMark\":\"false\",\"NickNameUrl\":\"http://android.bookapp.example/Acount/NickNameSet\",\"OfficialDownloadUrl\":\"http://android.bookapp.example/download/bookapp.apk?version=\",\"ChannelDownloadUrl\":\"http://down.bookapp.example\",\"AndroidPatchDownloadUrl\":\"http://android.bookapp.example/AppPatch/bookapp_android_patch.zip?version=\",\"IsNetHttps\":\"false\",\"IsApiHttps\":\"false\",\"ReadCheerTxt\":\"\",\"ChapterEndLink\":{\"state\":1,\"huodongState\":0,\"title\":\"投月票\",\"url\":\"http://android.bookapp.example/Info/Jiayou?bookid=\",\"content\":\"投月票涨粉丝值，支持作者么么哒，去投票>\",\"iconUrl\":\"\",\"pageHeadState\":1}}");
			Logger.logDebug(logConfig, "getRecommendInfos------->" + (String) localObject);
			Entity.ExpanderItemList localExpanderItemList = (Entity.ExpanderItemList) new Gson()
					.fromJson((String) localObject, new TypeToken<Entity.ExpanderItemList>() {
					}.getType());
			// If the parsed settings have no ReadRecommend, the NullPointerException on the next
			// line is caught below. state then stays 1, so the page still opens with the
			// fallbacks.
			Entity.ReadRecommend readRecommend = localExpanderItemList.ReadRecommend;
			state = readRecommend.state;
			rcmdState = readRecommend.pageState;
			remoteUrl = readRecommend.url;
			localUrl = readRecommend.localRecommend;
		} 
		catch (Throwable localObject1) {
			localObject1.printStackTrace();
		}
		
		// A ReadRecommend state of 0 disables the page entirely, and the reader stays open.
		if (state == 0) {
			return;
		}

		// The remote recommend page is only used online; otherwise the bundled page is shown.
		if (NetworkUtil.isNetworkConnected() && (rcmdState == 1)
				&& readController.getReadingSession() != null) {
			if ("net".equals(readController.getReadingSession().getSource())) {
				localUrl = remoteUrl + readController.getReadingSession().getBookId();
			}
		} else {
			localUrl = "file:///android_asset/read_no_next_chapter.html";
		} 
		
		Logger.logDebug(logConfig, "recommendBooks------>url: " + localUrl);
		// The target activity reads the page URL from "web_activity_url".
		Intent intent = new Intent();
		intent.setClass(context, RecommendBooksActivity.class);
		intent.setFlags(67108864);
		intent.putExtra("web_activity_url", localUrl);
		intent.putExtra("use_txt_close", true);
		context.startActivity(intent);
		// The reader activity is finished right after the recommendation page starts, so back
		// navigation does not return to it.
		ActivityTransition.finish((Activity) context);
	}

	/**
	 * A cancelled page turn reloads the session's current chapter. direction is passed as null, so
	 * the result is posted as MSG_SPECIFIED_CHAPTER_LOADED with the cancel type's ordinal.
	 */
	@Override
	public void onViewEvent(TurnCancelType cancelType) {
		currentChapterId = readController.getBookInfo().getReadParams().getChapterId();
		lastLoadTime = System.currentTimeMillis();
		Logger.logVerbose(logConfig, "cancelTurnPage------->cancelType-->" + cancelType + ", " + currentChapterId);
		loadNetChapter(null, cancelType, false);
	}

	/**
	 * Shows the progress dialog before starting a chapter load for a page turn; onMessage
	 * dismisses it when the load result arrives. Books that DensityUtil reports as local take
	 * loadLocalChapter instead of the network path.
	 */
	@Override
	public void onItemChanged(ChapterLoadMode direction, boolean isRepaginateChapter) {
		showProgressDialog();
		Logger.logVerbose(logConfig, "onLoadChapter------->directioin,isRepaginateChapter-->" + direction + ", "
				+ isRepaginateChapter);
		if (DensityUtil.isLocalBook(readController.getBookInfo())) {
			loadLocalChapter();
		} else {
			loadNetChapter(direction, null, isRepaginateChapter);
		}

	}

	/**
	 * Loads the chapter now named in the session's read params. direction or cancelType must be
	 * non-null, because the bundle stores direction's ordinal when present and otherwise
	 * cancelType's. No cached file means a download; a cached file with no database row or with
	 * content that still needs purchase means a purchase-check request; otherwise the cached
	 * content is shown directly.
	 */
	private void loadNetChapter(final ChapterLoadMode direction, final TurnCancelType cancelType,
			final boolean isRepaginateChapter) {
		BookInfo bookInfo = readController.getBookInfo();
		Logger.logVerbose(logConfig, "loadNetChapter---->" + direction + ", " + cancelType + ", " + isRepaginateChapter
				+ ", " + bookInfo.getReadParams().getChapterId());
		currentChapterId = bookInfo.getReadParams().getChapterId();
		lastLoadTime = System.currentTimeMillis();
		String chapterPath = UrlConstants.CHAPTER_DIR + bookInfo.getBookId() + "/" + currentChapterId;
		// The file under CHAPTER_DIR marks a chapter as cached. Without it the content is fetched
		// from the web.
		if (!FileUtils.exists(chapterPath)) {
			Logger.logVerbose(logConfig, "loadNetChapter--local has no cache,go to download-->");
			String currentUserId = UserSession.getUserId();
			WebWrapper.getChapteDetail(new WebWrapper.GetChapteDetailReq(currentUserId, currentChapterId, null, "0"),
					new ChapterDetailLoader(direction, cancelType, currentChapterId, isRepaginateChapter));
		} else {
			String currentUserId = UserSession.getUserId();
			Entity.Chapter chapter = AppManager.getWeakHandler().getChapter(bookInfo.getBookId(), currentChapterId);
			// vipState -1 tells ChapterPurchaseLoader there was no database row to compare the
			// server's VIP flag with.
			if (chapter == null
					|| ChapterContentCodec.isNeedPurchase(chapter.Content, currentUserId, chapter.IsVip, true)) {
				Logger.logVerbose(logConfig, "loadNetChapter----current user has not bought, go to buy-->");
				WebWrapper.getChapteDetail(new WebWrapper.GetChapteDetailReq(currentUserId, currentChapterId, null, "0"),
						new ChapterPurchaseLoader(direction, cancelType, currentChapterId, isRepaginateChapter,
								chapter != null ? chapter.IsVip : -1));
			} else {
				Logger.logVerbose(logConfig, "loadNetChapter-----current user has bought,go to read------>"
						+ chapter.Content);
				BookInfo localBookInfo1 = readController.getBookInfo();
				// Cached content is stored encoded, so both the decode and decrypt flags are
				// passed.
				applyChapterToView(chapter, localBookInfo1.getReadParams(), true, true);
				// The session's status field carries the load state. "1" is the success value the
				// loaders store with setStatus(String.valueOf(state)).
				localBookInfo1.getReadParams().setDisCount(String.valueOf(1));
				Bundle bundle = new Bundle();
				bundle.putInt("direction",
						null == direction ? cancelType.ordinal() : direction.ordinal());
				bundle.putBoolean("repaginate", isRepaginateChapter);
				bundle.putString(
						"cur_chapter_id",
						localBookInfo1.getReadParams() != null ? localBookInfo1.getReadParams().getChapterId() : "-1");
				// Posted even when the data is already local, so the redraw follows the same
				// handler path as a web result.
				sendBundleMessage(direction == null ? MSG_SPECIFIED_CHAPTER_LOADED : MSG_CHAPTER_LOADED, bundle);
				// Only this cached-content branch restarts the update poll; the web loaders used
				// for page turns do not.
				startUpdateTimer();
			} 
			
		}
	}

	/**
	 * Stops update polling. Cancel plus purge drop the scheduled task, and nulling the field makes
	 * startUpdateTimer build a new Timer, since a cancelled Timer cannot be scheduled again.
	 */
	@Override
	public void onRefresh() {
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer.purge();
			updateTimer = null;
		} 

	}

	/**
	 * Restarts polling from scratch. Any running Timer is cancelled first, so at most one poll
	 * task runs. schedule with a period runs with fixed delay on the Timer's own background
	 * thread.
	 */
	public void startUpdateTimer() {
		Logger.logDebug(logConfig, "checkChapterUpdate");
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer.purge();
			updateTimer = null;
			updateTimer = new Timer();
		} else {
			updateTimer = new Timer();
		} 

		// The task keeps a reference to this presenter and calls checkChapterUpdateOnce on each
		// tick.
		final AutoTurnTask updateTask = new AutoTurnTask(this);
		try {
			updateTimer.schedule(updateTask, 0, updatePeriodMs);
		}
		catch (Exception localException) {
			localException.printStackTrace();
		} 

	}

	/**
	 * Asks the server whether the open chapter changed since its stored update time. It runs on
	 * the Timer thread every second while the timer is active. It does nothing when the chapter
	 * file is absent from the chapter cache.
	 */
	void checkChapterUpdateOnce() {
		// checkChapterId fixes the chapter being checked, so the UI callback can tell whether the
		// reader has moved on by the time the reply arrives.
		final String uid = UserSession.getUserId();
		final String checkChapterId = currentChapterId;
		final String bookId = readController.getBookInfo().getBookId();
		String dbTime = AppManager.getWeakHandler().getUpdateTime(bookId, currentChapterId);
		Logger.logDebug(logConfig, "checkUpdate-----chapter name,db time: "
				+ readController.getBookInfo().getReadParams().getChapterTitle() + "  " + dbTime);
		// With no stored update time, a fixed fallback timestamp is saved and sent, so every later
		// poll for this chapter sends the same stored value until the database is updated.
		if (dbTime == null || dbTime.length() == 0) {
			dbTime = "2014-06-05 12:30:20";
			AppManager.getWeakHandler().updateChapterUpdateTime("2014-06-05 12:30:20", bookId, currentChapterId);
		} 

		final String chapterPath = UrlConstants.CHAPTER_CONTENT_DIR + bookId + "/" + currentChapterId;
		// Only chapters whose file exists under CHAPTER_CONTENT_DIR are checked, and absent files
		// cost no network request.
		if (!FileUtils.exists(chapterPath)) {
			return;
		} 

		Logger.logDebug(logConfig, "checkUpdate-----the file is exist");
		
		// dbTime is sent as the since-time, letting the server report changes made after the copy
		// this device holds.
		WebWrapper.getChapteDetail(new WebWrapper.GetChapteDetailReq(uid, currentChapterId, dbTime, "0"),
				new WebWrapper.GetChapteDetailCb() {

					@Override
					public void onGetChapteDetail(int code, WebWrapper.GetChapteDetailRsp paramGetChapteDetailRsp) {
						Entity.Chapter chapter;
						String downContent = null;
						Logger.logDebug(logConfig, "checkUpdate---onGetChapteDetail22222: resut: " + code);
						// Replies that arrive after the reader started finishing are ignored
						// before any database or file write.
						if ((context == null) || (((Activity) context).isFinishing())) {
							return;
						}
						
						if ((code == 0) && (paramGetChapteDetailRsp != null)) {
							Logger.logDebug(logConfig, "checkUpdate---onGetChapteDetail33333---Attachments: "
									+ paramGetChapteDetailRsp.Attachments);
							// Attachments 0 carries chapter data. Types 2 and 3 only refresh the
							// session's discount and discount end time, and any other type is
							// ignored.
							switch (paramGetChapteDetailRsp.Attachments) {
							case 0:
								chapter = paramGetChapteDetailRsp.Data;
								if (chapter == null) {
									return;
								} else {
									// The volume id comes from the local database. On failure
									// NetworkUtil.reset() runs and the lookup is retried once, and
									// a second failure leaves the VolumeId the server sent.
									try {
										chapter.VolumeId = AppManager.getWeakHandler()
												.getVolumeId(checkChapterId);
									} catch (Throwable t) {
										NetworkUtil.reset();
										try {
											chapter.VolumeId = AppManager.getWeakHandler().getVolumeId(
													checkChapterId);
										} catch (Throwable localThrowable) {
										}
										
									} 

									Logger.logDebug(logConfig, "IsChanging----->" + chapter.IsChanging);
									// IsChanging 1 only updates the database row: the file is not
									// rewritten and no reload is offered.
									if (chapter.IsChanging == 1) {
										AppManager.getWeakHandler().updateChapter(chapter);
									} else {
										if ((chapter.Content != null) && (chapter.Content.length() > 0)) {
											Entity.Chapter dbChapter = AppManager.getWeakHandler().getChapter(bookId,
													checkChapterId);
											if (dbChapter != null) {
												// The new file content is built from the server's
												// content and the stored content. A null result
												// skips the file write, but the database update and
												// the reload offer still happen.
												downContent = ChapterContentCodec.replaceContent(chapter.Content,
														dbChapter.Content);
												if ((downContent != null) && FileUtils.canWrite(chapterPath)) {
													FileUtils.createDirs(UrlConstants.CHAPTER_CONTENT_DIR + bookId);
													FileUtils.writeText(chapterPath, downContent);
												}
												AppManager.getWeakHandler().updateChapter(chapter);
												
												final Entity.Chapter updated = chapter;
												((Activity) context).runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// If the reader has moved to another chapter since
														// the poll started, the updated data is already in
														// storage and the open chapter is left alone.
														if (!checkChapterId.equals(
																readController.getReadingSession().getChapterId())) {
															return;
														}

														Logger.logDebug(logConfig, "checkUpdate---onGetChapteDetail44444---");
														// With decodeContent false, the raw server content
														// is used, with each "<p>" replaced by a newline.
														applyChapterToView(updated, readController.getReadingSession(),
																false, false);
														readController.getBookInfo().setFlag(updated.Flag == 1);
														// The reload dialog goes through the handler;
														// confirming it reloads the current chapter with
														// repagination.
														sendObjectMessage(MSG_SHOW_RELOAD_DIALOG, null);
													}
												});
											}
										} 
									} 
								} 
								break;
								
							// Types 3 and 2 are handled identically here. The load-state codes -4
							// and -10 are used only by the loaders.
							case 3:
								if (paramGetChapteDetailRsp.Data != null) {
									readController.getReadingSession().setDisCount(paramGetChapteDetailRsp.Data.DisCount);
									readController.getReadingSession().setDisCountEndTime(
											paramGetChapteDetailRsp.Data.DisCountEndTime);
								}
								
								break;
	
							case 2:
								if (paramGetChapteDetailRsp.Data != null) {
									readController.getReadingSession().setDisCount(paramGetChapteDetailRsp.Data.DisCount);
									readController.getReadingSession().setDisCountEndTime(
											paramGetChapteDetailRsp.Data.DisCountEndTime);
								}
								
								break;

							default:
								break;
							}
						}
					}

				});
	}

	/**
	 * Offers to redraw the current chapter after a background update. Confirm reloads CURRENT with
	 * repaginate true, cancel only closes the dialog, and any failure to build the dialog is
	 * printed and ignored.
	 */
	private void showReloadDialog() {
		try {
			final ConfirmDialog dialog = new ConfirmDialog(context);
			dialog.setTitle(R.string.title_dialog);
			dialog.setMessage(R.string.read_reload_chapter);
			dialog.setPositiveButton(R.string.certain, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					readController.loadChapter(ChapterLoadMode.CURRENT, true);
				}
			});

			dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.show();
		}
		catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
		} 

	}

	/**
	 * Initial load of the book. isInitialLoad is set first so the showChapter call ending this
	 * load can resume voice and start the progress sync. The chapter id resolves in order: the
	 * session's id, then the book's type "1" bookmark, then the first chapter of the list. For
	 * example, session id "0" and no bookmark give getChapterAt(0).getId().
	 */
	@Override
	public void onFinish() {
		isInitialLoad = true;
		String chapterId = readController.getReadingSession().getChapterId();
		String bookId = readController.getReadingSession().getBookId();
		Logger.logVerbose(logConfig, "loadBookContent----->" + bookId + ", "
				+ chapterId + ", " + readController.getReadingSession().getChapterTitle());
		// The null check must come before equals and length to avoid a NullPointerException.
		if (chapterId == null || chapterId.equals("0") || chapterId.length() <= 0) {
			Entity.BookMarkInfo mark = BookMarkController.getBookMarkByArgs(bookId, "1", UserSession.getUserId());
			if (mark != null) {
				chapterId = mark.chapterId;
			} 
		} 

		// Any failure here is swallowed, so the chapter list, session id and currentChapterId may
		// stay unset, and loading continues with whatever chapterId holds.
		try {
			List chapters = (List) AppManager.getWeakHandler().getChapterList(bookId);
			readController.setChapters(chapters);
			if (chapterId == null || chapterId.equals("0") || chapterId.length() <= 0) {
				chapterId = readController.getChapterAt(0).getId();
			} 
			readController.getReadingSession().setChapterId(chapterId);
			currentChapterId = chapterId;
			lastLoadTime = System.currentTimeMillis();
		}
		catch (Throwable localThrowable1) {
		} 
		
		String chapterPath = UrlConstants.CHAPTER_DIR + bookId + "/" + chapterId;
		// Same cache test as loadNetChapter. WebChapterLoader saves the download and shows it.
		if (!FileUtils.exists(chapterPath)) {
			showProgressDialog();
			
			Logger.logVerbose(logConfig, "loadBookContent---22222222222222-->");
			String currentUserId = UserSession.getUserId();
			WebWrapper.getChapteDetail(new WebWrapper.GetChapteDetailReq(currentUserId, chapterId, null, "0"),
					new WebChapterLoader(bookId, chapterId));
		} else {
			String currentUserId = UserSession.getUserId();
			Entity.Chapter chapter = AppManager.getWeakHandler().getChapter(bookId, chapterId);
			// A row with null content is also re-requested, because the display path needs text to
			// decode.
			if (chapter == null || chapter.Content == null
					|| ChapterContentCodec.isNeedPurchase(chapter.Content, currentUserId, chapter.IsVip, true)) {
				Logger.logVerbose(logConfig, "loadBookContent---4444444444444-->" + chapter);
				showProgressDialog();
				WebWrapper.getChapteDetail(new WebWrapper.GetChapteDetailReq(currentUserId, chapterId, null, "0"),
						new LocalChapterLoader(bookId, chapterId, chapter != null ? chapter.IsVip : -1));
			} else {
				// Cached content is shown with load state 1 and both decode flags. Only this
				// branch starts update polling here; the web paths leave it to later page-turn
				// loads.
				showChapter(chapter, 1, true, true);
				startUpdateTimer();
				Logger.logVerbose(logConfig, "loadBookContent---333333333333333-->" + chapter);
			} 
		} 

	}

	/**
	 * Offers to jump to the server's saved reading position. It stops early when the user id is
	 * "0", the device is offline, the book is finished, or the launching intent sets
	 * "synchronize_read_progress" to false (default true).
	 */
	private void syncReadProgress() {
		try {
			String uid = UserSession.getUserId();
			if (uid.equals("0"))
				return;
			
			if (!NetworkUtil.isNetworkConnected())
				return;
			
			if ((readController != null) && (readController.isReadComplete())) {
				return;
			}

			boolean synRead = ((Activity) context).getIntent().getBooleanExtra("synchronize_read_progress", true);
			if (!synRead) {
				return;
			}

			WebWrapper.getReadProgress(new WebWrapper.GetReadProgressReq(UserSession.getUserId(), readController
					.getReadingSession().getBookId()), new WebWrapper.GetReadProgressCb() {
				@Override
				public void onGetReadProgress(int resut, final WebWrapper.GetReadProgressRsp response) {
					// The reply may come after the reader closed, so it is dropped then.
					if (((Activity) context).isFinishing()) {
						return;
					}

					if ((resut == 0) && (response != null) && (response.Code == 0)) {
						Entity.ReadProgress synProgress = response.Data;
						if (null == synProgress) {
							return;
						} else {
							Entity.BookMarkInfo localMark = BookMarkController.getBookMarkByArgs(readController
									.getReadingSession().getBookId(), "1", UserSession.getUserId());
							String localProgress = null;
							if (localMark != null) {
								localProgress = localMark.reaProgress;
							} 
							
							Logger.logVerbose(logConfig, "synProgress------->" + synProgress.ChapterTitle + ", "
									+ synProgress.ChapterId + ", " + synProgress.ChapterWords + ", " + synProgress.ReadIndex
									+ ", " + localProgress);
							// The bookmark stores its in-chapter progress as text; empty or
							// missing text counts as 0.
							int localPro = localProgress != null && localProgress.length() > 0 ? Integer
									.valueOf(localProgress).intValue() : 0;
							int curVolumeIndex = readController.getReadingSession().getVolumeIndex();
							int volumeIndex = AppManager.getWeakHandler().getVolumeId(
									String.valueOf(synProgress.ChapterId));
							int curChapterId = ((currentChapterId != null) && (currentChapterId.length() > 0)) ? Integer
									.valueOf(currentChapterId).intValue() : 0;
							// Only offer the cloud progress when it is ahead of the local one.
							if (curVolumeIndex > volumeIndex) {
								return;
							} else {
								if ((curVolumeIndex == volumeIndex) && (curChapterId > synProgress.ChapterId)) {
									return;
								} else {
									if ((curChapterId == synProgress.ChapterId) && (localPro >= synProgress.ReadIndex)) {
										return;
									} 
								} 
							} 

							// The dialog is built on the handler's thread through
							// MSG_SHOW_SYNC_PROGRESS, not in this web callback.
							sendObjectMessage(MSG_SHOW_SYNC_PROGRESS, synProgress);
							
						} 
					}
					
				}

			});
		}
		catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
		} 

	}

	/**
	 * Builds the sync offer, recomputing the same comparisons as syncReadProgress. A later volume
	 * or chapter id marks the cloud position as ahead and offers a jump to that chapter. A farther
	 * read index in the same chapter shows percentages instead, and message stays null when no
	 * case matches.
	 */
	private void showSyncProgressDialog(final Entity.ReadProgress synProgress) {
		try {
			String message = null;
			boolean isFront = false;
			Entity.BookMarkInfo localMark = BookMarkController.getBookMarkByArgs(readController.getReadingSession().getBookId(), "1",
					UserSession.getUserId());
			String progress = null;
			if (localMark != null) {
				progress = localMark.reaProgress;
			} 
			
			int preProgress = ((progress != null) && (progress.length() > 0)) ? Integer.valueOf(progress).intValue() : 0;
			int curVolume = readController.getReadingSession().getVolumeIndex();
			int preVolume = AppManager.getWeakHandler().getVolumeId(String.valueOf(synProgress.ChapterId));
			int curChapterId = ((currentChapterId != null) && (currentChapterId.length() > 0)) ? Integer.valueOf(currentChapterId)
					.intValue() : 0;
			if (curVolume < preVolume) {
				message = "云端进度：卷" + preVolume + " " + synProgress.ChapterTitle + "\n当前进度：卷" + curVolume + " "
						+ readController.getReadingSession().getChapterTitle();
				isFront = true;
			} else if (curChapterId < synProgress.ChapterId) { 
				message = "云端进度：" + synProgress.ChapterTitle + "\n当前进度："
						+ readController.getReadingSession().getChapterTitle();
				isFront = true;
			} else if (preProgress < synProgress.ReadIndex) { 
				
				// Percent of the chapter's words. For example, ChapterWords 2000, local progress
				// 300 and cloud index 500 give 15% and 25%, and ChapterWords 0 shows 0% for both
				// so there is no division by zero.
				float chapterPercent = (synProgress.ChapterWords > 0) ? (preProgress * 100.0f / synProgress.ChapterWords) : 0.0f;
				float progressPercent = (synProgress.ChapterWords > 0) ? (synProgress.ReadIndex * 100.0f / synProgress.ChapterWords) : 0.0f;
				message = "云端进度：本章 " + DrawMode.decimalFormat.format(progressPercent) + "%\n当前进度：本章 "
						+ DrawMode.decimalFormat.format(chapterPercent) + "%";
			} 

			final ConfirmDialog dialog = new ConfirmDialog(context);
			dialog.setTitle("同步阅读进度");
			dialog.setMessage(message);
			final boolean isAhead1 = isFront;
			dialog.setPositiveButton(R.string.certain, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					// When ahead, the reader seeks to the cloud chapter and its raw read index.
					// Otherwise it seeks within the current chapter by percent, and nothing
					// happens when ChapterWords is 0.
					if (isAhead1) {
						readController.seekTo(synProgress.ChapterId, (float) synProgress.ReadIndex);
					} else if (synProgress.ChapterWords > 0) {
						float progress = synProgress.ReadIndex * 100.0f / synProgress.ChapterWords;
						readController.seekTo(progress);
					} 

				}
			});

			dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.show();
		}
		catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
		} 

	}

	/**
	 * Shows the result of the initial book load. result is the load state: 1 loaded; -1 for
	 * missing or empty content or an unknown attachment type; -4 and -10 for attachment types 3
	 * and 2; -6 when the request itself failed. It is written into the session's status field as
	 * text, and only 1 marks the controller as loaded.
	 */
	private void showChapter(Entity.Chapter chapter, int result, boolean decodeContent, boolean decryptContent) {
		// Passing a null chapter leaves the session fields untouched. Only the title is refreshed
		// from the database, and the book flag keeps its value.
		applyChapterToView(chapter, this.readController.getReadingSession(), decodeContent, decryptContent);
		if (chapter == null) {
			readController.getReadingSession().setChapterTitle(AppManager.getWeakHandler().getChapterTitle(
					this.readController.getReadingSession().getChapterId()));
		} else {
			readController.getBookInfo().setFlag(chapter.Flag == 1);
		} 
		
		// Written after applyChapterToView, which copies chapter.DisCount into the same field, so
		// the load state overwrites it.
		this.readController.getReadingSession().setDisCount(String.valueOf(result));
		if (result == 1) {
			readController.setLoadState(1);
		} 
		
		Logger.logInfo(logConfig,
				"loadNetBook111111----->" + result + ", " + readController.getReadingSession().getBookName()
						+ ", " + readController.getReadingSession().getChapterIndex());
		// The loading flag is cleared before updateContent so the redraw sees a finished load, and
		// the dialog is dismissed last.
		readController.setLoading(false);
		readController.updateContent();
		cancelProgressDialog();
		// Only the first successful display after onFinish posts MSG_VOICE_RESUME and asks for
		// the cloud reading progress. isInitialLoad is cleared after any display, so a failed
		// first load never starts the sync.
		if ((isInitialLoad) && (result == 1)) {
			if (AppManager.getHandler() != null) {
				AppManager.getHandler().sendEmptyMessage(ReadActivity.MSG_VOICE_RESUME);
			} 
			
			syncReadProgress();
		} 
		isInitialLoad = false;
	}

	/**
	 * Copies a chapter's fields into the given read params, doing nothing for a null chapter.
	 * decodeContent picks between the codec's deEncrypt, which receives decryptContent, and the
	 * raw text with "<p>" turned into newlines. The raw branch needs non-null Content, which is
	 * why the loaders substitute placeholder text for empty content before calling this.
	 */
	private void applyChapterToView(Entity.Chapter chapter, ReadParams bookParams, boolean decodeContent,
			boolean decryptContent) {
		if (chapter == null) {
			return;
		} 
		
		bookParams.setPrice(String.valueOf(chapter.Price));
		bookParams.setBookId(chapter.BookId);
		bookParams.setChapterId(chapter.Id);
		bookParams.setChapterTitle(chapter.Title);
		if (decodeContent) {
			bookParams.setContent(ChapterContentCodec.deEncrypt(chapter.BookId, chapter.Title,
					chapter.Content, chapter.IsVip, decryptContent));
		} else {
			bookParams.setContent(chapter.Content.replace("<p>", "\n"));
		}
		
		bookParams.setNextId(chapter.NextId);
		bookParams.setPreviousId(chapter.PreviousId);
		bookParams.setVip(chapter.IsVip);
		bookParams.setVolumeId(chapter.VolumeId);
		bookParams.setPurchased(chapter.Purchased);
		bookParams.setDownload(chapter.isDownload);
		bookParams.setFlag(chapter.Flag == 1);
		bookParams.setDisCount(chapter.DisCount);
		bookParams.setDisCountEndTime(chapter.DisCountEndTime);
	}

	private void loadLocalChapter() {
	}

	@Override
	public void onComplete() {
	}

	/**
	 * Timer task that runs one update check per tick on the Timer thread.
	 */
	private class AutoTurnTask extends TimerTask {
		final BookReadPresenter parent;

		AutoTurnTask(BookReadPresenter localBookReadPresenter) {
			parent = localBookReadPresenter;
		}

		@Override
		public void run() {
			parent.checkChapterUpdateOnce();
		}
	}

	/**
	 * Handles the download for onFinish when the chapter file is absent. The content is saved to
	 * the database only on success, and the outcome is shown on the UI thread through showChapter
	 * with no decoding, since server content is plain.
	 */
	class WebChapterLoader extends WebWrapper.GetChapteDetailCb {
		private String bookId;
		private String chapterId;

		public WebChapterLoader(String bookId, String chapterId) {
			this.bookId = bookId;
			this.chapterId = chapterId;
		}

		@Override
		public void onGetChapteDetail(int result, WebWrapper.GetChapteDetailRsp rsp) {
			// -1 covers missing data, empty content and unknown attachment types; 1 is set only
			// after a successful save.
			int state = -1;
			if (((Activity) context).isFinishing()) {
				return;
			}
			
			Entity.Chapter chapterDetail = null;
			if ((result == 0) && (rsp != null)) {
				switch (rsp.Attachments) {
				case 0:
					chapterDetail = rsp.Data;
					if (chapterDetail == null) {
						state = -1;
					} else {
						boolean hasError = false;
						if ((chapterDetail.Content == null) || (chapterDetail.Content.length() <= 0)) {
							// Placeholder text keeps the display path from receiving null content,
							// while state -1 marks the load as failed and nothing is saved.
							chapterDetail.Content = "内容获取失败";
							hasError = true;
						} 
						
						Logger.logDebug(logConfig,
								"loadWebContent---onGetChapteDetail get content success------------>"
										+ chapterDetail.Content);
						// The volume id comes from the local database by the requested id, not
						// from the response.
						chapterDetail.VolumeId = AppManager.getWeakHandler().getVolumeId(this.chapterId);
						
						AppManager.getWeakHandler().updateReadTime(this.bookId);
						if (!hasError) {
							AppManager.getWeakHandler().saveChapterContent(chapterDetail);
							state = 1;
						} else {
							state = -1;
						}

					}
					break;

				case 3:
					state = -4;
					if (rsp.Data != null) {
						readController.getReadingSession().setDisCount(rsp.Data.DisCount);
						readController.getReadingSession().setDisCountEndTime(rsp.Data.DisCountEndTime);
					}

					break;

				case 2:
					state = -10;
					if (rsp.Data != null) {
						readController.getReadingSession().setDisCount(rsp.Data.DisCount);
						readController.getReadingSession().setDisCountEndTime(rsp.Data.DisCountEndTime);
					}

					break;

				default:
					state = -1;
					break;
				}
			} else {
				// Every failed request or null response maps to -6.
				switch (result) {
				default:
					state = -6;
					break;
				}
			}

			// Final copies let the Runnable capture the values.
			final Entity.Chapter shownChapter = chapterDetail;
			final int shownState = state;
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showChapter(shownChapter, shownState, false, false);
				}
			});
		}
	}

	/**
	 * Handles onFinish when the file exists but the database row is missing or still needs
	 * purchase. On success with the file present, a known VIP flag that differs from the server's
	 * saves the new chapter. Otherwise the file is rewritten from the stored content, or the
	 * download is saved when the row has none. An absent file writes nothing but still reports 1.
	 */
	class LocalChapterLoader extends WebWrapper.GetChapteDetailCb {
		private String bookId;
		private String chapterId;
		private int vipState;

		public LocalChapterLoader(String bookId, String chapterId, int vipState) {
			this.bookId = bookId;
			this.chapterId = chapterId;
			this.vipState = vipState;
		}

		@Override
		public void onGetChapteDetail(int result, WebWrapper.GetChapteDetailRsp paramGetChapteDetailRsp) {
			Entity.Chapter chapter = null;
			// Every branch below assigns state, so the initial 1 is never read.
			int state = 1;
			if (((Activity) context).isFinishing()) {
				return;
			}

			if ((result == 0) && (paramGetChapteDetailRsp != null)) {
				switch (paramGetChapteDetailRsp.Attachments) {
				case 0:
					chapter = paramGetChapteDetailRsp.Data;
					if (chapter == null) {
						state = -1;
					} else {
						boolean errorOccur = false;
						if ((chapter.Content == null) || (chapter.Content.length() <= 0)) {
							chapter.Content = "内容获取失败";
							errorOccur = true;
						} 

						Logger.logDebug(logConfig,
								"LocalChapterDetailLoaders---0000000000---onGetChapteDetail get content success");
						chapter.VolumeId = AppManager.getWeakHandler().getVolumeId(this.chapterId);
						
						AppManager.getWeakHandler().updateReadTime(this.bookId);
						if (!errorOccur) {
							String chapterPath = UrlConstants.CHAPTER_DIR + this.bookId + "/"
									+ this.chapterId;
							if (FileUtils.exists(chapterPath)) {
								// vipState -1 means there was no database row, so the stored
								// content is preferred over the download.
								if ((this.vipState != -1) && (this.vipState != chapter.IsVip)) {
									if (FileUtils.canWrite(chapterPath)) {
										AppManager.getWeakHandler().saveChapterContent(chapter);
									}

								} else {
									Entity.Chapter localChapter = AppManager.getWeakHandler().getChapter(this.bookId,
											this.chapterId);
									if ((localChapter != null) && (localChapter.Content != null)) {
										if (FileUtils.canWrite(chapterPath)) {
											FileUtils.createDirs(UrlConstants.CHAPTER_DIR + this.bookId);
											FileUtils.writeText(chapterPath,
													ChapterContentCodec.encodeContent(localChapter.Content));
										} 

									} else if (FileUtils.canWrite(chapterPath)) {
										AppManager.getWeakHandler().saveChapterContent(chapter);
									}

								} 

							} 

							state = 1;
						} else {
							state = -1;
						} 

					}
					break;

				case 3:
					state = -4;
					if (paramGetChapteDetailRsp.Data != null) {
						readController.getReadingSession().setDisCount(paramGetChapteDetailRsp.Data.DisCount);
						readController.getReadingSession().setDisCountEndTime(
								paramGetChapteDetailRsp.Data.DisCountEndTime);
					}
					
					break;
	
				case 2:
					state = -10;
					if (paramGetChapteDetailRsp.Data != null) {
						readController.getReadingSession().setDisCount(paramGetChapteDetailRsp.Data.DisCount);
						readController.getReadingSession().setDisCountEndTime(
								paramGetChapteDetailRsp.Data.DisCountEndTime);
					}
					
					break;

				default:
					state = -1;
					break;
				}
				
			} else {
				switch (result) {
				default:
					state = -6;
					break;
				}
			}

			final Entity.Chapter shownChapter = chapter;
			final int shownState = state;
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showChapter(shownChapter, shownState, false, false);
				}
			});
		}
	}

	/**
	 * Result of downloading a chapter for a page turn. The session content is cleared first. The
	 * state is written into the session's status field, and the outcome is posted as a bundle
	 * message for onMessage.
	 */
	class ChapterDetailLoader extends WebWrapper.GetChapteDetailCb {
		private TurnCancelType cancelType;
		private boolean repaginate;
		private String chapterId;
		private ChapterLoadMode direction;

		public ChapterDetailLoader(ChapterLoadMode direction, TurnCancelType cancelType,
				String chapterId, boolean repaginate) {
			Logger.logVerbose(logConfig, "ChapterDetailLoader---->" + direction + ", " + cancelType + ", "
					+ chapterId + ", " + repaginate);
			this.direction = direction;
			this.cancelType = cancelType;
			this.chapterId = chapterId;
			this.repaginate = repaginate;
		}

		@Override
		public void onGetChapteDetail(int result, WebWrapper.GetChapteDetailRsp paramGetChapteDetailRsp) {
			int state = -1;
			if (((Activity) context).isFinishing()) {
				return;
			}

			// Clearing first means a failed load leaves no text from the previous chapter in the
			// session.
			readController.getReadingSession().setContent(null);
			if ((result == 0) && (paramGetChapteDetailRsp != null)) {
				switch (paramGetChapteDetailRsp.Attachments) {
				case 0:
					Entity.Chapter chapterDetail = paramGetChapteDetailRsp.Data;
					// A null chapter shows a toast and the loaded message is posted with state -1
					// for this request.
					if (chapterDetail == null) {
						sendObjectMessage(MSG_SHOW_TOAST, "加载失败");
						break;
					} else {
						boolean hasError = false;
						if ((chapterDetail.Content == null) || (chapterDetail.Content.length() <= 0)) {
							chapterDetail.Content = "内容获取失败";
							hasError = true;
						} else {
							hasError = false;
						} 

						Logger.logDebug(logConfig, "loadWebContent---onGetChapteDetail get content success");
						chapterDetail.VolumeId = AppManager.getWeakHandler().getVolumeId(this.chapterId);
						
						applyChapterToView(chapterDetail, readController.getReadingSession(), false, false);
						readController.getBookInfo().setFlag(chapterDetail.Flag == 1);
						
						AppManager.getWeakHandler().updateReadTime(
								readController.getBookInfo().getBookId());
						// On the placeholder path the session already holds the placeholder text,
						// but state stays -1, the load state is not set and nothing is saved.
						if (!hasError) {
							readController.setLoadState(1);
							AppManager.getWeakHandler().saveChapterContent(chapterDetail);
							state = 1;
						}
						
					}
					break;

				case 2:
					if (paramGetChapteDetailRsp.Data != null) {
						readController.getReadingSession().setDisCount(paramGetChapteDetailRsp.Data.DisCount);
						readController.getReadingSession().setDisCountEndTime(
								paramGetChapteDetailRsp.Data.DisCountEndTime);
					}

					state = -10;
					break;

				case 3:
					if (paramGetChapteDetailRsp.Data != null) {
						readController.getReadingSession().setDisCount(paramGetChapteDetailRsp.Data.DisCount);
						readController.getReadingSession().setDisCountEndTime(
								paramGetChapteDetailRsp.Data.DisCountEndTime);
					}

					state = -4;
					break;

				default:
					// Unknown attachment types show the server's message, if any, and keep state
					// -1.
					if ((paramGetChapteDetailRsp != null) && (paramGetChapteDetailRsp.Message != null)) {
						sendObjectMessage(MSG_SHOW_TOAST, paramGetChapteDetailRsp.Message.toString());
					} 
					
					break;
				}
				
			} else {
				// Transport codes 9996 to 9999 map to fixed toasts, other codes show the server
				// message if present, and every case here ends with state -6.
				switch (result) {
				case 9996:
					sendObjectMessage(MSG_SHOW_TOAST, "网络异常");
					break;

				case 9997:
					sendObjectMessage(MSG_SHOW_TOAST, "网络超时");
					break;

				case 9998:
					sendObjectMessage(MSG_SHOW_TOAST, "网络异常");
					break;

				case 9999:
					sendObjectMessage(MSG_SHOW_TOAST, "未知错误");
					break;

				default:
					if ((paramGetChapteDetailRsp != null) && (paramGetChapteDetailRsp.Message != null)) {
						sendObjectMessage(MSG_SHOW_TOAST, paramGetChapteDetailRsp.Message.toString());
					} 

					break;
				}
				state = -6;
			} 

			// Any throwable while posting the result, such as both direction and cancelType being
			// null, is printed and the reader activity is finished.
			try {
				Logger.logVerbose(logConfig, "ChapterDetailLoader---->" + direction + ", " + cancelType
						+ ", " + chapterId + ", " + repaginate);
				
				readController.getReadingSession().setDisCount(String.valueOf(state));
				Bundle bundle = new Bundle();
				bundle.putInt("direction",
						null == direction ? cancelType.ordinal() : direction.ordinal());
				bundle.putBoolean("repaginate", this.repaginate);
				// On success this is the downloaded chapter's id set by applyChapterToView; on
				// failure it is whatever the session held, and onMessage compares it with
				// currentChapterId.
				bundle.putString("cur_chapter_id", readController.getReadingSession().getChapterId());
				sendBundleMessage(direction == null ? MSG_SPECIFIED_CHAPTER_LOADED
						: MSG_CHAPTER_LOADED, bundle);
			}
			catch (Throwable localthrowable) {
				localthrowable.printStackTrace();
				if (context != null) {
					((Activity) context).finish();
				}
			}
		}
	}

	/**
	 * Handles the purchase re-check that loadNetChapter starts for a cached chapter. Unlike
	 * ChapterDetailLoader, it does not clear the session content first, and it keeps the file
	 * rewrite rules of LocalChapterLoader. The outcome is posted as the same bundle message for
	 * onMessage.
	 */
	class ChapterPurchaseLoader extends WebWrapper.GetChapteDetailCb {
		private TurnCancelType cancelType;
		private boolean repaginate;
		private int vipState;
		private String chapterId;
		private ChapterLoadMode direction;

		public ChapterPurchaseLoader(ChapterLoadMode direction, TurnCancelType cancelType,
				String chapterId, boolean repaginate, int vipState) {
			this.direction = direction;
			this.cancelType = cancelType;
			this.chapterId = chapterId;
			this.repaginate = repaginate;
			this.vipState = vipState;
		}

		@Override
		public void onGetChapteDetail(int result, WebWrapper.GetChapteDetailRsp paramGetChapteDetailRsp) {
			// 1 only on non-empty content; -4 and -10 for attachment types 3 and 2; -6 for failed
			// requests; otherwise -1.
			int state = -1;
			if (((Activity) context).isFinishing()) {
				return;
			}

			if ((result == 0) && (paramGetChapteDetailRsp != null)) {
				switch (paramGetChapteDetailRsp.Attachments) {
				case 0:
					Entity.Chapter chapterDetail = paramGetChapteDetailRsp.Data;
					if (chapterDetail == null) {
						sendObjectMessage(MSG_SHOW_TOAST, "加载失败");
						break;
					} else {
						boolean hasError = false;
						if ((chapterDetail.Content == null) || (chapterDetail.Content.length() <= 0)) {
							chapterDetail.Content = "内容获取失败";
							hasError = true;
						} else {
							hasError = false;
						} 
						
						Logger.logDebug(logConfig,
								"LocalChapterDetailLoader----00000000000-----onGetChapteDetail get content success");
						chapterDetail.VolumeId = AppManager.getWeakHandler().getVolumeId(this.chapterId);
						
						applyChapterToView(chapterDetail, readController.getReadingSession(), false, false);
						readController.getBookInfo().setFlag(chapterDetail.Flag == 1);
						
						AppManager.getWeakHandler().updateReadTime(
								readController.getBookInfo().getBookId());

						if (!hasError) {
							String chapterPath = UrlConstants.CHAPTER_DIR + readController.getBookInfo().getBookId()
									+ "/" + this.chapterId;
							if (FileUtils.exists(chapterPath)) {
								// A known VIP flag that changed saves the downloaded chapter over
								// the stored one.
								if ((this.vipState != -1) && (this.vipState != chapterDetail.IsVip)) {
									if (FileUtils.canWrite(chapterPath)) {
										AppManager.getWeakHandler().saveChapterContent(chapterDetail);
									}
								} else {
									Entity.Chapter localChapter = AppManager.getWeakHandler().getChapter(
											readController.getBookInfo().getBookId(), this.chapterId);
									if ((localChapter != null) && (localChapter.Content != null)) {
										if (FileUtils.canWrite(chapterPath)) {
											FileUtils.createDirs(UrlConstants.CHAPTER_DIR + chapterDetail.BookId);
											FileUtils.writeText(chapterPath,
													ChapterContentCodec.encodeContent(localChapter.Content));
										}
									} else if (FileUtils.canWrite(chapterPath)) {
										AppManager.getWeakHandler().saveChapterContent(chapterDetail);
									}
								}
							}
							// Set whenever the content was non-empty, whether or not any file was
							// written.
							state = 1;
						} 

					}
					
					break;

				case 3:
					state = -4;
					if (paramGetChapteDetailRsp.Data != null) {
						readController.getReadingSession().setDisCount(
								paramGetChapteDetailRsp.Data.DisCount);
						readController.getReadingSession().setDisCountEndTime(
								paramGetChapteDetailRsp.Data.DisCountEndTime);
					}
					
					break;

				case 2:
					state = -10;
					if (paramGetChapteDetailRsp.Data != null) {
						readController.getReadingSession().setDisCount(
								paramGetChapteDetailRsp.Data.DisCount);
						readController.getReadingSession().setDisCountEndTime(
								paramGetChapteDetailRsp.Data.DisCountEndTime);
					}
					
					break;

				default: {
					if ((paramGetChapteDetailRsp != null) && (paramGetChapteDetailRsp.Message != null)) {
						sendObjectMessage(MSG_SHOW_TOAST, paramGetChapteDetailRsp.Message.toString());
					} 
					
					break;
				}
				}
				
			} else {
				// The default label comes first but switch matching is unchanged, so 9996 to 9999
				// still get their fixed toasts.
				switch (result) {
				default: {
					if ((paramGetChapteDetailRsp != null) && (paramGetChapteDetailRsp.Message != null)) {
						sendObjectMessage(MSG_SHOW_TOAST, paramGetChapteDetailRsp.Message.toString());
					} 
					
					break;
				}

				case 9996:
					sendObjectMessage(MSG_SHOW_TOAST, "网络异常");
					break;

				case 9997:
					sendObjectMessage(MSG_SHOW_TOAST, "网络超时");
					break;

				case 9998:
					sendObjectMessage(MSG_SHOW_TOAST, "网络异常");
					break;

				case 9999:
					sendObjectMessage(MSG_SHOW_TOAST, "未知错误");
					break;
				}
				state = -6;
			} 

			// Unlike ChapterDetailLoader, no try block surrounds this, so any exception while
			// posting propagates to the web callback's caller.
			readController.getReadingSession().setDisCount(String.valueOf(state));
			Bundle bundle = new Bundle();
			bundle.putInt("direction",
					null == direction ? cancelType.ordinal() : direction.ordinal());
			bundle.putBoolean("repaginate", this.repaginate);
			bundle.putString("cur_chapter_id", readController.getReadingSession().getChapterId());
			sendBundleMessage(this.direction == null ? MSG_SPECIFIED_CHAPTER_LOADED
					: MSG_CHAPTER_LOADED, bundle);
		}
	}

	/**
	 * Set by onFinish and cleared at the end of every showChapter call, so only the first display
	 * after an initial load can trigger voice resume and progress sync.
	 */
	private boolean isInitialLoad = false;
}
