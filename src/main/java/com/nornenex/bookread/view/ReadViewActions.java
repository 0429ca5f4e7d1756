/*
 * Receives reading-view events and routes them to three places: menu, settings, night-mode,
 * battery and status-bar calls go to the menu view; page turns and text selection go to the page
 * model cast to PageController; animation questions go to the paged ReadView. Page calls are
 * dropped when the model is the up-down ReadPresenter. Copy, share, search, purchase, retry, login
 * and chapter-end actions treat the context as an Activity and open dialogs or screens from it.
 * The menu-forwarding methods use the menu view without a null check, so setMenuController must
 * run before any such event arrives.
 */
package com.nornenex.bookread.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;

import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.bookread.page.ReaderState;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.BookReadModel;
import com.nornenex.bookread.page.PageController;
import com.nornenex.bookread.page.ChapterLoadMode;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.view.menu.ReadMenuView2;
import com.nornenex.bookread.view.menu.ReaderMenuController;
import com.nornenex.bookread.view.toolbar.BaikeSearchDialog;
import com.nornenex.bookread.view.updown.ReadPresenter;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.login.LoginAccountActivity;
import com.nornenex.online.ChapterSubscribeDialog;
import com.nornenex.online.XXSYCheerActivity;
import com.nornenex.online.XXSYHdongActivity;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.thirdplatform.share.ShareDialog;
import com.nornenex.account.ChapterContentCodec;
import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.StoragePaths;
import com.nornenex.account.UserSession;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.ActivityTransition;

public class ReadViewActions implements ReadViewEventListener{

