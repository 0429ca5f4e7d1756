/* Stand-in for the Tencent QQ Connect SDK (not served by any registry): QQ sign-in. This build
 * has no QQ client link, so login starts nothing and reports an error; no sign-in ever succeeds. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Tencent {

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** No session is held, so there is nothing to clear. */
    public void logout(Context context) {
    }

    /** Reports an error to the listener on the main thread; returns -1 (not started). */
    public int login(Activity activity, String scope, final IUiListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError(-1, "QQ login unavailable", "no QQ client link in this build"));
                }
            });
        }
        return -1;
    }

    /** False: no login was started, so no result belongs to one. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
