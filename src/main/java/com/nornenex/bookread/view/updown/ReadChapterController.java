/*
 * Drives chapter loading for a book reader and feeds the results into the shared BookReadModel.
 * Each load first looks for a cached chapter file and a stored database row. If the stored row is
 * accepted it is used at once; otherwise a chapter-detail request goes out, and its callback fills
 * the model's ReadParams, records a load-state code and makes the reader reload. Results come back
 * either as handler messages that onMessage dispatches, or through runOnUiThread into
 * finishChapterLoad. Other paths check for a next chapter before opening a recommendation page,
 * offer to jump to the server-side reading progress, and run a one-shot background check that
 * refreshes a cached chapter when the server has a newer version. onDataChanged must supply the
 * model before any other callback runs, because nearly every path dereferences readModel.
 */
package com.nornenex.bookread.view.updown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookread.page.BookMarkController;
import com.nornenex.bookread.page.BookReadListener;
import com.nornenex.bookread.page.RecommendBooksActivity;
import com.nornenex.bookread.page.BookReadModel;
import com.nornenex.bookread.page.BookInfo;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookread.page.ChapterLoadMode;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.page.DrawMode;
import com.nornenex.bookread.view.ReadViewEventListener;
import com.nornenex.account.ChapterContentCodec;
import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.StoragePaths;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.ActivityTransition;
import com.nornenex.view.autolayout.ConfirmDialog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBusWrapper;
import org.greenrobot.eventbus.VoiceEvent;

/**
 * Registers itself as the model's listener in onDataChanged. The constructor's Context is cast to
 * Activity throughout, so it must be an Activity.
 */
