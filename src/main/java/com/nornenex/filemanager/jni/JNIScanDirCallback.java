package com.nornenex.filemanager.jni;

/**
 * Passed to ScanTool's native create; its methods are called back from native code.
 */
public abstract interface JNIScanDirCallback
{
  
  /**
   * 扫描结束
   */
  public abstract void onScanEnd();
  
  /**
   * 扫描开始
   */
  public abstract void onScanStart();
  
  /**
   * 
   * 
   * @param path
   *          - 路径
   * @param name
   *          - 文件名称
   * @param parent
   *          - 父目录名
   * @param type
   *          - 类型
   * @param time
   *          - 修改时间（毫秒）
   * @param size
   *          - 大小（字节）
   */
  public abstract void onFind(String path, String name, String parent, int type, long time, long size);
}
