/*
 * Caches an update-check result in the private "VersionInfo" preferences file: an old and a new
 * app version, an old and a new patch version, and the update text. save writes a
 * WebWrapper.UpdateVersionInfo, and load rebuilds one, filling any missing version field from the
 * installed package. clear removes everything, so load falls back to those installed values.
 */
package com.nornenex.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nornenex.account.NetworkUtil;
import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.WebWrapper;

public class VersionInfoStore {
    // property key
    private final static String PREFS_NAME = "VersionInfo";
    private final static String KEY_OLDER_VERSION = "OlderVersion";
    private final static String KEY_NEW_VERSION = "NewVersion";
    private final static String KEY_OLDER_PATCH_VERSION = "OlderPatchVersion";
    private final static String KEY_NEW_PATCH_VERSION = "NewPatchVersion";
    private final static String KEY_UPDATE_INFO = "UpdateInfo";
    
    public static void save(WebWrapper.UpdateVersionInfo info) {
        // 如果版本信息为空，不保存
        if (info == null) {
            return;
        }
        
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        // Passing a null field to putString removes that key, so load later substitutes the
        // installed version for it.
        editor.putString(KEY_OLDER_VERSION, info.oldVersion);
        editor.putString(KEY_NEW_VERSION, info.version);
        editor.putString(KEY_OLDER_PATCH_VERSION, info.oldPatchVersion);
        editor.putString(KEY_NEW_PATCH_VERSION, info.patchVersion);
        editor.putString(KEY_UPDATE_INFO, info.updateContent);
        editor.commit();
    }

    public static WebWrapper.UpdateVersionInfo load() {
        // 找不到版本信息时，以apk包版本号为默认值
        String appVersion = null;
        String patchVersion = null;
        try {
            PackageInfo packageInfo = AppManager.getContext().getPackageManager()
                    .getPackageInfo(AppManager.getContext().getPackageName(), 0);
            appVersion = packageInfo.versionName;
            // Both defaults stay null if the package lookup throws, because the patch version is
            // read only after that lookup succeeds.
            patchVersion = NetworkUtil.getPatchVersion();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        WebWrapper.UpdateVersionInfo info = new WebWrapper.UpdateVersionInfo();
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With nothing stored and versionName "1.0", oldVersion and version both come back as
        // "1.0", so the two match until save stores different values.
        info.oldVersion = prefs.getString(KEY_OLDER_VERSION, appVersion);
        info.version = prefs.getString(KEY_NEW_VERSION, appVersion);
        info.oldPatchVersion = prefs.getString(KEY_OLDER_PATCH_VERSION, patchVersion);
        info.patchVersion = prefs.getString(KEY_NEW_PATCH_VERSION, patchVersion);
        info.updateContent = prefs.getString(KEY_UPDATE_INFO, "");
        
        return info;
    }

    public static void clear() {
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
    
    
}
