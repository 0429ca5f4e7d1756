package com.nornenex.thirdplatform.share;

/**
 * Page statistics, under the name ReadActivity uses: the same calls as UmengAnalytics.
 */
public class Analytics extends UmengAnalytics {
}
