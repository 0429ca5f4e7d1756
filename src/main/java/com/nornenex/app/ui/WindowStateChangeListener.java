package com.nornenex.app.ui;

/**
 * Internal callback the container sets on each window; it passes the window so the container
 * reaches its user listener.
 */
public interface WindowStateChangeListener {

    /**
     * 窗体显示
     * 
     * @param windowId
     * @param window 窗口
     */
    public void onWindowShow(int windowId, AbsWindow window);

    /**
     * 窗体消失
     * 
     * @param windowId
     * @param window 已经消失的窗口
     */
    public void onWindowDismiss(int windowId, AbsWindow window);
}
