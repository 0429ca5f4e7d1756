/*
 * Wraps a native directory scanner: the constructor registers a JNIScanDirCallback with the native
 * side, and scanPath and getPathArray then run in the UiControl library.
 */
package com.nornenex.filemanager.jni;

import com.tencent.tinker.lib.library.TinkerLoadLibrary;
import com.nornenex.app.AppManager;

public class ScanTool
{
  static
  {
    // Tinker's ARM loader is tried first; if it throws, System.loadLibrary loads the library
    // instead.
    try {
      TinkerLoadLibrary.loadArmLibrary(AppManager.getContext(), "UiControl");
    } catch (Throwable e) {
      System.loadLibrary("UiControl");
      e.printStackTrace();
    }
  }

  public ScanTool(JNIScanDirCallback callback)
  {
    create(callback);
  }

  /**
   * 初始化回调
   */
  private native void create(JNIScanDirCallback callback);

  /**
   * 测试函数
   */
  public native String test(String str);

  /**
   * 扫描指定路径
   */
  public native void scanPath(String[] paths);

  /**
   * 获取文件目录数组
   * 
   * @param path
   *          - 目录
   */
  public native String[] getPathArray(String path);
}
