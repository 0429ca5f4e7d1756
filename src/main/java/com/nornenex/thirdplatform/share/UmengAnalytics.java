package com.nornenex.thirdplatform.share;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.nornenex.app.AppManager;

/**
 * 友盟统计: the app's statistics calls. ErrorReporter, EventTracker, StatsAgent and Analytics
 * are other names for the same calls and delegate here.
 */
public class UmengAnalytics {

    public static void init() {
        MobclickAgent.init(AppManager.getContext());
    }

    public static void onEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    public static void reportError(Context context, String error) {
        MobclickAgent.reportError(context, error);
    }

    /**
     * Called right before the app kills its own process.
     */
    public static void onKillProcess(Context context) {
        MobclickAgent.onKillProcess(context);
    }

    /**
     * The page is named by the class of the screen.
     */
    public static void onPageStart(Context context) {
        MobclickAgent.onPageStart(context.getClass().getSimpleName());
    }

    public static void onPageEnd(Context context) {
        MobclickAgent.onPageEnd(context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    /**
     * @param provider login type, e.g. QQLogin, WXLogin
     * @param userId   the user id as it is to be counted
     */
    public static void onProfileSignIn(String provider, String userId) {
        MobclickAgent.onProfileSignIn(provider, userId);
    }

    public static void onProfileSignOff() {
        MobclickAgent.onProfileSignOff();
    }
}
