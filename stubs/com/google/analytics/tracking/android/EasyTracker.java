/*
 * Stand-in for Google Analytics v3's EasyTracker (an analytics service): screens
 * started and events sent are recorded here, on this device, in hits.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EasyTracker {

    private static EasyTracker instance;

    /** Each hit as sent: an event's fields, or "screen" with the started activity's class. */
    public final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        hits.add(java.util.Collections.singletonMap("screen", activity.getClass().getName()));
    }

    /**
     * Records nothing, unlike EasyTracker, which ends the activity's tracking here.
     */
    public void activityStop(Activity activity) {
    }

    public void send(Map<String, String> params) {
        hits.add(params);
    }
}