public class ReadChapterController implements BookReadListener {
	/**
	 * Log settings passed to every Logger call in this class: the tag is the simple class name and
	 * the level is 0.
	 */
	private final Logger.LogConfig logger = new Logger.LogConfig() {
		@Override
		public String tag() {
			return ReadChapterController.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};
	/**
	 * Message "what" codes shared by postMessage and onMessage; each branch of onMessage keys on
	 * one of them, so the values must stay distinct.
	 */
	private final int MSG_CHAPTER_LOADED = 1001;
	private final int MSG_REFRESH = 1002;
	private final int MSG_SHOW_TOAST = 1003;
	private final int MSG_RELOAD_CHAPTER = 1004;
	private final int MSG_SYNC_PROGRESS = 1005;
	private final int MSG_CHAPTER_DETAIL = 1006;

	private long lastLoadTime = 0;
	/**
	 * Set by onFinish and cleared by every finishChapterLoad, so the progress sync runs at most
	 * once, after the first successful load that follows onFinish.
	 */
	private boolean syncOnLoad = false;
	private final long requestTimeoutMs = 5000;
	private final long pollIntervalMs = 1000;
	
	/**
	 * Created by checkChapterUpdate and dropped by onRefresh; at most one update timer is held at
	 * a time.
	 */
	private Timer updateTimer;
	/**
	 * Chapter most recently requested. Callbacks capture it when they are built, and onMessage
	 * compares against it to ignore replies for chapters the reader has already left.
	 */
	private String currentChapterId;
	private BookReadModel readModel;
	private Context context;
	/**
	 * One event object reused for both dialog commands; its code is overwritten before each post.
	 */
	private VoiceEvent progressEvent;
	
	public ReadChapterController(Context context) {
		this.context = context;
		progressEvent = new VoiceEvent();
	}
	
	/**
	 * Asks the progress dialog to appear by posting the shared event with the "showProgressDialog"
	 * code on the event bus.
	 */
	private void showProgressDialog() {
		progressEvent.setCode("showProgressDialog");
		EventBusWrapper.post(progressEvent);
	}

	/**
	 * Same event, with the cancel code; every load path ends here or in finishChapterLoad.
	 */
	private void cancelProgressDialog() {
		progressEvent.setCode("cancelProgressDialog");
		EventBusWrapper.post(progressEvent);
	}

	@Override
	public void onMessage(Message msg) {
		// The obj of a loaded message is the chapter id that was current in ReadParams when the
		// reply arrived.
		if (msg.what == MSG_CHAPTER_LOADED) {
			String chapterId = (String) msg.obj;
			// Reloads only when the loaded chapter is still the current one. A late reply for an
			// old chapter only dismisses the dialog.
			if (currentChapterId != null && currentChapterId.equals(chapterId)) {
				readModel.reload();
			}
			cancelProgressDialog();
		} else if(msg.what == MSG_SHOW_TOAST) {
			if (msg.obj != null)
				ToastUtil.show((String) msg.obj);
		} else if(msg.what == MSG_RELOAD_CHAPTER){
			showReloadDialog();
		} else if(msg.what == MSG_SYNC_PROGRESS){
			if (msg.obj != null) {
				showSyncDialog((Entity.ReadProgress) msg.obj);
			}
		} else if(msg.what == MSG_CHAPTER_DETAIL){
			// Finishes the load with state -4, the same state the fetch callbacks set for
			// attachment code 3.
			finishChapterLoad((Entity.Chapter)msg.obj, -4);
		}
	}

	/**
	 * Sends through the app-wide handler. When that handler is null, the message is dropped and
	 * nothing is shown or reloaded.
	 */
	private void postMessage(int what, Object obj){
		if (null != AppManager.getHandler()) {
			Message msg = AppManager.getHandler().obtainMessage();
			msg.what = what;
			msg.obj = obj;
			// arg2 is set to a fixed value on every message this class sends.
			msg.arg2 = 88;
			AppManager.getHandler().sendMessage(msg);
		}
	}
	
	@Override
	public void onError() {
		// Reports that there is no previous chapter, as a toast routed through the handler.
		postMessage(MSG_SHOW_TOAST, "没有上一章啦");
	}

	@Override
	public void onStateChanged(boolean toastWhenEnd) {
		// Checks whether more chapters exist. The flag chooses between showing a toast and moving
		// on to the recommendation page.
		checkNextChapter(toastWhenEnd);
	}

	private void checkNextChapter(final boolean toastWhenEnd) {
		// While the model is still loading, it skips the server check and goes straight to the
		// recommendation page.
		if (readModel.isLoading()) {
			openRecommendBooks();
			return;
		}
		final String bookId = readModel.getReadParams().getBookId();
		// The book's last chapter id, read from the local database. When none is stored (null or
		// empty), the recommendation page opens without a request.
		final String chapterId = AppManager.getDatabase().getLastChapterId(bookId);
		if (chapterId != null && chapterId.length() > 0) {
			showProgressDialog();
			WebWrapper.getBookDirectory(new WebWrapper.GetBookDirectoryReq(bookId, chapterId, UserSession.getUserId()), new WebWrapper.GetBookDirectoryCb() {
					@Override
					public void onGetBookDirectory(int result, WebWrapper.GetBookDirectoryRsp rsp) {
						Logger.d(logger, "checkNextChapter---->onGetBookDirectory resut: " + result);
						// If the reading Activity has closed, the reply is ignored entirely.
						if (((Activity)context).isFinishing()) {
							return;
						}
						if (rsp == null) {
							cancelProgressDialog();
							openRecommendBooks();
							return ;
						}

						if (result == 0 && rsp.Code == 0) {
							List<Entity.Chapter> list = rsp.Data;
							if (list != null && list.size() > 0) {
								// The loop does not stop early. lastStatus ends as 2 when any
								// returned chapter has database status 2, and stays -1 otherwise.
								long lastStatus = -1;
								for (Entity.Chapter c : list) {
									long status = AppManager.getDatabase().getChapterStatus(c);
									if (status == 2) {
										lastStatus = status;
									}
								}
								cancelProgressDialog();
								// A status-2 chapter means the list is refreshed from the database
								// and the current chapter is reloaded through a loaded message.
								// Nothing is posted when the re-query comes back empty.
								if (lastStatus == 2) {
									List<Entity.Chapter> result2 = AppManager.getDatabase().queryChapters(bookId);
									if (result2 != null && result2.isEmpty() == false) {
										Logger.i(logger, "checkNextChapter---->onGetBookDirectory------>has next chapter");
										readModel.setChapterList(result2);
										postMessage(MSG_CHAPTER_LOADED, readModel.getReadParams().getChapterId());
									}
									return ;
								}
								// With toastWhenEnd set, the user only sees a toast. Otherwise the
								// model is told to load the next chapter and the recommendation
								// page opens as well.
								if (toastWhenEnd) {
									postMessage(MSG_SHOW_TOAST, "没有下一章啦");
									return ;
								}
								readModel.loadNext(false);
								openRecommendBooks();
								return ;
							} else {
								cancelProgressDialog();
								openRecommendBooks();
								return ;
							}
						} else {
							// A transport failure or a non-zero response Code ends with a toast
							// and no navigation.
							cancelProgressDialog();
							postMessage(MSG_SHOW_TOAST, "章节获取失败");
						}
					}
				});
		} else {
			openRecommendBooks();
		}
	}
	
	
	/**
	 * Decides whether, and with which URL, to open the recommendation page. Each value starts at a
	 * built-in default and is then overwritten from the "ReadRecommend" section of the JSON stored
	 * under "control" in the "configuration" preferences. A built-in JSON default is used when
	 * that key is missing.
	 */
	private void openRecommendBooks() {
		int recommendState = 1;
		int recommendPageState = 0;
		String recommendUrl = "file:///android_asset/read_no_next_chapter.html";
		String localUrl = "file:///android_asset/read_no_next_chapter.html";
		try{
			String controlJson = AppManager.getContext().getSharedPreferences("configuration", Context.MODE_PRIVATE).getString("control",
					"{\"Personcenter\":[{\"title\":\"\u5145\u503c\",\"analyticFlag\":\"6_center_a10\",\"englishName\":\"recharge\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#F71212\",\"url\":\"http://android.novel.example/Acount/ChongZhi\",\"needLogin\":\"true\"},"
					+ "{\"title\":\"\u7b7e\u5230\",\"analyticFlag\":\"6_center_a7\",\"englishName\":\"sign\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novel.example/Acount/QianDaoRule?stat_page=6_sign_p1\",\"needLogin\":\"true\"},"
					+ "{\"title\":\"\u6211\u7684\u52cb\u7ae0\",\"analyticFlag\":\"6_center_a16\",\"englishName\":\"usermedal\",\"hint\":\"\u5982\u4f55\u70b9\u4eae\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novel.example/Acount/LevelRule\",\"needLogin\":\"false\"},"
					+ "{\"title\":\"\u6211\u7684\u4e66\u8bc4\",\"analyticFlag\":\"6_center_a9\",\"englishName\":\"userbookcomment\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novel.example/Acount/UserReview\",\"needLogin\":\"true\"},"
					+ "{\"title\":\"\u5305\u6708\u4e13\u533a\",\"analyticFlag\":\"6_center_a11\",\"englishName\":\"baoyuezhuanqu\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novel.example/Member/BaoYue\",\"needLogin\":\"true\"},"
					+ "{\"title\":\"\u5956\u52b1\",\"analyticFlag\":\"6_center_a12\",\"englishName\":\"award\",\"hint\":\"\u5143\u5b9d/\u4f53\u9a8c\u5e01\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novel.example/Acount/MyTiyanbi\",\"needLogin\":\"true\"},"
					+ "{\"title\":\"\u6d88\u8d39\u8bb0\u5f55\",\"analyticFlag\":\"6_center_a13\",\"englishName\":\"consumerecord\",\"hint\":\"\u7ae0\u8282\u8ba2\u9605/\u7279\u4ef7\u5168\u4e66/\u4e3aTa\u52a0\u6cb9\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novel.example/Acount/XiaoFei\",\"needLogin\":\"true\"}],"
					+ "\"Setting\":[{\"title\":\"\u624b\u673a\u7ed1\u5b9a\",\"analyticFlag\":\"6_setting_a2\",\"englishName\":\"bindnumber\",\"hint\":\"\",\"url\":\"http://android.novel.example/Acount/PhoneBinding\",\"needLogin\":\"true\"},"
					+ "{\"title\":\"\u5bc6\u7801\u4fee\u6539\",\"analyticFlag\":\"6_setting_a3\",\"englishName\":\"changepassword\",\"hint\":\"\",\"url\":\"http://android.novel.example/Acount/UpdatePassword\",\"needLogin\":\"true\"},"
					+ "{\"title\":\"\u81ea\u52a8\u8ba2\u9605\",\"analyticFlag\":\"6_setting_a4\",\"englishName\":\"autosubscribe\",\"hint\":\"\",\"url\":\"http://.novel.example/Member/AutoSubscribe\",\"needLogin\":\"true\"},"
					+ "{\"title\":\"\u5efa\u8bae/\u5ba2\u670d\",\"analyticFlag\":\"6_setting_a5\",\"englishName\":\"suggest\",\"hint\":\"\",\"url\":\"http://android.novel.example/Acount/UserSuggest\",\"needLogin\":\"true\"},"
					+ "{\"title\":\"\u5173\u4e8e\u6211\u4eec\",\"analyticFlag\":\"6_setting_a6\",\"englishName\":\"abouts\",\"hint\":\"\",\"url\":\"http://android.novel.example/Acount/About\",\"needLogin\":\"false\"}],"
					+ "\"Splash\":{\"timer\":5,\"timesAday\":1,\"imgUrl\":\"http://images.novel.example/mobile/androidcover_750x1334.png\",\"jumpUrl\":\"normal\",\"imgVersion\":\"1.0\",\"visible\":\"false\"},"
					+ "\"ReadRecommend\":{\"state\":1,\"pageState\":0,\"url\":\"file:///android_asset/read_no_next_chapter.html\",\"localRecommend\":\"file:///android_asset/read_no_next_chapter.html\"},"
					+ "\"Skins\":[{\"Name\":\"\u7c89\u8272\",\"EnglishName\":\"pink.apk\",\"Level\":1,\"ApkVersion\":\"4.72\",\"SkinVersion\":\"1.1\",\"UseTheme\":\"6_userinfo_a9\",\"HintLevel\":\"6_userinfo_a10\",\"DownloadUrl\":\"http://android.novel.example/AppTheme/pink/pink.apk\",\"CoverUrl\":\"http://android.novel.example/AppTheme/pink/pink_cover.png\",\"Length\":\"432K\",\"DisplayUrl\":\"http://android.novel.example/AppTheme/pink/pink_dis_1.png,http://android.novel.example/AppTheme/pink/pink_dis_2.png,http://android.novel.example/AppTheme/pink/pink_dis_3.png,http://android.novel.example/AppTheme/pink/pink_dis_4.png,http://android.novel.example/AppTheme/pink/pink_dis_5.png\"},"
					+ "{\"Name\":\"\u5c0f\u840c\u9e21\",\"ApkVersion\":\"4.72\",\"SkinVersion\":\"1.1\",\"EnglishName\":\"chicken.apk\",\"Level\":1,\"UseTheme\":\"6_userinfo_a13\",\"HintLevel\":\"6_userinfo_a14\",\"DownloadUrl\":\"http://android.novel.example/AppTheme/chicken/chicken.apk\",\"CoverUrl\":\"http://android.novel.example/AppTheme/chicken/chicken_cover.png\",\"Length\":\"302K\",\"DisplayUrl\":\"http://android.novel.example/AppTheme/chicken/chicken_dis_1.png,http://android.novel.example/AppTheme/chicken/chicken_dis_2.png,http://android.novel.example/AppTheme/chicken/chicken_dis_3.png,http://android.novel.example/AppTheme/chicken/chicken_dis_4.png,http://android.novel.example/AppTheme/chicken/chicken_dis_5.png\"}],"
					+ "\"EnableThirdPartyLoginMark\":\"false\",\"NickNameUrl\":\"http://android.novel.example/Acount/NickNameSet\",\"OfficialDownloadUrl\":\"http://android.novel.example/download/novel.apk?version=\",\"ChannelDownloadUrl\":\"http://down.novel.example\",\"AndroidPatchDownloadUrl\":\"http://android.novel.example/AppPatch/novel_android_patch.zip?version=\",\"IsNetHttps\":\"false\",\"IsApiHttps\":\"false\",\"ReadCheerTxt\":\"\","
					+ "\"ChapterEndLink\":{\"state\":1,\"huodongState\":0,\"title\":\"\u6295\u6708\u7968\",\"url\":\"http://android.novel.example/Info/Jiayou?bookid=\",\"content\":\"\u6295\u6708\u7968\u6da8\u7c89\u4e1d\u503c\uff0c\u652f\u6301\u4f5c\u8005\u4e48\u4e48\u54d2\uff0c\u53bb\u6295\u7968>\",\"iconUrl\":\"\",\"pageHeadState\":1}}");
			Logger.d(logger, "getRecommendInfos------->"+controlJson);
			Gson gson = new Gson();
			// Any parse failure, or a missing ReadRecommend section, throws into the catch, and
			// all four defaults stay as they were.
			Entity.ExpanderItemList infos = gson.fromJson(controlJson, new TypeToken<Entity.ExpanderItemList>(){}.getType());
			Entity.ReadRecommend recommend = infos.ReadRecommend;
			recommendState = recommend.state;
			recommendPageState = recommend.pageState;
			recommendUrl = recommend.url;
			localUrl = recommend.localRecommend;
		}catch (Throwable e){
			e.printStackTrace();
		}
		// A state of 0 turns the page off completely.
		if(recommendState == 0){
			return;
		}
		// The remote URL is used only when the network is up, pageState is 1 and the read source
		// is "net". For example, url "…?bookid=" with book "42" gives "…?bookid=42". If the first
		// three checks pass but the source is different, the configured localRecommend URL is
		// kept.
		if(NetworkUtil.isNetworkAvailable() && recommendPageState == 1 && readModel.getReadParams() != null){
			if("net".equals(readModel.getReadParams().getSource()))
				localUrl = recommendUrl + readModel.getReadParams().getBookId();
		}else{
			// Offline, or when pageState is not 1, it always falls back to the bundled asset page.
			localUrl = "file:///android_asset/read_no_next_chapter.html";
		}
		Logger.d(logger,"recommendBooks------>url: " + localUrl);
		
		Intent intent = new Intent();
		intent.setClass(context, RecommendBooksActivity.class);
		// CLEAR_TOP brings an existing instance of the page forward and drops the activities above
		// it, rather than stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("web_activity_url", localUrl);
		intent.putExtra("use_txt_close", true);
		context.startActivity(intent);
		ActivityTransition.enterAnimation((Activity)context);
	}
	
	/**
	 * Copies the chapter's pricing, navigation and purchase fields into the given ReadParams, then
	 * pushes the result into the model's BookInfo. A null chapter leaves both untouched.
	 */
	private void fillChapterState(Entity.Chapter chapter, ReadParams state) {
		if (chapter == null) {
			return;
		}
		state.setPrice(chapter.Price);
		state.setBookId(chapter.BookId);
		state.setChapterId(chapter.Id);
		state.setChapterTitle(chapter.Title);
		state.setNextId(chapter.NextId);
		state.setPreviousId(chapter.PreviousId);
		state.setVip(chapter.IsVip);
		state.setVolumeId(chapter.VolumeId);
		state.setPurchased(chapter.Purchased);
		state.setDownload(chapter.isDownload);
		// A chapter counts as free only when Flag is exactly 1.
		state.setFree(chapter.Flag == 1);
		state.setDisCount(chapter.DisCount);
		state.setDisCountEndTime(chapter.DisCountEndTime);
		BookInfo bookState = readModel.getBookInfo();
		bookState.update(state.toBookInfo());
	}

	/**
	 * Loads the chapter named by the BookInfo's read params. It is used for item changes and for
	 * onComplete.
	 */
	private void loadCurrentChapter() {
		BookInfo bookState = readModel.getBookInfo();
		currentChapterId = bookState.getReadParams().getChapterId();
		lastLoadTime = System.currentTimeMillis();
		// The cache file path is the prefix, then the book id, then the chapter id. This same path
		// decides whether the local copy is tried at all.
		String cachePath = UrlConstants.CHAPTER_CACHE_PREFIX + bookState.getBookId() + "/" + currentChapterId;
		if (FileUtils.exists(cachePath) == false) { // 文件不存在
			String userId = UserSession.getUserId();
			// With no cache file it goes straight to the server. ChapterDetailCallback fills the
			// params and stores the chapter.
			WebWrapper.getChapteDetail(new WebWrapper.GetChapteDetailReq(userId, currentChapterId, null, "0"), new ChapterDetailCallback());
			return;
		}
		String userId = UserSession.getUserId();
		Entity.Chapter chapter = AppManager.getDatabase().getChapter(bookState.getBookId(), currentChapterId);
		// The stored row is used directly only when verify returns false for its content. Any
		// other case, including a missing row, goes to the server.
		if (chapter != null && !ChapterContentCodec.verify(chapter.Content, userId, chapter.IsVip, true)) {
			BookInfo currentState = readModel.getBookInfo();
			fillChapterState(chapter, currentState.getReadParams());
			// Load state "1" marks a completed load. The reply's handler then reloads the model,
			// because the id it posts matches currentChapterId.
			currentState.getReadParams().setLoadState(String.valueOf(1));
			if (currentState.getReadParams() != null) {
				postMessage(MSG_CHAPTER_LOADED, currentState.getReadParams().getChapterId());
			} else {
				postMessage(MSG_CHAPTER_LOADED, "-1");
			}
			// Starts the delayed server check that refreshes the cached file if the chapter has
			// changed.
			checkChapterUpdate();
		} else {
			// The stored IsVip, or -1 when there is no row, lets the callback spot a change in VIP
			// status.
			WebWrapper.getChapteDetail(new WebWrapper.GetChapteDetailReq(userId, currentChapterId, null, "0"), new CachedChapterCallback(chapter != null ? chapter.IsVip : -1));
		}
	}

	/**
	 * Handles a chapter fetched because no cache file existed. It reports through handler messages
	 * rather than finishChapterLoad.
	 */
	class ChapterDetailCallback extends WebWrapper.GetChapteDetailCb{
		/**
		 * The field initializer captures currentChapterId when the callback is constructed, so a
		 * later chapter switch does not change which chapter's volume is looked up.
		 */
		private final String chapterId = currentChapterId;

		@Override
		public void onGetChapteDetail(int result, WebWrapper.GetChapteDetailRsp rsp){
			if (((Activity)context).isFinishing()) {
				return;
			}

			// -1 is the default failure state. It survives unknown attachment codes and empty
			// content.
			int loadState = -1;
			if (result == 0 && rsp != null){
				// A non-zero Attachments value means no readable content came back. Codes 2 and 3
				// become states -10 and -4 and copy the discount fields; any other code only shows
				// the server message.
				if (rsp.Attachments != 0) {
					switch (rsp.Attachments) {
						case 2:
							loadState = -10;
							if (rsp.Data != null) {
								readModel.getReadParams().setDisCount(rsp.Data.DisCount);
								readModel.getReadParams().setDisCountEndTime(rsp.Data.DisCountEndTime);
							}
							break;
						case 3:
							loadState = -4;
							if (rsp.Data != null) {
								readModel.getReadParams().setDisCount(rsp.Data.DisCount);
								readModel.getReadParams().setDisCountEndTime(rsp.Data.DisCountEndTime);
							}
							break;
						default:
							if (rsp.Message != null) {
								postMessage(MSG_SHOW_TOAST, rsp.Message.toString());
							}
							break;
					}
				} else {
					Entity.Chapter chapter = rsp.Data;
					if (chapter == null) {
						// A reply with no chapter data shows a toast and returns without posting a
						// loaded message.
						postMessage(MSG_SHOW_TOAST, "加载失败");
						return ;
					}

					boolean isLoadFailure = false;
					if (chapter.Content == null || chapter.Content.length() <= 0) {
						// Empty content is replaced with placeholder text so the page has
						// something to draw. The placeholder is never stored, and the state stays
						// -1.
						chapter.Content = "内容获取失败";
						isLoadFailure = true;
					}
					chapter.VolumeId = AppManager.getDatabase().getVolumeId(chapterId);
					fillChapterState(chapter, readModel.getReadParams());
					AppManager.getDatabase().touchBook(readModel.getBookInfo().getBookId());
					if (!isLoadFailure) {
						// Only real content marks the model as loaded, is saved to the database
						// and sets state 1.
						readModel.setState(1);
						AppManager.getDatabase().insertChapter(chapter);
						loadState = 1;
					}
				}
			} else {
			    // Transport failures map codes 9996–9999 to fixed toast texts; any other code
			    // shows the server message if there is one. The state becomes -6 in every case.
			    switch(result){
				    case 9996:
					    postMessage(MSG_SHOW_TOAST, "网络异常");
					    break;
				    case 9997:
					    postMessage(MSG_SHOW_TOAST, "网络超时");
					    break;
				    case 9998:
					    postMessage(MSG_SHOW_TOAST, "网络异常");
					    break;
				    case 9999:
					    postMessage(MSG_SHOW_TOAST, "未知错误");
					    break;
				    default:
					    if (rsp != null && rsp.Message != null) {
						    postMessage(MSG_SHOW_TOAST, rsp.Message.toString());
					    }
					    break;
			    }
			    loadState = -6;
			}

			// The state is stored as a string. The posted id is the one now in ReadParams, which
			// onMessage compares with currentChapterId before reloading.
			readModel.getReadParams().setLoadState(String.valueOf(loadState));
			postMessage(MSG_CHAPTER_LOADED, readModel.getReadParams().getChapterId());
		}
	}

	/**
	 * Handles a refetch made when a cache file existed but its stored row was missing or was not
	 * accepted. Unlike ChapterDetailCallback, it starts from state 1 and brings the cache file and
	 * the database row back in line.
	 */
	class CachedChapterCallback extends WebWrapper.GetChapteDetailCb{
		/**
		 * The IsVip value stored before the request, or -1 when unknown.
		 */
		private int isVip;
		private final String chapterId = currentChapterId;

		public CachedChapterCallback(int isVip){
			this.isVip = isVip;
		}

		@Override
		public void onGetChapteDetail(int result, WebWrapper.GetChapteDetailRsp rsp){
			if (((Activity)context).isFinishing()) {
				return;
			}

			int loadState = 1;
			if (result == 0 && rsp != null){
				if (rsp.Attachments != 0) {
					switch (rsp.Attachments) {
						case 2:
							loadState = -10;
							if (rsp.Data != null) {
								readModel.getReadParams().setDisCount(rsp.Data.DisCount);
								readModel.getReadParams().setDisCountEndTime(rsp.Data.DisCountEndTime);
							}
							break;
						case 3:
							loadState = -4;
							if (rsp.Data != null) {
								readModel.getReadParams().setDisCount(rsp.Data.DisCount);
								readModel.getReadParams().setDisCountEndTime(rsp.Data.DisCountEndTime);
							}
							break;
						default:
							if (rsp.Message != null) {
								postMessage(MSG_SHOW_TOAST, rsp.Message.toString());
							}
							// Unknown attachment codes fail with -1 here, after the server message
							// is shown.
							loadState = -1;
							break;
					}
				} else {
					Entity.Chapter chapter = rsp.Data;
					if (chapter == null) {
						postMessage(MSG_SHOW_TOAST, "加载失败");
						return ;
					}

					boolean isLoadFailure = false;
					if (chapter.Content == null || chapter.Content.length() <= 0) {
						chapter.Content = "内容获取失败";
						isLoadFailure = true;
					}
					chapter.VolumeId = AppManager.getDatabase().getVolumeId(chapterId);
					fillChapterState(chapter, readModel.getReadParams());
					AppManager.getDatabase().touchBook(readModel.getBookInfo().getBookId());
					if (!isLoadFailure) {
						String cachePath = UrlConstants.CHAPTER_CACHE_PREFIX
								+ readModel.getBookInfo().getBookId() + "/"
								+ chapterId;
						// The reconciliation below runs only while the cache file still exists. If
						// the file is gone, nothing is stored, but the state stays 1.
						if (FileUtils.exists(cachePath)) {
							// A change in VIP status between the stored row and the server reply
							// replaces the row with the server's chapter.
							if (isVip != -1 && isVip != chapter.IsVip) {
								if (FileUtils.isWritable(cachePath)) {
									AppManager.getDatabase().insertChapter(chapter);
								}
							} else {
								// Otherwise, an existing stored row with content is decoded and
								// written back over the cache file, and the server content is not
								// saved. When there is no usable stored row, the server chapter is
								// inserted instead.
								Entity.Chapter oldChapter = AppManager.getDatabase().getChapter(chapter.BookId, chapter.Id);
								if (oldChapter != null && oldChapter.Content != null) {
									if (FileUtils.isWritable(cachePath)) {
										FileUtils.mkdirs(UrlConstants.CHAPTER_CACHE_PREFIX + readModel.getBookInfo().getBookId());
										FileUtils.write(cachePath, ChapterContentCodec.decode(oldChapter.Content));
									}
								} else if (FileUtils.isWritable(cachePath)) {
									AppManager.getDatabase().insertChapter(chapter);
								}
							}
						}
					} else {
						loadState = -1;
					}
				}
			} else {
			    switch(result){
				    case 9996:
					    postMessage(MSG_SHOW_TOAST, "网络异常");
					    break;
				    case 9997:
					    postMessage(MSG_SHOW_TOAST, "网络超时");
					    break;
				    case 9998:
					    postMessage(MSG_SHOW_TOAST, "网络异常");
					    break;
				    case 9999:
					    postMessage(MSG_SHOW_TOAST, "未知错误");
					    break;
				    default:
					    if (rsp != null && rsp.Message != null) {
						    postMessage(MSG_SHOW_TOAST, rsp.Message.toString());
					    }
					    break;
			    }
			    loadState = -6;
			}

			readModel.getReadParams().setLoadState(String.valueOf(loadState));
			postMessage(MSG_CHAPTER_LOADED, readModel.getReadParams().getChapterId());
		}
	}

	/**
	 * Shows the progress dialog, then loads the current chapter only when DensityUtil reports the
	 * book as not available.
	 */
	@Override
	public void onComplete() {
		showProgressDialog();

		BookInfo bookState = readModel.getBookInfo();
		if (DensityUtil.isBookAvailable(bookState) == false) {
			loadCurrentChapter();
		}
		return;
	}

	/**
	 * Opens the book on first entry and arms the one-time progress sync that finishChapterLoad
	 * runs after a successful load.
	 */
	@Override
	public void onFinish() {
		syncOnLoad = true;
		String chapterId = readModel.getReadParams().getChapterId();
		String bookId = readModel.getReadParams().getBookId();
		Logger.v(logger, "loadBookContent----->" + bookId + ", " + chapterId + ", " + readModel.getReadParams().getChapterTitle());

		// A missing chapter id (null, "0" or empty) is taken from the user's bookmark of type "1",
		// if there is one.
		if (chapterId == null || chapterId.equals("0") || chapterId.length() <= 0) {
			Entity.BookMarkInfo bm = BookMarkController.getBookMarkByArgs(bookId, "1", UserSession.getUserId());
			if(bm != null)
				chapterId = bm.chapterId;
		}
		
		try{
			// Loads the chapter list. If the id is still missing, it falls back to the first
			// chapter. Any failure in this block is swallowed, which leaves chapterId as it was
			// and currentChapterId unchanged.
			readModel.setChapterList(AppManager.getDatabase().queryChapters(bookId));
			if (chapterId == null || chapterId.equals("0") || chapterId.length() <= 0) {
				chapterId = readModel.getChapterAt(0).getChapterId();
			}
			readModel.getReadParams().setChapterId(chapterId);
			currentChapterId = chapterId;
			lastLoadTime = System.currentTimeMillis();
		}catch (Throwable e){
		}

		String cachePath = UrlConstants.CHAPTER_CACHE_PREFIX + bookId + "/" + chapterId;
		// With no cache file, ChapterContentCallback fetches the chapter and stores it.
		if (FileUtils.exists(cachePath) == false) {
			showProgressDialog();
			WebWrapper.getChapteDetail(new WebWrapper.GetChapteDetailReq(UserSession.getUserId(), chapterId, null, "0"), new ChapterContentCallback(bookId, chapterId));
			return;
		}

		String userId = UserSession.getUserId();
		Entity.Chapter chapter = AppManager.getDatabase().getChapter(bookId, chapterId);
		// The stored row is used only when its content is non-null and verify returns false. It
		// then finishes the load with state 1 straight away and schedules the update check.
		if (chapter != null && chapter.Content != null &&
			!ChapterContentCodec.verify(chapter.Content, userId, chapter.IsVip, true)) {
			finishChapterLoad(chapter, 1);
			checkChapterUpdate();
			return;
		}
		
		showProgressDialog();
		// In every other case it refetches, passing the stored IsVip (or -1) so the callback can
		// reconcile the cache file with the database row.
		WebWrapper.getChapteDetail(new WebWrapper.GetChapteDetailReq(userId, chapterId, null, "0"), new ChapterFetchCallback(bookId, chapterId, chapter != null ? chapter.IsVip : -1));
	}
	
	/**
	 * Asks the server for saved reading progress and offers it only when it is ahead of the local
	 * position. Logged-out users (id "0"), being offline, a loading model, or an intent extra set
	 * to false all skip the request.
	 */
	private void syncReadProgress() {
		try{
			if(UserSession.getUserId().equals("0"))
				return;
			if(NetworkUtil.isNetworkAvailable() == false)
				return;
			if(readModel != null && readModel.isLoading() == true)
				return;
			if(((Activity)context).getIntent().getBooleanExtra("synchronize_read_progress", true) == false)
				return;
			// The try/catch covers only building and sending the request. The reply runs later, in
			// the callback.
			WebWrapper.getReadProgress(new WebWrapper.GetReadProgressReq(UserSession.getUserId(), readModel.getReadParams().getBookId()), new WebWrapper.GetReadProgressCb(){
				@Override
				public void onGetReadProgress(int result, WebWrapper.GetReadProgressRsp rsp){
					if(((Activity)context).isFinishing())
						return;
					if(result == 0 && rsp != null && rsp.Code == 0){
						Entity.ReadProgress progress = rsp.Data;
						if(progress == null)
							return;
						Entity.BookMarkInfo bm = BookMarkController.getBookMarkByArgs(readModel.getReadParams().getBookId(), "1", UserSession.getUserId());
						String localIndexStr = null;
						if(bm != null)
							localIndexStr = bm.reaProgress;
						Logger.v(logger, "synProgress------->" + progress.ChapterTitle + ", " + progress.ChapterId + ", " + progress.ChapterWords + ", " + progress.ReadIndex + ", " + localIndexStr);
						
						int localIndex = 0;
						// Bookmark progress and chapter ids are parsed as integers, so chapter ids
						// are expected to be numeric strings.
						if(localIndexStr != null && localIndexStr.length() > 0)
							localIndex = Integer.valueOf(localIndexStr);
						int localVolumeIndex = readModel.getReadParams().getVolumeId();
						int progressVolumeIndex = AppManager.getDatabase().getVolumeId(String.valueOf(progress.ChapterId));
						int localChapterIndex = 0;
						if(currentChapterId != null && currentChapterId.length() > 0)
							localChapterIndex = Integer.valueOf(currentChapterId);
						
						// The checks run from coarse to fine: volume, then chapter id, then offset
						// in the chapter. For example, local volume 3 with chapter 120 against
						// server chapter 118 in volume 3 returns early. Local volume 2 against
						// server volume 3 goes on to the dialog.
						if(localVolumeIndex > progressVolumeIndex)
							return;
						if(localVolumeIndex == progressVolumeIndex && localChapterIndex > progress.ChapterId)
							return;
						if(localChapterIndex == progress.ChapterId && localIndex >= progress.ReadIndex)
							return;
						postMessage(MSG_SYNC_PROGRESS, progress);
					}
				}});
		}catch (Throwable e){
			e.printStackTrace();		
		}
	}
	
	/**
	 * Builds the confirm dialog from the same comparison. A newer volume or a later chapter means
	 * a jump to the chapter; a later offset in the same chapter shows percentages and jumps by
	 * percent.
	 */
	private void showSyncDialog(final Entity.ReadProgress progress){
		try{
			String readProgress = null;
			int localIndex = 0;
			Entity.BookMarkInfo bm = BookMarkController.getBookMarkByArgs(readModel.getReadParams().getBookId(), "1", UserSession.getUserId());
			if(bm != null){
				readProgress = bm.reaProgress;
			}
			if(readProgress != null && readProgress.length() > 0)
				localIndex = Integer.valueOf(readProgress);
			int localVolumeIndex = readModel.getReadParams().getVolumeId();
			int progressVolumeIndex = AppManager.getDatabase().getVolumeId(String.valueOf(progress.ChapterId));
			int localChapterIndex = 0;
			if(currentChapterId != null && currentChapterId.length() > 0)
				localChapterIndex = Integer.valueOf(currentChapterId);
			String message = null;
			
			boolean jumpToChapter = false;
			if(localVolumeIndex < progressVolumeIndex){
				jumpToChapter = true;
				message = "云端进度：卷"  +  progressVolumeIndex + " " + progress.ChapterTitle + "\n当前进度：卷" + localVolumeIndex + " " + readModel.getReadParams().getChapterTitle();
			}
			else if(localChapterIndex < progress.ChapterId){
				jumpToChapter = true;
				message = "云端进度："+ progress.ChapterTitle + "\n当前进度："  + readModel.getReadParams().getChapterTitle();
			}
			else if(localIndex < progress.ReadIndex){
				float localPercent = 0.0f;
				float progressPercent = 0.0f;
				// Percentages need a positive word count. With 2000 words, local offset 500 and
				// server offset 1500, the dialog shows 25% and 75%. With 0 words, both stay 0.
				if(progress.ChapterWords > 0){
					localPercent = localIndex * 100.0f / progress.ChapterWords;
					progressPercent = progress.ReadIndex * 100.0f / progress.ChapterWords;
				}
				message = "云端进度：本章 "+ DrawMode.decimalFormat.format(progressPercent)  + "%\n当前进度：本章 " + DrawMode.decimalFormat.format(localPercent) + "%";
			}
			final ConfirmDialog dialog = new ConfirmDialog(context);
			dialog.setTitle("同步阅读进度");
		    dialog.setMessage(message);
		    // Copied into a final local so the click listener can read it.
		    final boolean jump = jumpToChapter;
			dialog.setPositiveButton(R.string.certain,new View.OnClickListener(){
				@Override
				public void onClick(View v) {
				    dialog.cancel();
				    if(jump){
				    	readModel.jumpTo(progress.ChapterId, progress.ReadIndex);
				    }
				    else{
				    	// A percent jump uses the server's word count. With no words it does
				    	// nothing beyond closing the dialog.
				    	if(progress.ChapterWords > 0)
				    		readModel.jumpToPercent(progress.ReadIndex * 100.0f / progress.ChapterWords);
				    }
				}
			});
			dialog.setNegativeButton(R.string.cancel,new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.show();
		}catch (Throwable e){
			e.printStackTrace();
		}
	}

	/**
	 * Handles the refetch made by onFinish when a cache file exists. It does the same
	 * reconciliation as CachedChapterCallback, but uses the book and chapter ids passed in and
	 * hands the outcome to finishChapterLoad.
	 */
	class ChapterFetchCallback extends WebWrapper.GetChapteDetailCb{
		private String bookId;
		private String chapterId;
		private int isVip;
		public ChapterFetchCallback(String bookId, String chapterId, int isVip){
			this.bookId = bookId;
			this.chapterId = chapterId;
			this.isVip = isVip;
		}

		@Override
		public void onGetChapteDetail(int result, WebWrapper.GetChapteDetailRsp rsp){
			if (((Activity)context).isFinishing()) {
				return;
			}

			// Stays null for attachment codes and missing data, so finishChapterLoad takes the
			// chapter title from the database.
			Entity.Chapter chapter = null;
			int loadState = 1;
			if (result == 0 && rsp != null){
				if (rsp.Attachments != 0) {
					switch (rsp.Attachments) {
						case 2:
							loadState = -10;
							if (rsp.Data != null) {
								readModel.getReadParams().setDisCount(rsp.Data.DisCount);
								readModel.getReadParams().setDisCountEndTime(rsp.Data.DisCountEndTime);
							}
							break;
						case 3:
							loadState = -4;
							if (rsp.Data != null) {
								readModel.getReadParams().setDisCount(rsp.Data.DisCount);
								readModel.getReadParams().setDisCountEndTime(rsp.Data.DisCountEndTime);
							}
							break;
						default:
							loadState = -1;
							break;
					}
				} else {
					chapter = rsp.Data;
					if (chapter == null) {
						loadState = -1;
					} else {
						boolean isLoadFailure = false;
						if (chapter.Content == null || chapter.Content.length() <= 0) {
							chapter.Content = "内容获取失败";
							isLoadFailure = true;
						}
						Logger.d(logger,"loadWebContent---onGetChapteDetail get content success");
						chapter.VolumeId = AppManager.getDatabase().getVolumeId(chapterId);
						AppManager.getDatabase().touchBook(bookId);
						if (!isLoadFailure) {
							String cachePath = UrlConstants.CHAPTER_CACHE_PREFIX
									+ bookId + "/"
									+ chapterId;
							if (FileUtils.exists(cachePath)) {
								if (isVip != -1 && isVip != chapter.IsVip) {
									if (FileUtils.isWritable(cachePath)) {
										AppManager.getDatabase().insertChapter(chapter);
									}
								} else {
									Entity.Chapter oldChapter = AppManager.getDatabase().getChapter(bookId, chapterId);
									if (oldChapter != null && oldChapter.Content != null) {
										if (FileUtils.isWritable(cachePath)) {
											FileUtils.mkdirs(UrlConstants.CHAPTER_CACHE_PREFIX + bookId);
											String contentText = ChapterContentCodec.decode(oldChapter.Content);
											FileUtils.write(cachePath, contentText);
										}
									} else if (FileUtils.isWritable(cachePath)) {
										AppManager.getDatabase().insertChapter(chapter);
									}
								}
							}
						} else {
							loadState = -1;
						}
					}
				}
			} else {
				// Any transport failure becomes state -6, with no toast on this path.
				loadState = -6;
			}

			final int resultCode = loadState;
			final Entity.Chapter chapterResult = chapter;
			
			((Activity)context).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					finishChapterLoad(chapterResult, resultCode);
				}});
		}
	}
	
	/**
	 * Handles the first fetch made by onFinish when no cache file exists. Real content is stored
	 * in the database, then the outcome goes to finishChapterLoad.
	 */
	class ChapterContentCallback extends WebWrapper.GetChapteDetailCb{
		private String bookId;
		private String chapterId;
		
		public ChapterContentCallback(String bookId, String chapterId){
			this.bookId = bookId;
			this.chapterId = chapterId;
		}

		@Override
		public void onGetChapteDetail(int result, WebWrapper.GetChapteDetailRsp rsp){
			if (((Activity)context).isFinishing()) {
				return;
			}

			Entity.Chapter chapter = null;
			int loadState = 1;
			if (result == 0 && rsp != null) {
				if (rsp.Attachments != 0) {
					switch (rsp.Attachments) {
						case 2:
							loadState = -10;
							if (rsp.Data != null) {
								readModel.getReadParams().setDisCount(rsp.Data.DisCount);
								readModel.getReadParams().setDisCountEndTime(rsp.Data.DisCountEndTime);
							}
							break;
						case 3:
							loadState = -4;
							if (rsp.Data != null) {
								readModel.getReadParams().setDisCount(rsp.Data.DisCount);
								readModel.getReadParams().setDisCountEndTime(rsp.Data.DisCountEndTime);
							}
							break;
						default:
							loadState = -1;
							break;
					}
				} else {
					chapter = rsp.Data;
					if (chapter == null) {
						loadState = -1;
					} else {
						boolean isLoadFailure = false;
						if (chapter.Content == null || chapter.Content.length() <= 0) {
							chapter.Content = "内容获取失败";
							isLoadFailure = true;
						}
						Logger.d(logger,"loadWebContent---onGetChapteDetail get content success");
						chapter.VolumeId = AppManager.getDatabase().getVolumeId(chapterId);
						AppManager.getDatabase().touchBook(bookId);
						if (!isLoadFailure) {
							// Saving it lets the next open of this chapter find a stored row.
							AppManager.getDatabase().insertChapter(chapter);
						}
						else{
							loadState = -1;
						}
					}
				}
			} else {
				loadState = -6;
			}
			
			final int resultCode = loadState;
			final Entity.Chapter chapterResult = chapter;
			
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finishChapterLoad(chapterResult, resultCode);
				}
			});
		}
	}

	/**
	 * Common end of the onFinish loads. It fills ReadParams from the chapter, stores the state
	 * code and marks the model loaded only for code 1, then reloads. For example, val -6 gives
	 * load state "-6" and model state 0.
	 */
	private void finishChapterLoad(Entity.Chapter chapter, int val){
		fillChapterState(chapter, readModel.getReadParams());
		
		// Without a chapter the params keep the old fields, so only the title is refreshed from
		// the database by chapter id.
		if(chapter == null)
			readModel.getReadParams().setChapterTitle(AppManager.getDatabase().getChapterTitle(readModel.getReadParams().getChapterId()));
		
		readModel.getReadParams().setLoadState(String.valueOf(val));
		readModel.setState(val == 1 ? 1 : 0);
		readModel.reload();
		
		
		cancelProgressDialog();
		
		// The progress sync runs only after a successful load that follows onFinish. The flag is
		// cleared even when the load failed.
		if(syncOnLoad == true && val == 1)
			syncReadProgress();
		syncOnLoad = false;
	}
	
	/**
	 * Schedules a single background check of the current chapter's cached file against the server.
	 * Any earlier timer is cancelled first, so only the newest check stays pending.
	 */
	public void checkChapterUpdate() {
		Logger.d(logger, "checkChapterUpdate");
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer.purge();
			updateTimer = null;
			updateTimer = new Timer();
		} else {
			updateTimer = new Timer();
		}
		// Captured so the task cancels the timer it was scheduled on, even if updateTimer has been
		// replaced by a later call.
		final Timer scheduledTimer = updateTimer;
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// the update check only needs to run once
				Timer timer = scheduledTimer;
				// Cancelling here ends the one-second repeat after the first run. The task cancels
				// the timer it was scheduled on, and checkChapterFileUpdate runs on the timer's
				// background thread.
				if (timer != null) {
					timer.cancel();
				}
				checkChapterFileUpdate();
			}
		};
		try{
			updateTimer.schedule(task, 0, 1000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/* Accessors for ChapterTimerTask and ChapterCheckRunnable. */
	static Timer getUpdateTimer(ReadChapterController controller) {
		return controller.updateTimer;
	}

	static Context getContext(ReadChapterController controller) {
		return controller.context;
	}

	/**
	 * Runs the file update check on the caller's thread.
	 */
	static void triggerChapterCheck(ReadChapterController controller) {
		controller.checkChapterFileUpdate();
	}

	/**
	 * Asks the server whether the cached copy of the current chapter is out of date, sending the
	 * last update time kept in the database. It runs on the timer thread.
	 */
	private void checkChapterFileUpdate() {
		final String userId = UserSession.getUserId();

		final String bookId = readModel.getBookInfo().getBookId();
		final String chapterId = currentChapterId;
		String lastUpdateTime = AppManager.getDatabase().getLastUpdateTime(bookId, currentChapterId);
		// With no stored timestamp, a fixed default is written to the database and sent in the
		// request.
		if (lastUpdateTime == null || lastUpdateTime.length() == 0) {
			lastUpdateTime = "2014-06-05 12:30:20";
			AppManager.getDatabase().setLastUpdateTime("2014-06-05 12:30:20", bookId, currentChapterId);
		}
		final String oldLastUpdateTime = lastUpdateTime;

		// This path is built from StoragePaths.getBookCacheDir(), not the UrlConstants prefix the
		// load paths use. The check stops when no file exists there.
		final String cachePath = StoragePaths.getBookCacheDir() + "/" + bookId + "/" + currentChapterId;
		if (FileUtils.exists(cachePath) == false) {
			return;
		}
		Logger.d(logger, "checkUpdate-----the file is exist");
		WebWrapper.getChapteDetail(new WebWrapper.GetChapteDetailReq(userId, currentChapterId, oldLastUpdateTime, "0"), new WebWrapper.GetChapteDetailCb() {
				@Override
				public void onGetChapteDetail(int result, WebWrapper.GetChapteDetailRsp rsp) {
					// The null check and the finishing check stop work once the reader is gone.
					if (context == null || ((Activity)context).isFinishing()) {
						return;
					}
					if (result != 0 || rsp == null) {
						return;
					}
					// A non-zero attachment code only updates the discount fields, and the cached
					// file is left alone.
					if (rsp.Attachments != 0) {
						switch (rsp.Attachments) {
							case 2:
								if (rsp.Data != null){
									readModel.getReadParams().setDisCount(rsp.Data.DisCount);
									readModel.getReadParams().setDisCountEndTime(rsp.Data.DisCountEndTime);
								}
								break;
							case 3:
								if (rsp.Data != null){
									readModel.getReadParams().setDisCount(rsp.Data.DisCount);
									readModel.getReadParams().setDisCountEndTime(rsp.Data.DisCountEndTime);
								}
								break;
							default:
								break;
						}
						return;
					}
					
					Entity.Chapter chapter = rsp.Data;
					if (chapter == null) {
						return;
					}
					try{
						// The volume lookup is retried once after an error is reported. If the
						// retry also fails, the chapter keeps the volume id from the reply.
						chapter.VolumeId = AppManager.getDatabase().getVolumeId(chapterId);
					}catch (Throwable e){
						NetworkUtil.reportError();
						try{
							chapter.VolumeId = AppManager.getDatabase().getVolumeId(chapterId);
						}catch (Throwable e3){
						}
					}
					
					Logger.d(logger, "IsChanging----->" + chapter.IsChanging);
					// IsChanging 1 updates only the database row; the cached file and the page
					// stay as they are.
					if (chapter.IsChanging == 1) {
						AppManager.getDatabase().updateChapter(chapter);
						return;
					}
					
					if (chapter.Content == null || chapter.Content.length() <= 0) {
						return;
					}
					// Without a stored row there is nothing to decode against, so the update
					// stops.
					if (AppManager.getDatabase().getChapter(bookId,
							chapterId) == null) {
						return;
					}
					// Decodes the server content using the stored row's content, and rewrites the
					// file only when decoding gives text.
					String contentTxt = ChapterContentCodec.decode(
							chapter.Content, AppManager
									.getDatabase().getChapter(
											bookId,
											chapterId).Content);
					if (contentTxt != null && FileUtils.isWritable(cachePath)) {
						FileUtils.mkdirs(StoragePaths.getBookCacheDir() + "/" + bookId);
						FileUtils.write(cachePath, contentTxt);
					}

					AppManager.getDatabase().updateChapter(chapter);
					// The database is updated in every case. The reader is asked to reload only
					// when it is still showing this chapter.
					if (!chapterId.equals(readModel.getReadParams().getChapterId())) {
						return;
					}
					Logger.d(logger,"checkUpdate---onGetChapteDetail44444---");
					fillChapterState(chapter, readModel.getReadParams());
					postMessage(MSG_RELOAD_CHAPTER, null);
				}
			});
	}
	
	
	/**
	 * Confirm dialog. Accepting reloads the model so the refreshed chapter is drawn; cancelling
	 * keeps the current page.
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
					readModel.reload();
				}
			});
			dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.show();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onItemChanged(ChapterLoadMode mode, boolean hasAd) {
		// Shows the dialog first; loadCurrentChapter or its callback ends in a loaded message that
		// dismisses it.
		showProgressDialog();
		loadCurrentChapter();
	}

	@Override
	public void onDataChanged(BookReadModel readModel) {
		// Must run before the other callbacks, since they all use readModel. It also makes this
		// object the model's listener.
		this.readModel = readModel;
		this.readModel.setListener(this);
	}

	@Override
	public void onRefresh() {
		// Stops any pending update check and forgets the timer, so the next checkChapterUpdate
		// creates a new one.
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer.purge();
			updateTimer = null;
		}
	}

	@Override
	public void onReady() {
	}

	@Override
	public void onViewEvent(ReadViewEventListener.TurnCancelType type) {
	}
}
