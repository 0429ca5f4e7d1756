package com.nornenex.thirdplatform.share;

/**
 * Page statistics, under the name the reader's base activities use: the same calls as UmengAnalytics.
 */
public class StatsAgent extends UmengAnalytics {
}
