package com.nornenex.thirdplatform.share;

import android.content.Context;

/**
 * Page statistics, under the name the reader's base activities use; see UmengAnalytics.
 */
public class StatsAgent {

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
