/*
 * Stores app-wide flags and small values in the private "gloable_setting" preferences file, one
 * key per setting. Each setter opens an editor, writes one value and commits synchronously. Each
 * getter reads the same key with a fixed default, so callers get a usable value before anything is
 * saved. Counters and dates are kept as strings, leaving parsing and comparison to callers.
 * Nothing is cached: every call goes back to the preferences obtained from
 * AppManager.getContext().
 */
package com.nornenex.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornenex.app.AppManager;

public class GlobalSettings {
    // property key
    private final static String PREFS_NAME = "gloable_setting";
    private final static String KEY_IS_NET_HTTPS = "is_net_https";
    private final static String KEY_IS_API_HTTPS = "is_api_https";
    private final static String KEY_SHARE_INVITE = "share_invite";
    private final static String KEY_RECOMMEND_INTO_HIS = "recommend_into_his";
    private final static String KEY_SHARE_DIALOG_TIMES = "share_dialog_times";
    private final static String KEY_REWARD_DIALOG_TIMES = "reward_dialog_times";
    private final static String KEY_REMOVE_RECOMMEND_BOOK = "remove_recommend_book";
    private final static String KEY_LOAD_COUNT = "load_count";
    private static final String KEY_READ_CHEER_HINT = "read_cheer_hint";
    private final static String KEY_WEB_LAUNCHER_PARAMS = "web_launcher_params";     
    private final static String KEY_SHARE_VISIBLE = "share_visible";
    private final static String KEY_DEVICE_ID = "device_id";
    private final static String KEY_SAVED_DATE = "saved_date";
    private final static String KEY_WELFARE_DATE = "welfare_date";
    private final static String KEY_NEW_USER_DATE = "new_user_date";
    private final static String KEY_RETRY_PENDING = "retry_pending";
    
    // 设置是否开启net https
    public static void setNetHttps(boolean enable) {
        // commit() is synchronous and returns whether the write succeeded; that result is dropped
        // here, as it is in every setter in this class.
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_IS_NET_HTTPS, enable);
        editor.commit();
    }

    // 获取是否开启net https,默认是FALSE，不使用https
    public static boolean isNetHttps() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_IS_NET_HTTPS, false);
    }
    
    // 设置是否开启api https
    public static void setApiHttps(boolean enable) {
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_IS_API_HTTPS, enable);
        editor.commit();
    }
    
    // 获取是否开启api https,默认是FALSE，不使用https
    public static boolean isApiHttps() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_IS_API_HTTPS, false);
    }
    
    // 设置分享邀请
    public static void setShareInvite(String invite) {
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_SHARE_INVITE, invite);
        editor.commit();
    }

    // 获取分享邀请
    public static String getShareInvite() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default is null rather than "", so callers must null-check before using the invite.
        return prefs.getString(KEY_SHARE_INVITE, null);
    }
    
    /**
     * The count is stored as a string, so callers convert it themselves; reading it before any
     * write gives "0".
     */
    public static void setShareDialogTimes(String share) {
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_SHARE_DIALOG_TIMES, share);
        editor.commit();
    }

    public static String getShareDialogTimes() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_SHARE_DIALOG_TIMES, "0");
    }
    
    /**
     * Uses the same string-counter scheme as setShareDialogTimes, under its own key and with the
     * same "0" default.
     */
    public static void setRewardDialogTimes(String reward) {
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_REWARD_DIALOG_TIMES, reward);
        editor.commit();
    }

    public static String getRewardDialogTimes() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_REWARD_DIALOG_TIMES, "0");
    }
    
    /**
     * One-way flag: nothing in this class writes false to this key, so within this class it can
     * only go from false to true.
     */
    public static void markRecommendIntoHis() {
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_RECOMMEND_INTO_HIS, true);
        editor.commit();
    }
    
    public static boolean isRecommendIntoHis() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_RECOMMEND_INTO_HIS, false);
    }
    
    /**
     * Writes "0", while getRemoveRecommendBook defaults to "1". The getter therefore reports "1"
     * until this reset has run once and "0" after it, since this class has no other writer for the
     * key.
     */
    public static void resetRemoveRecommendBook() {
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_REMOVE_RECOMMEND_BOOK , "0");
        editor.commit();
    }
    
    public static String getRemoveRecommendBook() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_REMOVE_RECOMMEND_BOOK, "1");
    }
    
    /**
     * Stores the string unchanged, with no parsing or range check, so any non-numeric text comes
     * back as is from getLoadCount.
     */
    public static void setLoadCount(String loadCount) {
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_LOAD_COUNT , loadCount);
        editor.commit();
    }
    
    public static String getLoadCount() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_LOAD_COUNT, "0");
    }

    public static void setReadCheerHint(String value) {
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_READ_CHEER_HINT , value);
        editor.commit();
    }
    
    /**
     * Defaults to "", so an empty stored hint and an unset key look the same to callers.
     */
    public static String getReadCheerHint() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_READ_CHEER_HINT, "");
    }
    
    /**
     * Stores the parameter string unchanged; getWebLauncherParams returns "" until this has been
     * called.
     */
    public static void setWebLauncherParams(String params) {
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_WEB_LAUNCHER_PARAMS , params);
        editor.commit();
    }
    
    public static String getWebLauncherParams() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_WEB_LAUNCHER_PARAMS, "");
    }
    
    /**
     * The sharevisible header value; null when none has been saved, like getShareInvite.
     */
    public static String getShareVisible() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_SHARE_VISIBLE, null);
    }
    
    public static void setDeviceId(String deviceId) {
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_DEVICE_ID, deviceId);
        editor.commit();
    }
    
    /**
     * Returns "" until setDeviceId stores an id, so an empty result means no id, or an empty one,
     * has been saved.
     */
    public static String getDeviceId() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_DEVICE_ID, "");
    }
    
    /**
     * No date format is enforced; getSavedDate returns exactly the string given here.
     */
    public static void setSavedDate(String date) {
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_SAVED_DATE, date);
        editor.commit();
    }
    
    /**
     * Empty string when unset, so callers can compare it without a null check.
     */
    public static String getSavedDate() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_SAVED_DATE, "");
    }
    
    /**
     * Null when unset, meaning the welfare has never been taken.
     */
    public static String getWelfareDate() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_WELFARE_DATE, null);
    }
    
    /**
     * The new-user date uses the same empty-string default as the saved date, unlike the welfare
     * date, which defaults to null.
     */
    public static void setNewUserDate(String date) {
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_NEW_USER_DATE, date);
        editor.commit();
    }
    
    public static String getNewUserDate() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_NEW_USER_DATE, "");
    }
    
    /**
     * Because isRetryPending defaults to true, storing true cannot be told apart from never having
     * stored anything; only false changes what it reports.
     */
    public static void setRetryPending(boolean pending) {
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_RETRY_PENDING, pending);
        editor.commit();
    }
    
    /**
     * True until setRetryPending(false), so a failed web page load is retried once.
     */
    public static boolean isRetryPending() {
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_RETRY_PENDING, true);
    }
}
