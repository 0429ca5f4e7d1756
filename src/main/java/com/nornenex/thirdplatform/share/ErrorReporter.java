package com.nornenex.thirdplatform.share;

/**
 * Error reports, under the name DatabaseHelper uses: the same calls as UmengAnalytics.
 */
public class ErrorReporter extends UmengAnalytics {
}
