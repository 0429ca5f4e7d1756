/* Stand-in for the Umeng analytics SDK (not served by any registry): the statistics calls the
 * app's wrapper (thirdplatform.share.UmengAnalytics) makes. There is no statistics service in
 * this build; each call is written to the device log only. */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void init(Context context) {
        Log.d(TAG, "init");
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event: " + eventId);
    }

    public static void reportError(Context context, String error) {
        Log.d(TAG, "error: " + error);
    }

    /** Nothing is kept in memory, so nothing is lost when the process is killed. */
    public static void onKillProcess(Context context) {
        Log.d(TAG, "kill process");
    }

    public static void onPageStart(String pageName) {
        Log.d(TAG, "page start: " + pageName);
    }

    public static void onPageEnd(String pageName) {
        Log.d(TAG, "page end: " + pageName);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume: " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause: " + context.getClass().getName());
    }

    public static void onProfileSignIn(String provider, String userId) {
        Log.d(TAG, "sign in: " + provider);
    }

    public static void onProfileSignOff() {
        Log.d(TAG, "sign off");
    }
}
