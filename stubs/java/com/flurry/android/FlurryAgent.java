/*
 * Stand-in for the Flurry Analytics SDK (not served here): com.flurry.android.FlurryAgent.
 * Only the static calls the app makes. Nothing is sent anywhere; each call is written to
 * android.util.Log under the tag "FlurryAgent", and nothing is kept in memory besides the two
 * switches.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    /** setLogEnabled: whether the agent writes to the log at all. */
    private static volatile boolean sLogEnabled = true;
    /** setLogEvents: whether events are recorded. */
    private static volatile boolean sLogEvents = true;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setLogEvents(boolean logEvents) {
        sLogEvents = logEvents;
    }

    public static void setUserId(String userId) {
        log("setUserId: " + userId);
    }

    public static void init(Context context, String apiKey) {
        log("init: " + context.getPackageName());
    }

    public static void onStartSession(Context context) {
        log("onStartSession: " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        log("onEndSession: " + context.getClass().getName());
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        logEvent(eventId, parameters, false);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (sLogEvents) {
            log((timed ? "logEvent (timed): " : "logEvent: ") + eventId + " " + parameters);
        }
    }

    public static void endTimedEvent(String eventId) {
        if (sLogEvents) {
            log("endTimedEvent: " + eventId);
        }
    }

    private static void log(String message) {
        if (sLogEnabled) {
            Log.i(TAG, message);
        }
    }
}
