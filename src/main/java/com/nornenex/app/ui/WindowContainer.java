package com.nornenex.app.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nornenex.app.AppManager;
import com.nornenex.account.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Window view container
 * 
 */
public class WindowContainer {

    protected static final Logger.LogConfig LOG = new Logger.LogConfig() {

        @Override
        public String tag() {
            return WindowContainer.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }

    };

    /**
     * Static, so it is shared by every container; addWindowView and the posted removal hold it
     * while changing the map.
     */
    public static final ReentrantLock windowLock = new ReentrantLock();

    private Activity activity;

    // window stack
    private LinkedHashMap<Integer, AbsWindow> windows;

    /**
     * Fills the parent both ways, so each window covers the whole content area and its touch
     * listener sees every touch there.
     */
    private FrameLayout.LayoutParams layoutParams;

    public WindowContainer(Activity activity) {
        this.activity = activity;

        // 存放window的map列表
        windows = new LinkedHashMap<Integer, AbsWindow>();

        // it will set the layout attributes of window layout.
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
    }

    /**
     * add the window view to the activity and register it in the container
     * 
     * @param windowId
     */
    private void addWindowView(int windowId, AbsWindow windowView) {

        Logger.info(LOG, "---------------addWindowView--------->id: " + windowId);

        // lock() is taken inside try, so the finally unlock also runs on the early return below.
        try {

            // Skip the window if its id is registered but no such view is in the activity.
            windowLock.lock();
            // Registers when a view with this id is already in the activity, or when no entry
            // exists; an id that is registered but not found in the activity is left as it is.
            // Re-putting an existing key keeps its old place in the LinkedHashMap order.
            if (activity.getWindow().findViewById(windowId) != null || windows.get(windowId) == null) {

                windows.put(windowId, windowView);
            } else {

                return;
            }

            // Must be set before show(): the container's callbacks, including the one that removes
            // the entry on dismiss, arrive only through this listener.
            windowView.setIWindowStateChange(windowStateListener);
            activity.getWindow().addContentView(windowView, layoutParams);
            // For a cancelable window onWindowShow fires at the end of the show animation, not
            // during this call.
            windowView.show();

        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            windowLock.unlock();
        }

    }

    /**
     * remove the window view from its parent and from the container
     * 
     * @param windowId
     */
    private void removeWindowView(final int windowId) {

        // Without a handler nothing is removed and the id stays registered, so showWindow keeps
        // ignoring it.
        if (AppManager.getHandler() == null) {
            return;
        }

        // Removal is posted, so containsWindow still returns true for this id until the runnable
        // runs.
        AppManager.getHandler().post(new Runnable() {

            public void run() {
                try {
                    windowLock.lock();
                    AbsWindow window = windows.get(windowId);
                    if (window != null) {
                        Logger.debug(LOG, "----------tryCloseWindow------------");
                        ViewGroup parent = (ViewGroup) window.getParent();

                        if (parent != null) {

                            parent.removeView(window);
                        }

                        windows.remove(windowId);
                    }
                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    windowLock.unlock();
                }
            }
        });
    }

    /**
     * the window state listener.
     */
    private WindowStateChangeListener windowStateListener = new WindowStateChangeListener() {

        @Override
        public void onWindowShow(int winId, AbsWindow internalCallbacksWindow) {

            Logger.debug(LOG, "----------onWindowShow-----------");

            if (internalCallbacksWindow.getOnWindowStateChangedListener() != null) {

                internalCallbacksWindow.getOnWindowStateChangedListener().onWindowShow(winId);
            }
        }

        @Override
        public void onWindowDismiss(int winId, AbsWindow internalCallbacksWindow) {

            Logger.debug(LOG, "---------onWindowDismiss-------");

            // Only posts the removal, so the entry may still be in the map when the user listener
            // below runs.
            removeWindowView(winId);

            if (internalCallbacksWindow != null && internalCallbacksWindow.getOnWindowStateChangedListener() != null) {

                internalCallbacksWindow.getOnWindowStateChangedListener().onWindowDismiss(winId);

            }
        }
    };

