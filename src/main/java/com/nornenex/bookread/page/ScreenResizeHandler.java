/*
 * Applies screen size changes to the page controller after a short delay. scheduleResize stores
 * the new and old sizes in one reused ResizeTask and posts it to the given view 200 ms later. When
 * the task runs, resizeScreen hides any open menu, calls reader.resize with the new width and
 * height, and calls onMenuHide if a page animation or flip is in progress. The task then keeps the
 * size it just applied as the old size for the next run.
 */
package com.nornenex.bookread.page;

import android.view.View;

import com.nornenex.bookread.page.PageController;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.view.ReadViewEventListener;
import com.nornenex.account.Logger;

public class ScreenResizeHandler {

    protected static final Logger.LogConfig LOG = new Logger.LogConfig() {
        @Override
        public String tag() {
            return ScreenResizeHandler.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private PageController reader;
    private ReadViewEventListener readerView;
    private ResizeTask resizeTask = new ResizeTask();

    public ScreenResizeHandler(PageController reader, ReadViewEventListener readerView) {
        this.reader = reader;
        this.readerView = readerView;
    }

    private void resizeScreen(int currentWidth, int currentHeight, int oldWidth, int oldHeight) {
        Logger.log(LOG, "resizeScreen------------w:" + currentWidth + " h:" + currentHeight + "oldw:" + oldWidth+" oldh:"+oldHeight);
        if (reader != null) {
            Logger.log(LOG, "reloadPageByChangeScreenSize---------- w:" + currentWidth + " h:" + currentHeight);
            if (readerView != null) {
                // View mode 0 skips the resize entirely, so the page keeps its earlier layout;
                // when readerView is null the resize still runs.
                if (readerView.getViewMode() == 0) {
                    return;
                }
                if (readerView != null && readerView.isMenuShowing()) {
                    readerView.hideMenu();
                }
            }
            // Only the new width and height reach the controller; the old size is used just for
            // logging.
            reader.resize(currentWidth, currentHeight);
            if (readerView != null && (readerView.isPageAnimating() || readerView.isPageFlipping())) {
                readerView.onMenuHide();
            }
        }
    }

    /**
     * Posting the same task again does not cancel an earlier post, so each post runs, and every
     * run reads the latest size stored, because all posts share one task.
     */
    public void scheduleResize(View view, int width, int height, int oldWidth, int oldHeight) {
        resizeTask.setSize(width, height, oldWidth, oldHeight);
        view.postDelayed(resizeTask, 200);
    }

    private boolean isInMultiWindowMode(int currentWidth,int currentHeight,int oldWidth, int oldHeight){
        boolean isInit=false,isSwitchNotifi=false,isSwitchScreen=false;
        int initHeight=ReadSettings.getInstance().getScreenHeight();
        int statusBarHeight=DensityUtil.getStatusBarHeight();
        if (currentHeight==initHeight
                ||currentHeight==initHeight-statusBarHeight
                ||currentHeight==initHeight+statusBarHeight
                ||currentWidth==initHeight
                ||currentWidth==initHeight-statusBarHeight
                ||currentWidth==initHeight+statusBarHeight){
            isInit=true;
        }
        if (currentHeight==oldHeight
                ||currentHeight==oldHeight-statusBarHeight
                ||currentHeight==oldHeight+statusBarHeight){
            isSwitchNotifi=true;
        }
        if ((currentHeight==oldWidth||currentHeight==oldWidth-statusBarHeight||currentHeight==oldWidth+statusBarHeight)
                &&(currentWidth==oldHeight||currentWidth==oldHeight-statusBarHeight||currentWidth==oldHeight+statusBarHeight)){
            isSwitchScreen=true;
        }
        Logger.log(LOG, "isInMultiWindowMode w:" + currentWidth + " h:" + currentHeight + "oldw:" + oldWidth + " oldh:" + oldHeight+" statusBarHeight:"+statusBarHeight+" initHeight:"+initHeight);

        Logger.log(LOG, "isInMultiWindowMode isInit:"+isInit+" isSwitchNotifi:"+isSwitchNotifi+" isSwitchScreen:"+isSwitchScreen);
        return !(isInit||isSwitchNotifi||isSwitchScreen);
    }

    class ResizeTask implements Runnable {
        private int oldHeight=-1;
        private int oldWidth=-1;
        private int width;
        private int height;

        public void setSize(int width, int height, int oldWidth, int oldHeight) {
            this.width = width;
            this.height = height;
            // The old size comes from the caller only on the first call and afterwards from the
            // previous run. Example: a first setSize(1080, 2000, 1080, 2200) keeps 1080x2200 as
            // old; after run, old becomes 1080x2000, and the next setSize ignores its old
            // arguments.
            if (this.oldWidth==-1||this.oldHeight==-1) {
                this.oldWidth=oldWidth;
                this.oldHeight=oldHeight;
            }
        }

        @Override
        public void run() {
              resizeScreen(width, height, oldWidth, oldHeight);
              oldWidth=width;
              oldHeight=height;
        }
    }

}
