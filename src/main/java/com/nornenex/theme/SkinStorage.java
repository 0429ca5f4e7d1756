/*
 * Persists the current skin's settings in the private SharedPreferences file "skin" and reads them
 * back with defaults. saveSkin writes seven Entity.Skin fields under fixed keys, loadSkin rebuilds
 * a Skin from those keys, and the single-field getters read the same keys one at a time.
 * putSetting and getSetting store arbitrary string keys in the same file. Every write uses
 * commit(), so it completes synchronously before the method returns. Like SkinLoader, it is a
 * singleton that keeps the first Context it is given.
 */
package com.nornenex.theme;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornenex.app.webservice.Entity;
import com.nornenex.account.Logger;

public class SkinStorage {
    static private final Logger.LogConfig logConfig = new Logger.LogConfig(){

        @Override
        public String tag() {
            return SkinStorage.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private Context context;



    private SkinStorage(Context context) {
        this.context = context;
    }

    private static SkinStorage instance;

    public static SkinStorage getInstance(Context context) {
        if (instance == null) {
            instance = new SkinStorage(context);
        }
        return instance;
    }

    /**
     * A null string field is stored as a removal, per SharedPreferences, so the next loadSkin
     * returns that field's default.
     */
    public void saveSkin(Entity.Skin theme) {
        SharedPreferences.Editor editor = context.getSharedPreferences("skin", Context.MODE_PRIVATE).edit();
        editor.putString("skin_name", theme.Name);
        editor.putInt("skin_level", theme.Level);
        editor.putBoolean("skin_enable", theme.Enable);
        editor.putString("skin_color", theme.SkinColor);
        editor.putString("skin_english_name", theme.EnglishName);
        editor.putString("skin_version", theme.SkinVersion);
        editor.putString("apk_version", theme.ApkVersion);

        editor.commit();
    }

    public Entity.Skin loadSkin() {
        Logger.info(logConfig, "readSkinResourcePath");
        Entity.Skin skin = new Entity.Skin();
        SharedPreferences settings = context.getSharedPreferences("skin", Context.MODE_PRIVATE);
        // Missing keys fall back to name "xxsy", level 1, disabled, color "4FC2F1", English name
        // "xxsy" and both versions "1.0", so an empty file yields that skin.
        skin.Name = settings.getString( "skin_name" , "xxsy");
        skin.Level = settings.getInt( "skin_level" , 1);
        skin.Enable = settings.getBoolean("skin_enable" ,false);
        skin.SkinColor = settings.getString( "skin_color" , "4FC2F1");
        skin.EnglishName = settings.getString( "skin_english_name" , "xxsy");

        skin.SkinVersion = settings.getString("skin_version" , "1.0");
        skin.ApkVersion = settings.getString( "apk_version" , "1.0");
        return skin;
    }

    /**
     * Removes every key saveSkin writes, plus the entry named skinKey unless it equals "xxsy";
     * afterwards loadSkin returns its defaults.
     */
    public void clearSkin(String skinKey){
        SharedPreferences.Editor editor = context.getSharedPreferences("skin", Context.MODE_PRIVATE).edit();
        editor.remove("skin_name");
        editor.remove("skin_level");
        editor.remove("skin_enable");
        editor.remove("skin_color");
        editor.remove("skin_english_name");

        editor.remove("skin_version");
        editor.remove("skin_name");
        editor.remove("apk_version");

        if(!"xxsy".equals(skinKey)){
            editor.remove(skinKey);
        }

        editor.commit();
    }

    public String getSkinColor() {
        SharedPreferences settings = context.getSharedPreferences("skin", Context.MODE_PRIVATE);
        // Defaults to "ffffff" when unset, unlike loadSkin, which falls back to "4FC2F1".
        String skinColor = settings.getString( "skin_color" , "ffffff");
        return skinColor;
    }

    public String getSkinName() {
        SharedPreferences settings = context.getSharedPreferences("skin", Context.MODE_PRIVATE);
        String skinName = settings.getString( "skin_name" , "xxsy");
        return skinName;
    }

    public String getSkinEnglishName() {
        SharedPreferences settings = context.getSharedPreferences("skin", Context.MODE_PRIVATE);
        String skinEnglishName = settings.getString( "skin_english_name" , "xxsy");
        return skinEnglishName;
    }

    public boolean isSkinEnabled() {
        SharedPreferences settings = context.getSharedPreferences("skin", Context.MODE_PRIVATE);
        return settings.getBoolean("skin_enable" ,false);
    }

    /**
     * Shares the "skin" file with the fixed keys, so a key such as "skin_name" overwrites the
     * saved skin field.
     */
    public void putSetting(String key , String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("skin", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getSetting(String key) {
        SharedPreferences settings = context.getSharedPreferences("skin", Context.MODE_PRIVATE);
        // Unset keys read as "1.0", the same default loadSkin uses for the version fields.
        return settings.getString(key,  "1.0");
    }


}
