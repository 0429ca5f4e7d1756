/*
 * Connects the reader's menu to three collaborators: a ReadMenuView2 page controller, a
 * BookReadModel reader model and an optional IVoiceListener voice service, with the ReadSettings
 * singleton holding persisted choices. Each controller call is forwarded to one of these. Some
 * calls are direct delegations; others open windows on the controller's dialog host or start
 * activities through the stored context. setPageController and setReaderView must run before any
 * menu call, because those two fields are used without null checks. The voice service may stay
 * unset, and every method that uses it checks for null first.
 */
package com.nornenex.bookread.view.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.app.XXSYLoadPageActivity;
import com.nornenex.app.ui.WindowContainer;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookdir.XXSYBookDirActivity;
import com.nornenex.bookdir.XXSYLocalBookDirActivity;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.bookread.page.BookReadModel;
import com.nornenex.bookread.page.BookInfo;
import com.nornenex.bookread.view.AutoMode;
import com.nornenex.bookread.view.PageTurnMode;
import com.nornenex.bookread.voice.bean.VoiceNotificationBean;
import com.nornenex.bookread.voice.bean.VoiceParamsBean;
import com.nornenex.bookread.voice.IVoiceListener;
import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;
import com.nornenex.account.UrlConstants;
import com.nornenex.download.XXSYBookDownloadActivity;
import com.nornenex.login.LoginAccountActivity;
import com.nornenex.online.XXSYCheerActivity;
import com.nornenex.account.ActivityTransition;

import java.util.ArrayList;

public class ReaderMenuPresenter implements ReaderMenuController {
	/**
	 * Used for building intents and starting activities; hideMenu, clearCache, openLogin, markRead
	 * and openBook cast it to Activity for the transition, so on those paths it must be an
	 * Activity.
	 */
	private Context context;
	/**
	 * Log tag is the class's simple name, with log level 0.
	 */
	private static final LogConfig log = new LogConfig() {
		
		@Override
		public String tag() {
			return ReaderMenuPresenter.class.getSimpleName();
		}
		
		@Override
		public int logLevel() {
			return 0;
		}
	};
	/**
	 * Null until setPageController is called; methods dereference it unchecked.
	 */
	private ReadMenuView2 pageController;
	private BookReadModel readerView;
	/**
	 * May stay null. getVoiceParams and isNightMode then fall back to null and false, and the
	 * other voice methods return without doing anything.
	 */
	private IVoiceListener voiceService;

	public ReaderMenuPresenter(Context context) {
		this.context = context;
	}
	
	public void setPageController(ReadMenuView2 pageController) {
		this.pageController = pageController;
	}
	
	/**
	 * Every getter in this group reads the page controller's state and returns it unchanged; none
	 * reads the reader model.
	 */
	@Override
	public int getFontSize() {
		return pageController.getCurrentMode();
	}

	@Override
	public int getTextColor() {
		return pageController.getProgress();
	}

	@Override
	public boolean isShowTitle() {
		return pageController.isVolumeTurnPage();
	}

	@Override
	public boolean isAutoPage() {
		return pageController.isOrientationLocked();
	}


	@Override
	public float getBrightness() {
		return pageController.getFontScale();
	}

	@Override
	public void setTtsSpeed(int value) {
		readerView.applyTtsSpeed(value);
	}

	@Override
	public void setTextColor(int color) {
		readerView.applyTextColor(color);
	}

	/**
	 * The reader model applies the colour first, then the controller is told through
	 * onChapterChanged; setOptions uses the same order.
	 */
	@Override
	public void setBackgroundColor(int color) {
		readerView.applyBackgroundColor(color);
		pageController.onChapterChanged();
	}

	@Override
	public void setFontName(String fontName) {
		pageController.setFontFamily(fontName);
	}

	@Override
	public void setFontSize(int lineSpacing) {
		readerView.applyFontSize(lineSpacing);
		
	}

	@Override
	public void setLineSpacing(int lineSpacing) {
		readerView.applyLineSpacing(lineSpacing);
	}
	
	@Override
	public void refreshMenu() {
	}
	
	@Override
	public void setOptions(boolean isShowTitle, boolean isAutoPage) {
		readerView.applyOptions(isShowTitle, isAutoPage);
		pageController.onChapterChanged();
	}

