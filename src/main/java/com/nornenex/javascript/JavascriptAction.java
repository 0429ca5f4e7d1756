/*
 * Exposes Java methods to the scripts of the app's web pages; each @JavascriptInterface method
 * logs its name and posts the call through post to the main thread, where it reaches the matching
 * listener if one is set. Screens register listeners with the setters, and each field holds one
 * listener, so a second setter call replaces the first. setPageTrusted(false) switches forwarding
 * off: post checks the flag when the queued call runs, and download checks it when called.
 * download alone does its own work, fetching a file with FinalHttp and reporting through
 * OnDownloadListener.
 */
package com.nornenex.javascript;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.nornenex.account.Logger;
import com.nornenex.account.UrlConstants;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * The object the app's web pages reach as UrlConstants.JS_INTERFACE_NAME. Each method a page calls
 * has the name of the listener method it reaches; the call is passed to that listener on the UI
 * thread. A page may also have the bridge download a file, which reports its progress and end
 * through OnDownloadListener.
 */
public class JavascriptAction {
    private static final Logger.LogConfig LOG = new Logger.LogConfig() {
        @Override
        public String tag() {
            return JavascriptAction.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Result of an Alipay payment made in the page.
     */
    public interface OnAlipayListener {
        void payFailed();

        void paySuccess();
    }

    /**
     * The event page asks to close the screen or to go back.
     */
    public interface OnCloseHdongListener {
        void close();

        void goback();
    }

    /**
     * Progress and end of a download the page started (see download).
     */
    public interface OnDownloadListener {
        /**
         * From download, path is the absolute path of the saved file; from the page's own
         * finishDownload call it is whatever the page passes.
         */
        void finishDownload(String name, String path);

        /**
         * From download, progress and total are bytes received and expected, cast to int; from the
         * page they are the numbers it passes.
         */
        void downloading(int progress, int total, String name);
    }

    /**
     * The page shows or hides the screen's swipe layout.
     */
    public interface OnEnableSwipeLayoutListener {
        void enableSwipeLayout(boolean enable);
    }

    /**
     * The "more monthly" and "more free" links of the selection page.
     */
    public interface OnExcellentListener {
        void onMoreBaoyue();

        void onMoreFree();
    }

    /**
     * The password was recovered in the page.
     */
    public interface OnFindPWSuccessListener {
        void findPWSuccess();
    }

    /**
     * The nickname was changed in the page.
     */
    public interface OnModifyNickNameListener {
        void modifyNickName(String nickName);
    }

    /**
     * The generated user name was changed in the page.
     */
    public interface OnModifyUserNameListener {
        void modifySuccess(String oldName, String newName);
    }

    /**
     * A one-step registration finished in the page.
     */
    public interface OnOneKeyRegisterListener {
        void oneKeyRegister(String id, String name);
    }

    /**
     * The page's free trial (phone service) link was tapped.
     */
    public interface OnPhoneServiceListener {
        void phoneService(String phone);
    }

    /**
     * Result of a chapter purchase made in the page.
     */
    public interface OnPurchaseListener {
        void purchaseSuccess();

        void purchaseFailed();
    }

    /**
     * The page asks for a QQ sign-in, on the web or through the QQ app.
     */
    public interface OnQQLoginListener {
        void qqWebLogin(String url);

        void qqLogin();
    }

    /**
     * Result of a recharge made in the page.
     */
    public interface OnRechargeListener {
        void rechargeSuccess();

        void rechargeFailed();
    }

    /**
     * The page turns pull-to-refresh on or off.
     */
    public interface OnRefreshEnableListener {
        void setRefreshEnable(boolean enable);
    }

    /**
     * A registration finished in the page.
     */
    public interface OnRegisterSuccessListener {
        void registerSuccess();
    }

    /**
     * The page shows or hides the soft keyboard for one of its fields.
     */
    public interface OnStartKeyboardListener {
        void showKeyBoard(boolean show, String viewId);
    }

    /**
     * A third-party authorization finished in the page.
     */
    public interface OnThirdPartyAuthourListener {
        void authourize(String nickName, String headImgUrl, String openId, int type);
    }

    /**
     * The page asks for a WeChat sign-in.
     */
    public interface OnWXLoginListener {
        void wxLogin(String code, int from);
    }

    /**
     * The page signed the user in.
     */
    public interface OnWebLoginSuccess {
        void webLoginSuccess(String id, String session, int from);
    }

    private final Context context;
    /**
     * Pages call the bridge on a thread of the web view's own; listeners are called on this one.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One listener per kind of call; a null field means calls of that kind are logged and dropped.
     * Setters write them and the posted runnables read them on the main thread.
     */
    private OnAlipayListener alipayListener;
    private OnCloseHdongListener closeHdongListener;
    private OnDownloadListener downloadListener;
    private OnEnableSwipeLayoutListener enableSwipeLayoutListener;
    private OnExcellentListener excellentListener;
    private OnFindPWSuccessListener findPWSuccessListener;
    private OnModifyNickNameListener modifyNickNameListener;
    private OnModifyUserNameListener modifyUserNameListener;
    private OnOneKeyRegisterListener oneKeyRegisterListener;
    private OnPhoneServiceListener phoneServiceListener;
    private OnPurchaseListener purchaseListener;
    private OnQQLoginListener qqLoginListener;
    private OnRechargeListener rechargeListener;
    private OnRefreshEnableListener refreshEnableListener;
    private OnRegisterSuccessListener registerSuccessListener;
    private OnStartKeyboardListener startKeyboardListener;
    private OnThirdPartyAuthourListener thirdPartyAuthourListener;
    private OnWXLoginListener wxLoginListener;
    private OnWebLoginSuccess webLoginSuccess;

    public JavascriptAction(Context context) {
        this.context = context;
    }

    /**
     * Each setter replaces the listener held; passing null stops forwarding of that group of
     * calls.
     */
    public void setOnAlipayListener(OnAlipayListener listener) {
        this.alipayListener = listener;
    }

    public void setOnCloseHdongListener(OnCloseHdongListener listener) {
        this.closeHdongListener = listener;
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void setOnEnableSwipeLayoutListener(OnEnableSwipeLayoutListener listener) {
        this.enableSwipeLayoutListener = listener;
    }

    public void setOnExcellentListener(OnExcellentListener listener) {
        this.excellentListener = listener;
    }

    public void setOnFindPWSuccessListener(OnFindPWSuccessListener listener) {
        this.findPWSuccessListener = listener;
    }

    public void setOnModifyNickNameListener(OnModifyNickNameListener listener) {
        this.modifyNickNameListener = listener;
    }

    public void setOnModifyUserNameListener(OnModifyUserNameListener listener) {
        this.modifyUserNameListener = listener;
    }

    public void setOnOneKeyRegisterListener(OnOneKeyRegisterListener listener) {
        this.oneKeyRegisterListener = listener;
    }

    public void setOnPhoneServiceListener(OnPhoneServiceListener listener) {
        this.phoneServiceListener = listener;
    }

    public void setOnPurchaseListener(OnPurchaseListener listener) {
        this.purchaseListener = listener;
    }

    public void setOnQQLoginListener(OnQQLoginListener listener) {
        this.qqLoginListener = listener;
    }

    public void setOnRechargeListener(OnRechargeListener listener) {
        this.rechargeListener = listener;
    }

    public void setOnRefreshEnableListener(OnRefreshEnableListener listener) {
        this.refreshEnableListener = listener;
    }

    public void setOnRegisterSuccessListener(OnRegisterSuccessListener listener) {
        this.registerSuccessListener = listener;
    }

    public void setOnStartKeyboardListener(OnStartKeyboardListener listener) {
        this.startKeyboardListener = listener;
    }

    public void setOnThirdPartyAuthourListener(OnThirdPartyAuthourListener listener) {
        this.thirdPartyAuthourListener = listener;
    }

    public void setOnWXLoginListener(OnWXLoginListener listener) {
        this.wxLoginListener = listener;
    }

    public void setOnWebLoginSuccess(OnWebLoginSuccess listener) {
        this.webLoginSuccess = listener;
    }

    /** False while the web view shows a page outside the site: its calls are then dropped. */
    private volatile boolean pageTrusted = true;

    /**
     * May be called from any thread; the field is volatile so the bridge thread and the main
     * thread see the change.
     */
    public void setPageTrusted(boolean trusted) {
        this.pageTrusted = trusted;
    }

    /** Runs r on the UI thread, unless by then the page shown is outside the site. */
    private void post(final Runnable r) {
        // The flag is checked inside the posted runnable rather than before posting, so calls
        // already queued when it turns false are dropped as well.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pageTrusted) {
                    r.run();
                }
            }
        });
    }

    /**
     * Page-reported payment failure; reaches alipayListener.payFailed on the main thread, or
     * nothing when no listener is set.
     */
    @JavascriptInterface
    public void payFailed() {
        Logger.d(LOG, "payFailed");
        // Posting instead of calling directly keeps listener code, which may touch views, off the
        // background thread on which Android runs bridge calls.
        post(new Runnable() {
            @Override
            public void run() {
                // The field is read when the runnable runs, so a listener set or cleared between
                // the page call and that moment decides the outcome.
                if (alipayListener != null) {
                    alipayListener.payFailed();
                }
            }
        });
    }

    /**
     * Shares alipayListener with payFailed, so one listener object receives both outcomes.
     */
    @JavascriptInterface
    public void paySuccess() {
        Logger.d(LOG, "paySuccess");
        post(new Runnable() {
            @Override
            public void run() {
                if (alipayListener != null) {
                    alipayListener.paySuccess();
                }
            }
        });
    }

    /**
     * Does not close this object; it only asks the screen through closeHdongListener.close.
     */
    @JavascriptInterface
    public void close() {
        Logger.d(LOG, "close");
        post(new Runnable() {
            @Override
            public void run() {
                if (closeHdongListener != null) {
                    closeHdongListener.close();
                }
            }
        });
    }

    /**
     * Second method of the same listener; what going back means is up to the screen.
     */
    @JavascriptInterface
    public void goback() {
        Logger.d(LOG, "goback");
        post(new Runnable() {
            @Override
            public void run() {
                if (closeHdongListener != null) {
                    closeHdongListener.goback();
                }
            }
        });
    }

    /**
     * Lets the page report a finished download itself; it reaches the same
     * downloadListener.finishDownload as download's onSuccess, but through post and the page
     * check.
     */
    @JavascriptInterface
    public void finishDownload(final String name, final String path) {
        Logger.d(LOG, "finishDownload");
        post(new Runnable() {
            @Override
            public void run() {
                if (downloadListener != null) {
                    downloadListener.finishDownload(name, path);
                }
            }
        });
    }

    /**
     * Page-side progress; the numbers are passed on as they come, with no check that progress lies
     * within total.
     */
    @JavascriptInterface
    public void downloading(final int progress, final int total, final String name) {
        Logger.d(LOG, "downloading");
        post(new Runnable() {
            @Override
            public void run() {
                if (downloadListener != null) {
                    downloadListener.downloading(progress, total, name);
                }
            }
        });
    }

    /**
     * enable is captured as final so the queued runnable sees the value of this particular call.
     */
    @JavascriptInterface
    public void enableSwipeLayout(final boolean enable) {
        Logger.d(LOG, "enableSwipeLayout");
        post(new Runnable() {
            @Override
            public void run() {
                if (enableSwipeLayoutListener != null) {
                    enableSwipeLayoutListener.enableSwipeLayout(enable);
                }
            }
        });
    }

    /**
     * Both links of the selection page go to the one excellentListener; with no arguments, the
     * listener decides where to navigate.
     */
    @JavascriptInterface
    public void onMoreBaoyue() {
        Logger.d(LOG, "onMoreBaoyue");
        post(new Runnable() {
            @Override
            public void run() {
                if (excellentListener != null) {
                    excellentListener.onMoreBaoyue();
                }
            }
        });
    }

    /**
     * Second method of excellentListener, forwarded the same way as onMoreBaoyue.
     */
    @JavascriptInterface
    public void onMoreFree() {
        Logger.d(LOG, "onMoreFree");
        post(new Runnable() {
            @Override
            public void run() {
                if (excellentListener != null) {
                    excellentListener.onMoreFree();
                }
            }
        });
    }

    /**
     * No arguments; only the event itself is forwarded.
     */
    @JavascriptInterface
    public void findPWSuccess() {
        Logger.d(LOG, "findPWSuccess");
        post(new Runnable() {
            @Override
            public void run() {
                if (findPWSuccessListener != null) {
                    findPWSuccessListener.findPWSuccess();
                }
            }
        });
    }

    /**
     * nickName is forwarded as the page sent it, null included; any check is up to the listener.
     */
    @JavascriptInterface
    public void modifyNickName(final String nickName) {
        Logger.d(LOG, "modifyNickName");
        post(new Runnable() {
            @Override
            public void run() {
                if (modifyNickNameListener != null) {
                    modifyNickNameListener.modifyNickName(nickName);
                }
            }
        });
    }

    /**
     * Both names are forwarded in the order the page gives them.
     */
    @JavascriptInterface
    public void modifySuccess(final String oldName, final String newName) {
        Logger.d(LOG, "modifySuccess");
        post(new Runnable() {
            @Override
            public void run() {
                if (modifyUserNameListener != null) {
                    modifyUserNameListener.modifySuccess(oldName, newName);
                }
            }
        });
    }

    /**
     * id and name go to the listener unchanged.
     */
    @JavascriptInterface
    public void oneKeyRegister(final String id, final String name) {
        Logger.d(LOG, "oneKeyRegister");
        post(new Runnable() {
            @Override
            public void run() {
                if (oneKeyRegisterListener != null) {
                    oneKeyRegisterListener.oneKeyRegister(id, name);
                }
            }
        });
    }

    /**
     * The phone string is forwarded unchanged; acting on it is the listener's job.
     */
    @JavascriptInterface
    public void phoneService(final String phone) {
        Logger.d(LOG, "phoneService");
        post(new Runnable() {
            @Override
            public void run() {
                if (phoneServiceListener != null) {
                    phoneServiceListener.phoneService(phone);
                }
            }
        });
    }

    /**
     * Shares purchaseListener with purchaseFailed.
     */
    @JavascriptInterface
    public void purchaseSuccess() {
        Logger.d(LOG, "purchaseSuccess");
        post(new Runnable() {
            @Override
            public void run() {
                if (purchaseListener != null) {
                    purchaseListener.purchaseSuccess();
                }
            }
        });
    }

    /**
     * Failure outcome for the same purchaseListener.
     */
    @JavascriptInterface
    public void purchaseFailed() {
        Logger.d(LOG, "purchaseFailed");
        post(new Runnable() {
            @Override
            public void run() {
                if (purchaseListener != null) {
                    purchaseListener.purchaseFailed();
                }
            }
        });
    }

    /**
     * url is forwarded as given; the listener is what opens it.
     */
    @JavascriptInterface
    public void qqWebLogin(final String url) {
        Logger.d(LOG, "qqWebLogin");
        post(new Runnable() {
            @Override
            public void run() {
                if (qqLoginListener != null) {
                    qqLoginListener.qqWebLogin(url);
                }
            }
        });
    }

    /**
     * Shares qqLoginListener with qqWebLogin and carries no arguments.
     */
    @JavascriptInterface
    public void qqLogin() {
        Logger.d(LOG, "qqLogin");
        post(new Runnable() {
            @Override
            public void run() {
                if (qqLoginListener != null) {
                    qqLoginListener.qqLogin();
                }
            }
        });
    }

    /**
     * Shares rechargeListener with rechargeFailed.
     */
    @JavascriptInterface
    public void rechargeSuccess() {
        Logger.d(LOG, "rechargeSuccess");
        post(new Runnable() {
            @Override
            public void run() {
                if (rechargeListener != null) {
                    rechargeListener.rechargeSuccess();
                }
            }
        });
    }

    /**
     * Failure outcome for the same rechargeListener.
     */
    @JavascriptInterface
    public void rechargeFailed() {
        Logger.d(LOG, "rechargeFailed");
        post(new Runnable() {
            @Override
            public void run() {
                if (rechargeListener != null) {
                    rechargeListener.rechargeFailed();
                }
            }
        });
    }

    /**
     * enable is captured as final and passed on to refreshEnableListener.
     */
    @JavascriptInterface
    public void setRefreshEnable(final boolean enable) {
        Logger.d(LOG, "setRefreshEnable");
        post(new Runnable() {
            @Override
            public void run() {
                if (refreshEnableListener != null) {
                    refreshEnableListener.setRefreshEnable(enable);
                }
            }
        });
    }

    /**
     * No arguments; only the event is forwarded.
     */
    @JavascriptInterface
    public void registerSuccess() {
        Logger.d(LOG, "registerSuccess");
        post(new Runnable() {
            @Override
            public void run() {
                if (registerSuccessListener != null) {
                    registerSuccessListener.registerSuccess();
                }
            }
        });
    }

    /**
     * viewId is a name from the page and is not resolved here; the listener matches it to its
     * field.
     */
    @JavascriptInterface
    public void showKeyBoard(final boolean show, final String viewId) {
        Logger.d(LOG, "showKeyBoard");
        post(new Runnable() {
            @Override
            public void run() {
                if (startKeyboardListener != null) {
                    startKeyboardListener.showKeyBoard(show, viewId);
                }
            }
        });
    }

    /**
     * type is a plain int from the page; its meaning is left to the listener.
     */
    @JavascriptInterface
    public void authourize(final String nickName, final String headImgUrl, final String openId, final int type) {
        Logger.d(LOG, "authourize");
        post(new Runnable() {
            @Override
            public void run() {
                if (thirdPartyAuthourListener != null) {
                    thirdPartyAuthourListener.authourize(nickName, headImgUrl, openId, type);
                }
            }
        });
    }

    /**
     * code and from are forwarded unchanged.
     */
    @JavascriptInterface
    public void wxLogin(final String code, final int from) {
        Logger.d(LOG, "wxLogin");
        post(new Runnable() {
            @Override
            public void run() {
                if (wxLoginListener != null) {
                    wxLoginListener.wxLogin(code, from);
                }
            }
        });
    }

    /**
     * The log line records only the method name, not the id or session passed on to the listener.
     */
    @JavascriptInterface
    public void webLoginSuccess(final String id, final String session, final int from) {
        Logger.d(LOG, "webLoginSuccess");
        post(new Runnable() {
            @Override
            public void run() {
                if (webLoginSuccess != null) {
                    webLoginSuccess.webLoginSuccess(id, session, from);
                }
            }
        });
    }

    /**
     * Downloads url into the download folder under name (by default the last part of the URL),
     * reporting the bytes received and the saved file to OnDownloadListener.
     */
    @JavascriptInterface
    public void download(final String url, String name) {
        // Runs on the bridge thread; pageTrusted is checked only now, not when the download later
        // reports.
        if (TextUtils.isEmpty(url) || !pageTrusted) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            name = url.substring(url.lastIndexOf('/') + 1);
        }
        // getName keeps only the last path segment, so a name such as "a/b/c.txt" becomes "c.txt"
        // and the file lands directly in the download folder.
        final String fileName = new File(name).getName();
        // Plain concatenation, so downloadDirPath must end with a separator.
        final String path = UrlConstants.downloadDirPath + fileName;
        // Creates the folder and its parents before FinalHttp opens the target file.
        new File(UrlConstants.downloadDirPath).mkdirs();
        Logger.d(LOG, "download: " + url + " -> " + path);
        // Each call makes a new FinalHttp; unlike the page methods, its callbacks call
        // downloadListener directly rather than through post.
        new FinalHttp().download(url, path, true, new AjaxCallBack<File>() {
            @Override
            public void onLoading(long count, long current) {
                if (downloadListener != null) {
                    // count is the expected total and current the bytes so far, so they are passed
                    // in the order (received, total), each cast to int.
                    downloadListener.downloading((int) current, (int) count, fileName);
                }
            }

            @Override
            public void onSuccess(File file) {
                if (downloadListener != null) {
                    // Reports the short fileName with the absolute path of the file FinalHttp
                    // hands back.
                    downloadListener.finishDownload(fileName, file.getAbsolutePath());
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Failures are only logged; the listener gets no call, so progress simply stops
                // without a finish.
                Logger.e(LOG, "download failed: " + url + " " + errorNo + " " + strMsg);
            }
        });
    }
}
