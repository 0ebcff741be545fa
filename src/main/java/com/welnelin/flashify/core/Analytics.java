/*
 * Sends analytics events through the EasyTracker bound to App.context, so App.context must be set
 * before the first event is sent.
 */
package com.welnelin.flashify.core;

import com.google.analytics.tracking.android.EasyTracker;
import com.welnelin.flashify.App;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    public static void sendEvent(String category, String action, String label, Long value) {
        Map<String, String> event = new HashMap<>();
        event.put("category", category);
        event.put("action", action);
        event.put("label", label);
        // A null value stays null instead of becoming the text "null".
        event.put("value", value == null ? null : value.toString());
        EasyTracker.getInstance(App.context).send(event);
    }
}
