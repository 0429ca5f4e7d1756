/*
 * Wraps an Android Dialog that slides up from the bottom of the screen at full width, built lazily
 * from a subclass-supplied content view the first time show() runs. The window setup, back-key
 * handling and cancel cleanup all live in setupDialog; show, dismiss, isShowing and setCancelable
 * act on that single dialog and return quietly when the activity is gone or finishing. A cancel
 * clears both the dialog and activity references, after which show() does nothing. A separate
 * LoadingDialog is created on first use and reused for progress messages.
 */
package com.nornenex.app.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.nornenex.account.R;
import com.nornenex.view.autolayout.LoadingDialog;

public class BaseDialog {

    /**
     * Cleared by the cancel listener, so it also serves as the "already torn down" flag checked by
     * dismiss().
     */
    protected Activity activity;
    protected Dialog dialog;
    /**
     * Subclasses must assign this before the first show(), because setupDialog reads it at that
     * moment.
     */
    protected View contentView;
    protected LoadingDialog loadingView = null;

    public BaseDialog(Activity activity) {
        this.activity = activity;
    }

    private boolean isActivityAlive() {
        return !(activity == null || activity.isFinishing());
    }

    /**
     * Called only from show() while dialog is null, so the window is configured once per instance.
     */
    protected void setupDialog() {
        dialog = new Dialog(activity, R.style.bottom_dialog);
        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        WindowManager m = activity.getWindowManager();
        WindowManager.LayoutParams p = window.getAttributes();
        DisplayMetrics d = new DisplayMetrics();
        m.getDefaultDisplay().getMetrics(d);
        // Push the dialog to the bottom of the screen, full width
        p.y = d.heightPixels;
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(p);
        window.setWindowAnimations(R.style.Animation_menuAnim);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Both the down and up events of BACK are consumed, so the Dialog's default back
                // handling never runs; dismissal happens only on release. MENU is swallowed
                // entirely.
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK: {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        BaseDialog.this.dismiss();
                    }
                    return true;
                }
                case KeyEvent.KEYCODE_MENU: {
                    return true;
                }
                }
                return false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                try {
                    // When the activity is finishing, the references are left in place and the
                    // method returns without clearing them.
                    if (!isActivityAlive()) {
                        return;
                    }

                    if (dialog != null) {
                        dialog = null;
                    }
                    if (activity != null) {
                        activity = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void show() {
        try {
            if (!isActivityAlive()) {
                return;
            }

            // After a cancel, activity is null as well, so the liveness check above returns first
            // and no new dialog is built.
            if (dialog == null) {
                setupDialog();
            }

            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both before the first show() and after a cancel has cleared the dialog.
     */
    public boolean isShowing() {
        try {
            if (dialog != null) {
                return dialog.isShowing();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setCancelable(boolean cancelable) {
        try {
            if (!isActivityAlive()) {
                return;
            }

            // Before the first show() the dialog does not exist yet, so the setting is dropped
            // rather than remembered.
            if (dialog != null) {
                dialog.setCancelable(cancelable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    public final void dismiss() {
        try {
            // Only a null activity stops this, not a finishing one, so the dialog can still be
            // cancelled while the activity shuts down; cancel() then runs the cancel listener set
            // up in setupDialog.
            if (activity == null) {
                return;
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a fixed message through the same lazily created loading dialog.
     */
    protected void showShareLoading() {
        showLoading("分享中...");
    }

    protected void showLoading(int messageId) {
        // One LoadingDialog per instance is created on first use and reused by both overloads.
        if (loadingView == null) {
            loadingView = new LoadingDialog(activity);
        }
        loadingView.showLoading(messageId);
    }

    protected void showLoading(String message) {
        if (loadingView == null) {
            loadingView = new LoadingDialog(activity);
        }
        loadingView.showLoading(message);
    }

    protected void hideLoading() {
        // Cancels only a visible loading dialog, so calling this without a prior showLoading is
        // harmless.
        if (loadingView != null && loadingView.isShowing()) {
            loadingView.cancel();
        }
    }
}
