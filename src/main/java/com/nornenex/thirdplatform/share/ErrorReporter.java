package com.nornenex.thirdplatform.share;

import android.content.Context;

/**
 * Error reports, under the name DatabaseHelper uses; see UmengAnalytics.
 */
public class ErrorReporter {

    public static void reportError(Context context, String error) {
        UmengAnalytics.reportError(context, error);
    }
}
