/*
 * Remembers one Wi-Fi name under the "wifi" key of the private "setting" preferences file.
 * saveWifi writes it, handleWifiInfo just forwards to saveWifi, and getWifi reads it back.
 * clearWifi removes only that key and leaves any other values in the "setting" file untouched.
 */
package com.nornenex.account;

import android.content.Context;
import android.content.SharedPreferences;

public class WifiInfoHandler {
    // property key
    private final static String PREFS_NAME = "setting";
    private final static String KEY_WIFI = "wifi";
    
    public static void saveWifi(Context ct, String wifiName) {
        // 如果Wifi名称为空，不保存
        if (ct == null || wifiName.isEmpty()) {
            return;
        }
        
        SharedPreferences.Editor editor = ct.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_WIFI, wifiName);
        editor.commit();
    }

    public static void handleWifiInfo(Context ct, String wifiName) { saveWifi(ct, wifiName); }

    /**
     * 获取Wifi名称
     * @param ct  上下文
     * @return    Wifi名称，未保存时为字符串"null"，ct为null时返回null。
     */
    public static String getWifi(Context ct) {
        if (ct == null) {
            return null;
        }
        SharedPreferences prefs = ct.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // After clearWifi the key is gone, so this returns the default again.
        return prefs.getString(KEY_WIFI, "null");
    }
    
    public static void clearWifi(Context ct) {
        if (ct == null) {
            return;
        }
        SharedPreferences.Editor editor = ct.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.remove(KEY_WIFI);
        editor.commit();
    }
}
