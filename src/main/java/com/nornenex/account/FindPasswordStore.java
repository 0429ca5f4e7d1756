/*
 * Keeps a single user record for the password-recovery flow in the private "findpw_user_info"
 * preferences file. save writes every field of an Entity.FindPasswordUser, load builds a fresh
 * entity from the stored values, and clear empties the file. All methods reach the file through
 * AppManager.getContext(), so they share one store and need that context to be available.
 */
package com.nornenex.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornenex.app.AppManager;
import com.nornenex.app.webservice.Entity;

public class FindPasswordStore {
    // property key
    private final static String PREFS_NAME = "findpw_user_info";
    private final static String KEY_USER_NAME = "user_name";
    private final static String KEY_USER_ID = "user_id";
    private final static String KEY_MOBILE = "mobile";
    private final static String KEY_HIDE_MOBILE = "hide_mobile";
    private final static String KEY_IS_BIND_PHONE = "is_bind_phone";
    
    public static void save(Entity.FindPasswordUser entity) {
        if (entity == null) {
            return;
        }
        
        // All five values go into one editor and a single synchronous commit, so a reader never
        // sees half of a new record.
        SharedPreferences.Editor editor = AppManager.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_USER_NAME, entity.UserName);
        editor.putString(KEY_USER_ID, entity.Uid);
        editor.putString(KEY_MOBILE, entity.Mobile);
        editor.putString(KEY_HIDE_MOBILE, entity.HideMobile);
        editor.putInt(KEY_IS_BIND_PHONE, entity.IsBanding);
        editor.commit();
    }

    public static Entity.FindPasswordUser load() {
    	Entity.FindPasswordUser entity = new Entity.FindPasswordUser();
        SharedPreferences prefs = AppManager.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Missing keys fall back to empty strings, and to 0 for IsBanding, so after clear() load
        // still returns a non-null entity with blank fields.
        entity.UserName = prefs.getString(KEY_USER_NAME, "");
        entity.Uid = prefs.getString(KEY_USER_ID, "");
        entity.Mobile = prefs.getString(KEY_MOBILE, "");
        entity.HideMobile = prefs.getString(KEY_HIDE_MOBILE, "");
        entity.IsBanding = prefs.getInt(KEY_IS_BIND_PHONE, 0);
        return entity;
    }
    
    public static void clear() {
    	AppManager.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
    
    
    /**
     * Reads only the user id without building an entity and returns "" when nothing is stored, the
     * same fallback load uses.
     */
    public static String getUserId() {
    	SharedPreferences prefs = AppManager.getContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return prefs.getString(KEY_USER_ID, "");
    }
}
