package com.nornenex.account;

import android.content.Context;

import com.nornenex.app.webservice.Entity;

/**
 * The logged-in user as callers name it; every member reads or writes UserInfoStore. A user id of
 * "0" means logged out. The id getters under other names (session key, token, user key, login
 * flag, ...) all return that user id.
 */
public class UserSession {

    public static String getUserId() {
        return UserInfoStore.getUserId();
    }

    public static String getUserId(Context ct) {
        return UserInfoStore.getUserId(ct);
    }

    public static String getSessionKey() { return getUserId(); }
    public static String getSessionKey(Context ct) { return getUserId(ct); }
    public static String getCurrentUserId() { return getUserId(); }
    public static String getCurrentUserId(Context ct) { return getUserId(ct); }
    public static String getUserIdString() { return getUserId(); }
    public static String getUserToken(Context ct) { return getUserId(ct); }
    public static String getToken(Context ct) { return getUserId(ct); }
    public static String getUserKey(Context ct) { return getUserId(ct); }
    public static String getSessionId(Context ct) { return getUserId(ct); }
    public static String getLoginFlag(Context ct) { return getUserId(ct); }

    /**
     * Never null; see UserInfoStore.loadUser for the defaults.
     */
    public static Entity.User getUser() {
        return UserInfoStore.loadUser();
    }

    public static Entity.User getCurrentUser() { return getUser(); }

    public static void saveUser(Context ct, Entity.User user) {
        UserInfoStore.saveUser(ct, user);
    }

    public static int getLevel(Context ct) {
        return UserInfoStore.getLevel(ct);
    }

    public static void updateNickName(Context ct, String nickName) {
        UserInfoStore.setNickName(ct, nickName);
    }

    /**
     * The value of the xxsysessioncode header: the stored session cookie ("0" when none is
     * stored), encoded like every other request field.
     */
    public static String encodeSessionCode(Context ct) {
        return NetworkUtil.encode(UserInfoStore.getCookie(ct));
    }

    public static String getSessionCode(Context ct) { return encodeSessionCode(ct); }

    /**
     * The stored cookie as it is saved, for the login log.
     */
    public static String describe(Context ct) {
        return UserInfoStore.getCookie(ct);
    }

    /**
     * The account balance (Entity.User.Account) as a number; 0 when it is not a number.
     */
    public static double getBalance() {
        try {
            return Double.parseDouble(getUser().Account);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