    /**
     * Log settings for this class: the tag is the simple class name and the level is fixed at 0.
     * Every Logger call here passes this object.
     */
    protected static final Logger.LogConfig LOG = new Logger.LogConfig() {

        @Override
        public String tag() {
            return ReadViewActions.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Set through setMenuController; every menu, settings, night-mode, battery and status-bar call
     * goes to it.
     */
    private ReadMenuView2 menuController ;
    private Context context;
    /**
     * Page model shared by all page actions; it is cast to PageController except when it is a
     * ReadPresenter.
     */
    private BookReadModel pageView;
    private ReadView readView;
    /**
     * Only the context is taken here and the collaborators come from the setters. showToast, the
     * dialogs and the activity starts cast this context to ReadActivity or Activity.
     */
    public ReadViewActions(Context context) {
        this.context = context;
    }
    public void setPageView(BookReadModel pageView) {
        this.pageView = pageView;
    }

    /** The page view (paged mode) whose turn state the resize check asks for. */
    public void setReadView(ReadView readView) {
        this.readView = readView;
    }

    // True when the page view is the up-down scrolling presenter
    private boolean isPageViewNull() {
        if(pageView instanceof ReadPresenter) {
            return true ;
        }
        return false ;
    }
    public void setMenuController(ReadMenuView2 view) {
        this.menuController = view;
    }

    @Override
    public void closeSettings() {
        menuController.closeSettings();
    }

    @Override
    public boolean isMenuShowing() {
        // Reports the menu as showing when the menu view's getBrightness value equals
        // View.VISIBLE; getViewMode returns the same value.
        return menuController.getBrightness() == View.VISIBLE;
    }

    @Override
    public void hideMenu() {
        menuController.hideMenu();
    }

    @Override
    public boolean isPageAnimating() {
        // Both turn-state checks answer false while no ReadView is set, so callers see no
        // animation and no drag before setReadView.
        return readView != null && !readView.isScrollerFinished();
    }

    @Override
    public boolean isPageFlipping() {
        return readView != null && readView.isMoved();
    }

    @Override
    public void showToast(String toastString) {
        // If the cast or the toast call fails, for example because the context is not a
        // ReadActivity, the error is caught and printed, so showToast never throws to its caller.
        try {
            ((ReadActivity)context).showToast(toastString);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getViewMode() {
        return menuController.getBrightness();
    }

    @Override
    public void onViewClick(ViewClickType viewClickType) {
        // MENU always opens the menu. NEXT_PAGE and PREV_PAGE turn the page only in paged mode; in
        // up-down mode those two values do nothing here.
        if (viewClickType.equals(ViewClickType.MENU)) {
            Logger.log(LOG, "---onViewClick---menu--");
            menuController.showMenu();
        } else if (viewClickType.equals(ViewClickType.NEXT_PAGE)) {
            if (!isPageViewNull()) {
                ((PageController)pageView).onNextPage() ;
            }
        } else if (viewClickType.equals(ViewClickType.PREV_PAGE)) {
            if (!isPageViewNull()) {
                ((PageController)pageView).onPrevPage() ;
            }
        }
    }

    @Override
    public void onPrevPage() {
        if (!isPageViewNull()) {
            ((PageController)pageView).onPrevPage() ;
        }
    }

    @Override
    public void onNextPage() {
        if (!isPageViewNull()) {
            ((PageController)pageView).onNextPage() ;
        }
    }

    @Override
    public void onSelectionMove(float x, float y, float rx, float ry) {
        if (!isPageViewNull()) {
            // The two selection points are passed with the upper one first, and both are shifted
            // up by the special top padding. Example: with y = 300, ry = 100 and padding 20, y is
            // not less than ry, so the call becomes (rx, 80, x, 280).
            if (y < ry) {
                ((PageController)pageView).onSelectionMove(x, y - ReadSettings.getInstance().getSpecialPaddingTop(), rx, ry - ReadSettings.getInstance().getSpecialPaddingTop());
            } else {
                ((PageController)pageView).onSelectionMove(rx, ry - ReadSettings.getInstance().getSpecialPaddingTop(), x, y - ReadSettings.getInstance().getSpecialPaddingTop());
            }
        }
    }

    @Override
    public void onSelectionStart(float x, float y, float rx, float ry, int meta) {

    }

    @Override
    public void onSelectionEnd(int select_mode) {

    }


    @Override
    public void onCloseClick() {

    }

    @Override
    public void onCopyModeClicked(int item, float downX, float downY, float rightDownX, float rightDownY) {
        Logger.log(LOG, "==>onCopyModeClicked()");
        // The selected text is read once and used by each menu item. Item 0 copies it, item 1
        // shares it with the page bitmap and theme, and item 2 opens the BaikeSearchDialog with
        // it.
        String copy_to_clipboard = "";
        copy_to_clipboard = ((PageController)pageView).getSelectedText();
        switch (item) {
            case 0:
                Logger.logInfo(LOG, "复制传入的坐标" + "   mDownX：" + downX + ",mDownY"+ downY +",mRightDownX"+ rightDownX +",mRightDownY"+ rightDownY);
                // An empty or null selection is not copied; only a toast is shown.
                if(TextUtils.isEmpty(copy_to_clipboard)) {
                    showToast("复制内容不能为空");
                }else{
                    // Below API 11 the text-only android.text.ClipboardManager is used. From API
                    // 11 the ClipData path in copyToClipboard is taken, which is why that method
                    // suppresses the NewApi lint check.
                    if(DensityUtil.getSdkInt() < 11) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
                        clipboard.setText(copy_to_clipboard);
                    }else {
                        copyToClipboard(context.getSystemService(context.CLIPBOARD_SERVICE),copy_to_clipboard);
                    }
                    showToast("复制完成");

                }
                break;

            case 1:
                // Sharing needs the page model for its bitmap and theme, so nothing is shown
                // without it.
                if (null != pageView) {
                    new ShareDialog((Activity) context, pageView.getShareBitmap(), pageView.getSettings().getTheme(), copy_to_clipboard, 0);
                }
                break;
            case 2:
                new BaikeSearchDialog().showBaikeSearch((Activity)context, copy_to_clipboard);
                break;
            default:
                Logger.log(LOG, "default CopyModeClicked.");
                break;
        }
    }
    @SuppressLint("NewApi")
    private void copyToClipboard(Object systemService, String copy_to_clipboard) {

        // The clip is labelled "xxsy_read"; a null service skips the copy without an error.
        ClipData clip = ClipData.newPlainText("xxsy_read",copy_to_clipboard);
        if(systemService != null && clip != null) {
            ((android.content.ClipboardManager)systemService).setPrimaryClip(clip);
        }
    }
    @Override
    public void onCouponClick() {
        Logger.log(LOG, "---onCouponButtonClick---");
    }
    @Override
    public void onPayButtonClick(final String bookId,final String chapterId,final int price) {
        Logger.log(LOG, "---onPayButtonClick---");
        // A missing or finishing activity gets no dialog, since the dialog is shown from that
        // activity.
        if(context == null || ((Activity)context).isFinishing()){
            return;
        }
        try {
            final ChapterSubscribeDialog dialog = new ChapterSubscribeDialog();
            // On success the dialog is closed, the cached chapter file is rewritten and the
            // current chapter is reloaded. A failure only shows a toast.
            dialog.setPurchaseListener(new ChapterSubscribeDialog.PurchaseListener() {
                @Override
                public void onSuccess() {
                    Logger.log(LOG, "onPayButtonClick-----purchase success");
                    if(dialog != null) {
                        dialog.close();
                    }

                    showToast("订阅成功");
                    // Example: with book id 12 and chapter id 34 the cached chapter is at
                    // basePath/12/34. When it exists, its bytes go through
                    // ChapterContentCodec.encode. After the book directory is created, the result
                    // is written back to the same path.
                    final String path = StoragePaths.getBasePath() + "/" + bookId + "/" + chapterId;
                    if (FileUtils.exists(path)) {
                        String temp = ChapterContentCodec.encode(FileUtils.readBytes(path));
                        if (FileUtils.isValidFile(path)) {
                            String tempPath = StoragePaths.getBasePath() + "/" + bookId ;
                            FileUtils.createDir(tempPath) ;

                            FileUtils.writeFile(path, temp);
                        }
                    }

                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        // Runs through runOnUiThread, so the page model is changed on the UI
                        // thread whatever thread the purchase callback uses. The price becomes the
                        // page margin and the current chapter is reloaded with
                        // ChapterLoadMode.CURRENT.
                        pageView.setPageMargin(price);
                            pageView.getReader().setPageMode(ChapterLoadMode.CURRENT, false);
                        }
                    });
                }
                @Override
                public void onFailure() {
                    Logger.log(LOG, "onPayButtonClick-----purchase failed");
                    showToast("订阅失败");
                }

            });
            // Called after the listener is set, so the callbacks are in place when the dialog
            // appears. Any exception from building or showing the dialog is caught and printed.
            dialog.showSubscribeDialog((Activity) context, bookId, chapterId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRetryClick(int margin) {
        // Without a network connection the retry stops at a toast and the page state is left as it
        // was.
        if(!DensityUtil.isNetworkConnected()){
            showToast("请先检查网络") ;
            return;
        }
        Logger.logInfo(LOG, "onRetryButtonClick----------------------------------->");
        // The margin and the loading flag are set before refreshPage is called.
        pageView.setPageMargin(margin);
        pageView.setLoading(true);
        pageView.refreshPage();
    }

    @Override
    public void onRetryDefault() {
        // 101 is passed on to the login screen as to_login_page_src.
        openLogin(101);
    }

    @Override
    public void onBuyClick() {
        ReaderState mReaderState = pageView.getState();
        // Nothing is opened unless the chapter-end link exists with a non-empty text (coverPath)
        // and url (title). Its title is in path, its activity state in charging.
        if(null == mReaderState) {
            return;
        }
        if (mReaderState.coverPath == null || mReaderState.coverPath.length() == 0
                || mReaderState.title == null || mReaderState.title.length() == 0) {
            return;
        }
        // The analytics event is recorded only for a complete link, before any screen opens.
        UmengAnalytics.onEvent(context, "read_end_yuepiao");
        Intent intent;
        // Level 0 opens the cheer page with the user id and a stat suffix appended to the url.
        // Otherwise activity state (charging) 0 opens the activity page, and any other state
        // opens a generic web container titled with the link title.
        if (mReaderState.level == 0) {
            intent = new Intent(context, XXSYCheerActivity.class);
            intent.putExtra("web_activity_url",
                    mReaderState.title + UserSession.getUserId() + "&stat_page=6_gift_p501");
            intent.putExtra("bookName", mReaderState.path);
        } else {
            if (mReaderState.charging == 0) {
                intent = new Intent(context, XXSYHdongActivity.class);
                intent.putExtra("page_english_name", "url");
            } else {
                intent = new Intent(context, WebEmptyContainerActivity.class);
                intent.putExtra("use_txt_close", true);
                intent.putExtra("web_title", mReaderState.path);
                intent.putExtra("web_is_set_title", true);
            }
            intent.putExtra("web_activity_url", mReaderState.title);
        }
        context.startActivity(intent);
        ActivityTransition.slideOut((Activity)context);
    }
    /**
     * Opens the login screen with the login URL, a fixed title and the given source value, then
     * applies the slide-out transition to the current activity.
     */
    private void openLogin(int to_login_page_src) {
        Intent intent = new Intent(context, LoginAccountActivity.class);
        intent.putExtra("web_activity_url", UrlConstants.LOGIN_URL);
        intent.putExtra("bookName", "登录");
        intent.putExtra("to_login_page_src", to_login_page_src);
        context.startActivity(intent) ;
        ActivityTransition.slideOut((Activity)context);
    }
    @Override
    public void scrollToNextPage(int distance,boolean isAuto) {
        Logger.log(LOG, "-------scrollTurnNextPage--------");
        // As with the other page calls, up-down mode drops this request.
        if (!isPageViewNull()) {
            ((PageController)pageView).scrollToNextPage(distance, isAuto);
        }
    }

    @Override
    public void scrollToPrevPage(int distance,boolean isAuto) {
        Logger.log(LOG, "--------scrollTurnPrevPage--------");
        if (!isPageViewNull()) {
            ((PageController)pageView).scrollToNextPage(distance, isAuto);
        }
    }

    @Override
    public void onTurnCancel(TurnCancelType type) {
        // A cancelled turn is passed on with its direction, in paged mode only.
        if (!isPageViewNull()) {
            ((PageController)pageView).onTurnCancel(type) ;
        }
    }

    @Override
    public void onSearchClick(ReaderMenuController menuController) {
        // The search opens on the menu controller passed in, not on the stored menu view;
        // resetReader below does the same.
        menuController.showSearch();

    }



    @Override
    public boolean isVolumeTurnPage() {
        return menuController.isVolumeTurnPage();
    }

    @Override
    public void refreshMenu() {
        menuController.refreshPage();
    }

    @Override
    public void resetReader(ReaderMenuController menuController) {
        menuController.resetReader();
    }

    @Override
    public boolean isNightMode() {
        return menuController.isNightMode();
    }

    @Override
    public void onPageFlip() {
        menuController.openSettings();
    }

    @Override
    public void onBatteryChanged() {
        menuController.onBatteryChanged() ;
    }

    @Override
    public void onMenuHide() {
        menuController.hideMenu();
    }

    @Override
    public boolean isStatusBarShown() {
        return menuController.isStatusBarShown();
    }

    @Override
    public void setBackgroundColor2(int theme, int resId) {
        menuController.setBackgroundColor2(theme, resId);
    }
    public boolean isNightModeSetting() {
        return ReadSettings.getInstance().isVolumeKeyPaging();
    }
}