    /**
     * show the windowView
     * 
     * @param windowId
     * @param windowView
     */
    public void showWindow(int windowId, AbsWindow windowView) {

        // An id already registered, including one whose removal is still pending, is ignored.
        if (windowView == null || containsWindow(windowId)) {

            return;
        }

        Logger.debug(LOG, "----------show------------");

        // Callbacks report getId(), and dismissWindow finds the view by it, so the id is set
        // before the view is added.
        windowView.setWindowId(windowId);

        addWindowView(windowId, windowView);

    }

    /**
     * to dismiss the specify id the Window.
     * 
     * @param windowId
     */
    public void dismissWindow(int windowId) {

        // Looks the view up in the activity, not in the map; the view with this id must be an
        // AbsWindow or the cast fails.
        View w = activity.getWindow().findViewById(windowId);

        if (w != null)
            ((AbsWindow) w).dismiss();
    }

    /**
     * check if there are some windows in the container
     * 
     * @return true for windows existing, false otherwise
     */
    public boolean hasWindows() {
        return windows.size() != 0;
    }

    /**
     * handle the back key by dismissing the last shown window
     * 
     * @param event
     * @return true if the event was consumed
     */
    public boolean handleBackKey(KeyEvent event) {

        boolean result = false;
        AbsWindow window = null;

        if (windows.isEmpty()) {
            return result;
        }

        int keyAction = event.getAction();
        if ((keyAction == KeyEvent.ACTION_DOWN || keyAction == KeyEvent.ACTION_UP)) {

            switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_BACK:

                // The back key's UP is consumed without dismissing; only DOWN closes a window, so
                // one press closes one window.
                if (KeyEvent.ACTION_UP == keyAction) {

                    result = true;
                    break;
                }

                // LinkedHashMap iterates in insertion order, so this leaves the most recently
                // added window.
                for (Map.Entry<Integer, AbsWindow> entry : windows.entrySet()) {

                    window = entry.getValue();
                }

                if (window != null) {

                    // onDismissed runs before dismiss(); whether dismiss animates depends on the
                    // window's cancelable flag.
                    window.onDismissed();
                    window.dismiss();
                    result = true;
                }

                break;

            }
        }

        return result;
    }

    /**
     * check if the fixed window is shown or no window is shown at all.
     * 
     * @return
     */
    public boolean hasFixedWindow() {

        // 900000000 is the id of the fixed window
        return (windows.containsKey(900000000) || windows.isEmpty());
    }

    /**
     * clear the IdList.
     */
    public void clearWindows() {

        windows.clear();
    }

    /**
     * check the window stack is empty or not.
     * 
     * @return true for empty, false otherwise.
     */
    public boolean isWindowStackEmpty() {

        // Returns true only when no window is registered; both later branches return false.
        if (windows.isEmpty()) {

            return true;
        }

        if (windows.containsKey(900000000)) {

            return false;
        }

        if (windows.size() > 0) {

            return false;
        }

        return true;
    }

    /**
     * check the fixed window is shown or not.
     * 
     * @return true for shown, false otherwise.
     */
    public boolean isFixedWindowShown() {

        return windows.containsKey(900000000);
    }

    /**
     * check the idList contains windowId or not.
     * 
     * @param windowId
     * @return true for container, false otherwise.
     */
    public boolean containsWindow(int windowId) {

        try {

            return windows.containsKey(windowId);
        } catch (Exception e) {

            e.printStackTrace();
        }

        return false;
    }

    /**
     * check last showed window and justify if it is fixed window .
     * 
     * @return true if it is fixed window, false otherwise
     */
    public boolean isTopWindowFixed() {

        // Stays -1 when the map is empty, so an empty container reports false.
        int lastWindowId = -1;

        for (Map.Entry<Integer, AbsWindow> entry : windows.entrySet()) {

            lastWindowId = entry.getKey();
        }

        return lastWindowId == 900000000;
    }

    /**
     * return the fixed window
     * 
     * @return
     */
    public AbsWindow getFixedWindow() {

        return getWindow(900000000);
    }

    /**
     * Null when the id is not registered.
     */
    public AbsWindow getWindow(int windowId) {

        return windows.get(windowId);
    }

}
