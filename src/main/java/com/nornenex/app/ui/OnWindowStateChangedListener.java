/*
 * Callbacks receive a window's id once WindowContainer reports it shown or dismissed.
 */
package com.nornenex.app.ui;

public interface OnWindowStateChangedListener {
    
    //show
    public void onWindowShow(int windowId);
    
    //dismiss
    public void onWindowDismiss(int windowId);
}