	@Override
	public void setFullScreen(boolean fullScreen) {
		// The flag is persisted through setShowInfo before the reader model applies it; the
		// controller's updateProgress runs last.
		ReadSettings.getInstance().setShowInfo(fullScreen);
		readerView.applyFullScreen(fullScreen);
		pageController.updateProgress();
	}

	@Override
	public void setAutoBrightness(boolean autoBrightness) {
		readerView.applyAutoBrightness(autoBrightness);
	}

	@Override
	public void setPageIndex(int index) {
		readerView.applyPageIndex(index);
		// Page index, the TTS toggle and reloadBook each apply to the reader model first and then
		// call refreshPage.
		pageController.refreshPage();
	}

	@Override
	public void setPageMode(boolean pageMode, int mode) {
		readerView.applyPageMode(pageMode, mode);
	}

	@Override
	public void setTtsEnabled(boolean enabled) {
		readerView.applyTtsEnabled(enabled);
		pageController.refreshPage();
	}

	@Override
	public void setTtsVolume(int volume) {
		readerView.applyTtsVolume(volume);
	}

	@Override
	public void setTtsLoop(boolean loop) {
		// Stores the inverse of loop through setFullScreen before the reader applies loop
		// itself, so loop true stores false.
		ReadSettings.getInstance().setFullScreen(!loop);
		readerView.applyTtsLoop(loop);
	}

	@Override
	public void setBold(boolean bold) {
		readerView.applyBold(bold);
	}
	
	@Override
	public void setLoading(boolean loading) {
		readerView.applyLoading(loading);
	}
	

	@Override
	public void setSettingsVisible(boolean visible) {
		readerView.applySettingsVisible(visible);
	}
	

	@Override
	public void setBrightness(int brightness) {
		readerView.applyBrightness(brightness);
	}

	@Override
	public void setPageTurnMode(PageTurnMode turnMode) {
		Logger.info(log, "setPageTurningMode------------>turn mode: "+turnMode
				+", "+ReadSettings.getInstance().getPageMode());
		// The page is refreshed before the saved mode is read or overwritten, so both the log line
		// and the condition below see the previous saved mode.
		pageController.refreshPage();
		// Takes the controller path if either the new or the previously saved mode is MODE_UPDOWN.
		// Example: saved UPDOWN and new mode anything else still takes this branch, so
		// readerView.setPageTurnMode is not called and refreshPageMode handles the switch.
		if(PageTurnMode.MODE_UPDOWN == turnMode
				|| PageTurnMode.MODE_UPDOWN == PageTurnMode.fromIndex(ReadSettings.getInstance().getPageMode())) {
			// Saved as the enum ordinal and read back with fromIndex, so reordering the
			// PageTurnMode constants changes what saved values mean.
			ReadSettings.getInstance().setPageMode(turnMode.ordinal());
			pageController.refreshPageMode();
		} else {
			ReadSettings.getInstance().setPageMode(turnMode.ordinal());
			readerView.setPageTurnMode(turnMode);
		}
	}

	@Override
	public void setBookInfo(String bookName, String bookId, String fileName) {
		readerView.applyBookInfo(bookName, bookId, fileName);
	}

	@Override
	public String getBookName() {
		return pageController.getBookTitle();
	}

