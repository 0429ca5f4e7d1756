/*
 * Answers whether the app holds a given runtime permission. Below Android M it returns true
 * without checking. On M and later it reads the app's own targetSdkVersion and uses
 * Context.checkSelfPermission for targets of M or higher, or the support library's
 * PermissionChecker for lower targets. Debug lines go through Logger with a config whose mask is
 * LEVEL_NONE.
 */
package com.nornenex.account;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;

public class PermissionUtils {
    /**
     * With a LEVEL_NONE mask, the Logger.d calls in this class write nothing, whatever the global
     * level is.
     */
    private static final Logger.LogConfig logConfig = new Logger.LogConfig() {

        @Override
        public int logLevel() {
            return Logger.LEVEL_NONE;
        }

        @Override
        public String tag() {
            return "PermissionUtil";
        }
    };

    public static boolean selfPermissionGranted(Context context, String permission) {
        boolean hasPermission = true;
        // For Android < Android M, self permissions are always granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Used if the package lookup throws; 22 is below M, so a failed lookup leads to the
            // PermissionChecker branch.
            int targetSdkVersion = 22;
            try {
                targetSdkVersion = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).applicationInfo.targetSdkVersion;

                Logger.d(logConfig, "selfPermissionGranted: targetSdkVersion:" + targetSdkVersion);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= Android M, we can
                // use Context#checkSelfPermission
                hasPermission = (context.checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED);
            } else {
                // targetSdkVersion < Android M, we have to use PermissionChecker
                hasPermission = (PermissionChecker.checkSelfPermission(context, permission)
                        == PermissionChecker.PERMISSION_GRANTED);
            }
        }

        Logger.d(logConfig, "selfPermissionGranted: hasPermission:" + hasPermission);
        return hasPermission;
    }

    /**
     * Same result as selfPermissionGranted.
     */
    public static boolean hasPermission(Context context, String permission) { return selfPermissionGranted(context, permission); }

}
