/*
 * Persists the logged-in user's profile, account balance and ticket counts in the private
 * "user_info" preferences file. saveUser writes a whole Entity.User in one commit and loadUser
 * rebuilds one with defaults for missing keys. The single-field getters and setters read or patch
 * individual keys of the same file, and clearUser wipes it. Methods that take a Context return
 * early on null, and the getters among them return a fixed fallback without touching storage. Each
 * key must be written and read with the same type, since SharedPreferences throws
 * ClassCastException when they differ.
 */
package com.nornenex.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.Entity;

public class UserInfoStore {
    // property key
    private final static String PREFS_NAME = "user_info";
    private final static String KEY_USER_NAME = "user_name";
    private final static String KEY_USER_ID = "user_id";
    private final static String KEY_IS_LOGIN = "is_login";
    private final static String KEY_MOBILE = "mobile";
    private final static String KEY_ACCOUNT = "account";
    private final static String KEY_FANS = "fans";
    private final static String KEY_MONTH_TICKETS = "month_tickets";
    private final static String KEY_IS_BIND_PHONE = "is_bind_phone";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_HAS_COMMENT_MEDAL = "has_comment_medal";
    private static final String KEY_HAS_MONTH_MEDAL = "has_month_medal";
    private static final String KEY_HAS_ZHENG_MEDAL = "has_zheng_medal";
    
    //评价是否送票
    private static final String KEY_ASSESS_GIVED = "assess_gived";
    private final static String KEY_NEXT_FANS = "next_fans";
    private final static String KEY_NEXT_ASS_CON = "next_ass_con";
    private final static String KEY_NEXT_MON_CON = "next_mon_con";
    private final static String KEY_COOKIE = "cookie";
    private static final String KEY_ASSESS_TICKETS = "assess_tickets";
    
    private final static String KEY_NICK_NAME = "nick_name";
    private final static String KEY_THIRD_LOGIN_METHOD = "third_login_method";
    /**
     * Shared "0", used as the default for id-like string fields and as the cookie value that
     * saveUser refuses to store.
     */
    private final static String ZERO_VALUE = "0";
    