	/**
	 * Returns null when no service is set or the remote call throws.
	 */
	@Override
	public VoiceParamsBean getVoiceParams() {
		if(voiceService != null) {
			try {
				return voiceService.getVoiceParams();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Like getVoiceParams, this does nothing when no service is set. A RemoteException is only
	 * printed.
	 */
	@Override
	public void setVoiceParams(VoiceParamsBean voiceParams) {
		if(voiceService == null) {
			return;
		}
		try {
			voiceService.setVoiceParams(voiceParams);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startTts() {
		pageController.scrollToTop();
	}

	@Override
	public void onBackPressed() {
		pageController.applyTheme();
	}

	@Override
	public void setVoiceEnabled(boolean enabled) {
		pageController.setKeepScreenOn(enabled);
	}

	/**
	 * Reports the voice service's isPlaying result; false when no service is set or the remote
	 * call throws.
	 */
	@Override
	public boolean isNightMode() {
		if(voiceService != null) {
			try {
				return voiceService.isPlaying();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * True only when a service is set and the controller reports isFullScreen. stopVoice,
	 * switchNightMode, pauseVoice, showFontSettings and showBrightness all gate their service
	 * calls on this.
	 */
	private boolean isVoiceServiceReady(){
		return (voiceService != null && pageController.isFullScreen());
	}

	@Override
	public void stopVoice() {
		if(isVoiceServiceReady()) {
			try {
				voiceService.pause();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void switchNightMode() {
		if(isVoiceServiceReady()) {
			try{
				// Plays a one-item list holding a fixed text, with the arguments -2, 0 and true.
				ArrayList<String> texts = new ArrayList<String>();
				texts.add("本页已读完");
				voiceService.play(texts , -2, 0, true);
			}
			catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void pauseVoice() {
		if(isVoiceServiceReady()) {
			try{
				// Passes a null text list with -1, 0 and false, unlike switchNightMode's one-item
				// list.
				voiceService.play(null, -1 , 0, false);
			}
			catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public WindowContainer getPageView() {
		return pageController.getDialogHost();
	}

	@Override
	public void stopTts() {
		pageController.saveSettings();
	}

	public void setVoiceService(IVoiceListener voiceService) {
		this.voiceService = voiceService;
	}

	public void setReaderView(BookReadModel readerView) {
		this.readerView = readerView;
	}

	@Override
	public BookReadModel getSettings() {
		return readerView;
	}

	@Override
	public void showLoading() {
		pageController.refreshLayout();
	}

	@Override
	public void hideLoading() {
		pageController.showLoading();
	}

	@Override
	public float adjustBrightness(float step) {
		return readerView.setBrightnessLevel(step);
	}

	@Override
	public void refreshContent() {
		readerView.refreshContent();
	}

	@Override
	public void onMenuHide() {
		pageController.hideMenu();
	}

	@Override
	public void showSettings() {
		readerView.addBookMark();
	}

	@Override
	public void startVoice() {
		pageController.openSettings();
	}

	@Override
	public void openVoiceService() {
		pageController.openVoiceService();
	}

	@Override
	public void showBookmarks() {
		// Windows are built on AppManager.getContext(), not the stored context. This one gets this
		// presenter as its controller and is shown under id 900000001, the id also used by
		// showSearch and resetReader.
		WindowSettings windowSettings = new WindowSettings(AppManager.getContext());
		windowSettings.setMenuController(this);
		pageController.getDialogHost().showWindow(900000001, windowSettings);
		// The guide shows over the settings window the first time it opens.
		if (ReaderSettings.getInstance().isSettingMenuGuideFirstShow()) {
			showSettingGuide();
		}
	}

	@Override
	public void showSettingGuide() {
		// Shown under id 900000002, the same id used by showCatalog, refreshPage and both
		// colour-picker entry points.
		WindowMenuSettingGuide settingGuide = new WindowMenuSettingGuide(AppManager.getContext());
		pageController.getDialogHost().showWindow(900000002, settingGuide);
	}

	@Override
	public void hideMenu() {
		try {
			// A null book info or current page throws here and is swallowed by the catch at the
			// end, so no activity starts.
			BookInfo info = readerView.getBookInfo();
			Intent intent = new Intent();
			intent.setAction("book_directory");
			// "net" books open the online directory with book id, name, current chapter id and
			// type 0. "txt", "umd" and "epub" open the local directory with the type string, name
			// and file path. Any other type leaves the intent with only its action.
			if("net".equals(info.getBookType())){
				Logger.log(log,"onNavigateToBookCatalog----net");
				intent.putExtra("bookid", info.getBookId());
				intent.putExtra("bookname", info.getBookName());
				intent.putExtra("currentchapterid", readerView.getCurrentPage().getChapterId());
				intent.putExtra("type", 0);
				intent.setClass(context, XXSYBookDirActivity.class);
			}else if("txt".equals(info.getBookType())){
				intent.putExtra("type", info.getBookType());
				intent.putExtra("bookname", info.getBookName());
				intent.putExtra("filename", info.getFilePath());
				intent.setClass(context, XXSYLocalBookDirActivity.class);
			}else if("umd".equals(info.getBookType())){
				intent.putExtra("type", info.getBookType());
				intent.putExtra("bookname", info.getBookName());
				intent.putExtra("filename", info.getFilePath());
				intent.setClass(context, XXSYLocalBookDirActivity.class);
			}else if("epub".equals(info.getBookType())){
				intent.putExtra("type", info.getBookType());
				intent.putExtra("filename", info.getFilePath());
				intent.putExtra("bookname", info.getBookName());
				intent.setClass(context, XXSYLocalBookDirActivity.class);
			}
			
			// Every branch receives these two settings: read-progress sync off and
			// FLAG_ACTIVITY_CLEAR_TOP.
			intent.putExtra("synchronize_read_progress", false);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// If no activity matches, the resulting exception is caught below, like any other
			// Throwable in this method.
			context.startActivity(intent);
			ActivityTransition.applyTransition(((Activity) context));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showCatalog() {
		WindowSetLineSpace windowSetLineSpace = new WindowSetLineSpace(AppManager.getContext());
		windowSetLineSpace.setMenuController(this);
		pageController.getDialogHost().showWindow(900000002, windowSetLineSpace);
		
	}

	@Override
	public void setShowStatusBar(boolean showBar) {
		pageController.setAutoRead(showBar);
	}

	@Override
	public void setAutoPage(boolean autoPage) {
		pageController.setVolumeTurnPage(autoPage);
	}

	@Override
	public void setShowTitle(boolean showTitle) {
		pageController.setTurnPageSound(showTitle);
	}

	@Override
	public void refreshPage() {
		WindowSetFont windowSetFont = new WindowSetFont(AppManager.getContext());
		windowSetFont.setMenuController(this);
		pageController.getDialogHost().showWindow(900000002, windowSetFont);
	}

	@Override
	public void onListItemSelected(AdapterView<?> parent, int position) {
		// Both colour-picker entry points build the same window and pass the position. This one
		// hands the picker an AdapterView through setGridViewAdapter, while bindAdapter hands it a
		// BaseAdapter through setAdapter.
		WindowColorPicker colorPicker = new WindowColorPicker(AppManager.getContext());
		colorPicker.setMenuController(this);
		colorPicker.setGridViewAdapter(parent);
		colorPicker.setPositionInGridView(position);
		pageController.getDialogHost().showWindow(900000002, colorPicker);
	}

	@Override
	public void bindAdapter(BaseAdapter baseAdapter, int position) {
		WindowColorPicker colorPicker = new WindowColorPicker(AppManager.getContext());
		colorPicker.setMenuController(this);
		colorPicker.setAdapter(baseAdapter);
		colorPicker.setPositionInGridView(position);
		pageController.getDialogHost().showWindow(900000002, colorPicker);
	}

	@Override
	public void clearCache() {
		Intent i = new Intent(context, XXSYLoadPageActivity.class);
		// The book id is appended straight to BOOK_COMMENTS_URL, followed by a stat suffix. For id
		// "123" the URL ends in "123&stat_page=6_bookcomments_p502". The book name becomes the
		// page title.
		i.putExtra("web", new Entity.WebViewParams(UrlConstants.BOOK_COMMENTS_URL + readerView.getBookInfo().getBookId() + "&stat_page=6_bookcomments_p502", readerView.getBookInfo().getBookName(), 1));
		i.putExtra("page_english_name", "6_bookcomments");
		context.startActivity(i);
		ActivityTransition.applyTransition(((Activity) context));
	}

	/**
	 * Opens the login activity with LOGIN_URL and a fixed title string; unlike the other activity
	 * launches, it does not use the reader model.
	 */
	private void openLogin() {
		Intent i = new Intent(context, LoginAccountActivity.class);
		i.putExtra("web_activity_url", UrlConstants.LOGIN_URL);
		i.putExtra("bookName", "登录");
		context.startActivity(i);
		ActivityTransition.applyTransition(((Activity) context));
	}

	@Override
	public void markRead() {
		Intent i = new Intent(context, XXSYCheerActivity.class);
		// Built the same way as clearCache: GIFT_URL followed by the book id and a stat suffix.
		i.putExtra("web_activity_url", UrlConstants.GIFT_URL + readerView.getBookInfo().getBookId() + "&stat_page=6_gift_p501");	
		i.putExtra("bookName", readerView.getBookInfo().getBookName());
		context.startActivity(i);
		ActivityTransition.applyTransition(((Activity) context));
	}

	@Override
	public void showSearch() {
		WindowAutoReadMenu search = new WindowAutoReadMenu(AppManager.getContext());
		search.setMenuController(this);
		pageController.getDialogHost().showWindow(900000001, search);
	}

	@Override
	public void openBook() {
		Intent i = new Intent(context, XXSYBookDownloadActivity.class);
		// Same pattern with DOWNLOAD_URL. The book id is also passed as its own extra.
		i.putExtra("web_activity_url", UrlConstants.DOWNLOAD_URL + readerView.getBookInfo().getBookId() + "&stat_page=6_download_p504");
		i.putExtra("bookName", readerView.getBookInfo().getBookName());
		i.putExtra("bookId", readerView.getBookInfo().getBookId());
		context.startActivity(i);
		ActivityTransition.applyTransition(((Activity) context));
	}

	@Override
	public void jumpToChapter() {
		if(voiceService == null) {
			return;
		}
		try {
			// Like setVoiceParams, this does nothing without a bound service, and a failed remote
			// call is only printed.
			voiceService.closeVoiceMode();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showFontSettings() {
		if(isVoiceServiceReady()){
			try {
				// false selects the text used for this path; showBrightness uses true.
				// Reader-model getBookInfo and getCurrentPage results are dereferenced without
				// null checks here.
				String text = readerView.getPageText(false);
				if(readerView.isTextAvailable(text)){
					// The notification carries the book name as title, the current page's text as
					// content and the app logo as icon. It is handed to the service before start,
					// so the service has it when playback begins.
					VoiceNotificationBean notificationBean = new VoiceNotificationBean();
					notificationBean.setTitle(readerView.getBookInfo().getBookName());
					notificationBean.setContent(readerView.getCurrentPage().getText());
					notificationBean.setIcon(context.getResources(), R.drawable.logo);
					voiceService.setNotificationBean(notificationBean);
					voiceService.start();
				}else{
					// With no usable text, a fixed message goes to setFontName, which forwards it
					// to the controller's setFontFamily.
					setFontName("没有上一章");
				}
			} catch (RemoteException e) {
				
				e.printStackTrace();
			}
		}else{
			// Without a ready voice service, nothing is played and the reader model's
			// notifyNoPrevChapter is called instead.
			readerView.notifyNoPrevChapter();
		}
	}

	@Override
	public void showBrightness() {
		if(isVoiceServiceReady()){
			try {
				// getPageText(true) is called twice, once for this log and once for the check
				// below.
				Logger.debug(log, "voiceNextChapter------>"+readerView.getPageText(true));
				if(readerView.isTextAvailable(readerView.getPageText(true))){
					VoiceNotificationBean notificationBean = new VoiceNotificationBean();
					notificationBean.setTitle(readerView.getBookInfo().getBookName());
					notificationBean.setContent(readerView.getCurrentPage().getText());
					notificationBean.setIcon(context.getResources(), R.drawable.logo);
					voiceService.setNotificationBean(notificationBean);
					// Same notification setup as showFontSettings, but the service resumes rather
					// than starts.
					voiceService.resume();
				}else{
					setFontName("没有下一章");
				}
			} catch (RemoteException e) {
				
				e.printStackTrace();
			}
		}else{
			// Without a ready voice service, the reader model's notifyNoNextChapter is called
			// instead.
			readerView.notifyNoNextChapter();
		}
	}

	@Override
	public void setSpeed(int speed) {
		pageController.setLineSpacing(speed);
	}

	@Override
	public void reloadBook() {
		readerView.reloadChapter();
		pageController.refreshPage();
	}

	@Override
	public void resetReader() {
		// Shown under id 900000001, the same id as the settings and search windows.
		WindowVoiceReadMenu voiceMode = new WindowVoiceReadMenu(AppManager.getContext());
		voiceMode.setMenuController(this);
		pageController.getDialogHost().showWindow(900000001, voiceMode);
	}

	@Override
	public void closeBook() {
		pageController.resetSettings();
	}

	@Override
	public void saveProgress() {
		// scrollToBottom always runs; only the voice re-enable below depends on isNightMode.
		pageController.scrollToBottom();
		// Auto reading that the menu paused goes on (isNightMode: pages turn by themselves);
		// after "stop" it is off and nothing restarts.
		if(pageController.isNightMode()){
			setVoiceEnabled(true);
		}
	}

	@Override
	public void setAutoMode(AutoMode mode, boolean isChecked) {
		pageController.setPageStyle(mode, isChecked);
	}

	@Override
	public void showChapterList() {
		// Goes through hideMenu, so the same book-type intents and the same error swallowing
		// apply.
		hideMenu();
	}

}
