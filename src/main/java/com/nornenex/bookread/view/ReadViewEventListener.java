/*
 * Declares the callbacks the reading view sends outward: taps, page turns and scroll turns,
 * cancelled turns, text selection and copy-menu items. It also covers menu and settings control,
 * theme and battery updates, and chapter purchase, retry and link actions. Other methods answer
 * state questions, such as whether the menu is showing or a turn is animating.
 */
package com.nornenex.bookread.view;

import com.nornenex.bookread.view.menu.ReaderMenuController;

public interface ReadViewEventListener {
    /**
     * Where a tap lands: MENU opens the menu, while PREV_PAGE and NEXT_PAGE ask for a page turn.
     */
    public enum ViewClickType {
        MENU,
        PREV_PAGE,
        NEXT_PAGE
    }
    /**
     * Which turn was abandoned; passed to onTurnCancel.
     */
    public enum TurnCancelType {
        CANCEL_TURN_NEXT,
        CANCEL_TURN_PRE,
    }
    public void onSelectionStart(float x, float y, float rx, float ry, int meta) ;
    public void onSelectionMove(float x, float y, float rx, float ry) ;
    public void onSelectionEnd(int select_mode);
    public void showToast(String toastString) ;
    public void closeSettings();
    public boolean isMenuShowing();
    public void hideMenu();
    /** A page turn animation is running. */
    public boolean isPageAnimating();
    /** A finger is dragging a page turn. */
    public boolean isPageFlipping();
    public int getViewMode() ;
    public void resetReader(ReaderMenuController menuController) ;
    public void onViewClick(ViewClickType viewClickType) ;
    public void onNextPage() ;
    public void onCopyModeClicked(int item, float x, float y, float rightX, float rightY) ;
    public void setBackgroundColor2(int theme,int nightTheme);
    public void onPrevPage();
    public void scrollToPrevPage(int distance,boolean isAuto) ;
    public void scrollToNextPage(int distance,boolean isAuto) ;
    public void onTurnCancel(TurnCancelType type) ;
    public void onSearchClick(ReaderMenuController menuController) ;
    public boolean isVolumeTurnPage();
    public void refreshMenu() ;
    public boolean isNightMode();
    public void onPageFlip();
    public void onBatteryChanged() ;
    public void onMenuHide() ;
    public boolean isStatusBarShown() ;

    public void onCloseClick();
    public void onBuyClick() ;
    public void onPayButtonClick(final String bookId, final String chapterId, final int price);
    public void onRetryClick(int margin) ;
    public void onCouponClick();
    public void onRetryDefault();

}