    public static void saveUser(Context ct, Entity.User user) {
        // 如果用户信息为空，不保存
        if (ct == null || user == null) {
            return;
        }
        
        // All fields go into one editor and one commit. LevelUpSurplusFans is written with putLong
        // and must be read back with getLong, as loadUser does.
        SharedPreferences.Editor editor = ct.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_USER_NAME, user.Name);        
        editor.putString(KEY_USER_ID, user.Id);
        editor.putBoolean(KEY_IS_LOGIN, user.bLogin);
        editor.putString(KEY_MOBILE, user.Mobile);
        editor.putString(KEY_ACCOUNT, user.Account);
        editor.putString(KEY_FANS, user.Fans);
        editor.putInt(KEY_MONTH_TICKETS, user.Montickets);
        editor.putInt(KEY_ASSESS_TICKETS, user.Assesstickets);
        editor.putInt(KEY_IS_BIND_PHONE, user.IsBindingMobile);
        editor.putInt(KEY_LEVEL, user.Level);
        editor.putBoolean(KEY_HAS_COMMENT_MEDAL, user.bComMedal);
        editor.putBoolean(KEY_HAS_MONTH_MEDAL, user.bMonMedal);
        editor.putBoolean(KEY_HAS_ZHENG_MEDAL, user.bZhenMedal);
        editor.putBoolean(KEY_ASSESS_GIVED, user.AssessGived);
        editor.putLong(KEY_NEXT_FANS, user.LevelUpSurplusFans);
        editor.putInt(KEY_NEXT_ASS_CON, user.GiveAssessSurplusConsume);
        editor.putInt(KEY_NEXT_MON_CON, user.GiveNextMonSurplusConsume);
        editor.putString(KEY_NICK_NAME, user.Nickname); 
    	editor.putInt(KEY_THIRD_LOGIN_METHOD, user.loginMethod);
        // A null or "0" cookie is skipped rather than written, so the stored cookie survives a
        // save from a user object that carries none. Only setCookie, a later saveUser with a real
        // cookie, or clearUser changes it.
        if(user.cookie!=null&&!ZERO_VALUE.equals(user.cookie)){
        	editor.putString(KEY_COOKIE, user.cookie);
        }
        editor.commit();
    }
    
        
    /**
     * Reads through AppManager.getContext() rather than a passed Context, but uses the same file
     * name. The defaults describe a logged-out user: bLogin false, Id "0", Level 1, loginMethod -1
     * and cookie "unLogin".
     */
    public static Entity.User loadUser() {
        Entity.User user = new Entity.User();
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        user.Name = prefs.getString(KEY_USER_NAME, "");
        user.Id = prefs.getString(KEY_USER_ID, ZERO_VALUE);
        user.bLogin = prefs.getBoolean(KEY_IS_LOGIN, false);
        user.Mobile = prefs.getString(KEY_MOBILE, "");
        user.Account = prefs.getString(KEY_ACCOUNT, ZERO_VALUE);
        user.Fans = prefs.getString(KEY_FANS, ZERO_VALUE);
        user.Montickets = prefs.getInt(KEY_MONTH_TICKETS, 0);
        user.Assesstickets = prefs.getInt(KEY_ASSESS_TICKETS, 0);
        user.IsBindingMobile = prefs.getInt(KEY_IS_BIND_PHONE, 0);
        user.Level = prefs.getInt(KEY_LEVEL, 1);
        user.bComMedal = prefs.getBoolean(KEY_HAS_COMMENT_MEDAL, false);
        user.bMonMedal = prefs.getBoolean(KEY_HAS_MONTH_MEDAL, false);
        user.bZhenMedal = prefs.getBoolean(KEY_HAS_ZHENG_MEDAL, false);
        user.AssessGived = prefs.getBoolean(KEY_ASSESS_GIVED, false);
        user.GiveAssessSurplusConsume = prefs.getInt(KEY_NEXT_ASS_CON, 0);
        user.GiveNextMonSurplusConsume = prefs.getInt(KEY_NEXT_MON_CON, 0);
        user.LevelUpSurplusFans = prefs.getLong(KEY_NEXT_FANS, 0);
        // This default differs from getCookie, which falls back to "0" for the same missing key,
        // so what callers see for an absent cookie depends on which method they use.
        user.cookie = prefs.getString(KEY_COOKIE, "unLogin");
        user.Nickname = prefs.getString(KEY_NICK_NAME, "");        
        user.loginMethod = prefs.getInt(KEY_THIRD_LOGIN_METHOD, - 1);
        
        return user;
    }
        
    /**
     * Removes every key, so the next loadUser returns the logged-out defaults.
     */
    public static void clearUser() {
        AppManager.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
    
    public static int getLevel(Context ct) {
        if (ct == null) {
            return 1;
        }
    	SharedPreferences prefs = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return prefs.getInt(KEY_LEVEL, 1);
    }

    public static String getUserId() {
        SharedPreferences prefs = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        return prefs.getString(KEY_USER_ID, ZERO_VALUE);
    }
    
    /**
     * A null Context gives "0", the same value as an empty store, so callers cannot tell the two
     * apart.
     */
    public static String getUserId(Context ct) {
        if (ct == null) {
            return ZERO_VALUE;
        }
        SharedPreferences prefs = ct.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        return prefs.getString(KEY_USER_ID, ZERO_VALUE);
    }
    
    public static int getMonthTickets() {
    	SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return prefs.getInt(KEY_MONTH_TICKETS, 0);
    }
    
    /**
     * A null Context gives null, but a missing key gives "0"; callers must handle both.
     */
    public static String getCookie(Context ct) {
        if (ct == null) {
            return null;
        }
        
    	SharedPreferences prefs = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return prefs.getString(KEY_COOKIE, ZERO_VALUE);
    }
    
    public static void setCookie(Context ct, String cookie) {
        // Empty or null cookies are ignored, so this method cannot erase the cookie; clearUser
        // removes it.
        if (ct == null || TextUtils.isEmpty(cookie)) {
            return;
        }
        
        SharedPreferences.Editor editor = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_COOKIE, cookie);
        editor.commit();
    }
    
    public static void setNickName(Context ct, String nickName) {
        if (ct == null || TextUtils.isEmpty(nickName)) {
            return;
        }
        
        SharedPreferences.Editor editor = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_NICK_NAME, nickName);
        editor.commit();
    }
    
    /**
     * 修改用户账户信息
     * @param ct              上下文
     * @param account         账号余额
     * @param monthTickets    月票
     * @param assessTickets   评价票
     */
    public static void updateAccount(Context ct, String account, int monthTickets, int assessTickets) {
        // Patches only the three balance keys and leaves the rest of the profile as saveUser wrote
        // it. For example, updateAccount(ct, "12", 3, 1) changes the account, month tickets and
        // assessment tickets and nothing else.
        if (ct == null) {
            return;
        }
        SharedPreferences.Editor editor = ct.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_ACCOUNT, account);
        editor.putInt(KEY_MONTH_TICKETS, monthTickets);
        editor.putInt(KEY_ASSESS_TICKETS, assessTickets);
        editor.commit();
    }
    
    public static int getThirdLoginMethod(Context ct) {
    	// Returns -1 both for a null Context and when no value is stored, matching loadUser's
    	// default.
    	if(ct==null){
    		return - 1;
    	}
    	SharedPreferences prefs = ct.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    	return prefs.getInt(KEY_THIRD_LOGIN_METHOD, -1);
    }
}
