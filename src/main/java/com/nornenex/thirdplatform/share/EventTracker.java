package com.nornenex.thirdplatform.share;

import android.content.Context;

/**
 * Events, under the name the login screens use; see UmengAnalytics.
 */
public class EventTracker {

    public static void onEvent(Context context, String eventId) {
        UmengAnalytics.onEvent(context, eventId);
    }
}
