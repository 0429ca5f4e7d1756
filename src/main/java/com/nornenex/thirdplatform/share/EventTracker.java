package com.nornenex.thirdplatform.share;

/**
 * Events, under the name the login screens use: the same calls as UmengAnalytics.
 */
public class EventTracker extends UmengAnalytics {
}
