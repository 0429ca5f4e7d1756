/*
 * Exposes app id, key and secret lookups and a signature check that are implemented in the
 * UiControl native library. Each one-argument overload fills in the second argument from
 * NetworkUtil.getKey() and then calls the native method.
 */
package com.nornenex.filemanager.jni;

import com.tencent.tinker.lib.library.TinkerLoadLibrary;
import com.nornenex.account.NetworkUtil;
import com.nornenex.app.AppManager;

public class Security
{
  static
  {
    // Uses the same load order as ScanTool: Tinker's ARM loader first, then System.loadLibrary if
    // that throws.
    try {
      TinkerLoadLibrary.loadArmLibrary(AppManager.getContext(), "UiControl");
    } catch (Throwable e) {
      System.loadLibrary("UiControl");
      e.printStackTrace();
    }
  }

  public static native String getAppId(String packageName, String key);

  public static native String getAppKey(String packageName, String key);

  public static native String getAppSecret(String packageName, String key);

  public static native boolean verifySinature(String sinature);

  public static boolean verifySinature() {
    return verifySinature(NetworkUtil.getKey());
  }

  public static String getAppId(String packageName) {
    return getAppId(packageName, NetworkUtil.getKey());
  }

  public static String getAppKey(String packageName) {
    return getAppKey(packageName, NetworkUtil.getKey());
  }

  public static String getAppSecret(String packageName) {
    return getAppSecret(packageName, NetworkUtil.getKey());
  }
}
