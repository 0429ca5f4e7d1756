package com.nornenex.account;

/**
 * The global settings under the names the book city, main screen and requests use; every member
 * reads or writes GlobalSettings.
 */
public class BookcityHelper {

    public static boolean isNetHttps() { return GlobalSettings.isNetHttps(); }
    public static void setNetHttps(boolean enable) { GlobalSettings.setNetHttps(enable); }
    public static boolean isApiHttps() { return GlobalSettings.isApiHttps(); }
    public static void setApiHttps(boolean enable) { GlobalSettings.setApiHttps(enable); }

    /** The API HTTPS flag; a failed request clears it. */
    public static boolean isHttpsEnabled() { return isApiHttps(); }
    public static void setHttpsEnabled(boolean enable) { setApiHttps(enable); }

    /** The xxsyinvite header value; null when none has been saved. */
    public static String getInviteCode() { return GlobalSettings.getShareInvite(); }
    /** The sharevisible header value; null when none has been saved. */
    public static String getShareVisibility() { return GlobalSettings.getShareVisible(); }

    public static void setReadCheerTxt(String value) { GlobalSettings.setReadCheerHint(value); }

    /** Keeps a deep-link URL until the main screen opens it. */
    public static void handleUrl(String url) { setPendingUrl(url); }
    public static void setPendingUrl(String url) { GlobalSettings.setWebLauncherParams(url); }
    /** Empty string when no URL is pending. */
    public static String getPendingUrl() { return GlobalSettings.getWebLauncherParams(); }

    public static void hideRecommend() { GlobalSettings.resetRemoveRecommendBook(); }
    public static boolean isShareOpened() { return GlobalSettings.isRecommendIntoHis(); }
    public static void markShared() { GlobalSettings.markRecommendIntoHis(); }

    public static String getSavedDeviceId() { return GlobalSettings.getDeviceId(); }
    public static void saveDeviceId(String deviceId) { GlobalSettings.setDeviceId(deviceId); }
    public static String getSavedDate() { return GlobalSettings.getSavedDate(); }
    public static void saveDate(String date) { GlobalSettings.setSavedDate(date); }
    public static String getWelfareDate() { return GlobalSettings.getWelfareDate(); }
    public static String getNewUserDate() { return GlobalSettings.getNewUserDate(); }
    public static void saveNewUserDate(String date) { GlobalSettings.setNewUserDate(date); }
}
