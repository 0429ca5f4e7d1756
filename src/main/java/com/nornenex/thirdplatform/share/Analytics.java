package com.nornenex.thirdplatform.share;

import android.content.Context;

/**
 * Page statistics, under the name ReadActivity uses; see UmengAnalytics.
 */
public class Analytics {

    public static void onPageStart(Context context) {
        UmengAnalytics.onPageStart(context);
    }

    public static void onPageEnd(Context context) {
        UmengAnalytics.onPageEnd(context);
    }

    public static void onResume(Context context) {
        UmengAnalytics.onResume(context);
    }

    public static void onPause(Context context) {
        UmengAnalytics.onPause(context);
    }
}
