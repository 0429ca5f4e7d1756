/*
 * Collects device identity into static fields that stay empty strings until init runs. Each value
 * is URL-encoded as UTF-8 for use in request parameters.
 */
package com.nornenex.bookread.page;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.URLEncoder;

public class DeviceInfo {
    public static String deviceId = "";
    public static String manufacturer = "";
    public static String brand = "";
    public static String model = "";

    public static void init(Context context){
        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // The device names come first: reading the id may throw a SecurityException.
            manufacturer = URLEncoder.encode(Build.MANUFACTURER, "UTF-8");
            brand = URLEncoder.encode(Build.BRAND, "UTF-8");
            model = URLEncoder.encode(Build.MODEL, "UTF-8");
            deviceId = phoneMgr.getDeviceId();
            // An empty id becomes null, and any exception leaves the remaining fields at their
            // previous values.
            if(TextUtils.isEmpty(deviceId)) deviceId = null;
            else deviceId = URLEncoder.encode(deviceId, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True both for null and for the empty string.
     */
    public static boolean isDeviceIdEmpty(){
        return TextUtils.isEmpty(deviceId);
    }
}
