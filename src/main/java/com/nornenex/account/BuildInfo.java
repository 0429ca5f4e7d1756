/*
 * Compile-time constants for this build: a release, non-debug build with version code 100 and
 * version name "1.0", plus an application id and a flavor string.
 */
package com.nornenex.account;

public final class BuildInfo {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nornenex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "all";
  public static final String LIB_VERSION = "1.0";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "1.0";
  public static final String BASE_APK_NOTE = "I am the base apk";
  public static final String SUFFIX = "";
}
