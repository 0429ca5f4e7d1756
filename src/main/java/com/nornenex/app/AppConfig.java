/*
 * Mutable static settings: a debug flag, label, scope, version name, build number and app version.
 */
package com.nornenex.app;

public class AppConfig {
    public static boolean debugMode;
    public static String baseApkLabel = "I am the base apk";
    public static String targetScope = "all";
    public static String versionName = "1.0";
    public static int buildNumber = 100;
    public static String appVersion = "1.0";
}
