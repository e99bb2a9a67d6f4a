/*
 * Two logging entry points. The Firebase one only writes a debug line. The Flurry one sends an
 * event with two parameters while a Flurry session is active.
 */
package com.obvatra.ireface.utils;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Event logging. Firebase Analytics is not part of this build, so its events go to the log.
 */
public class FBTracking {

    private static final String TAG = "FBTracking";

    public static void LogEventFireBase(Activity activity, String event, String value, String category) {
        Log.d(TAG, "Firebase event " + event + " " + value + " " + category);
    }

    /**
     * Logged through Flurry while its session is active, otherwise to the log.
     */
    public static void LogEventFlurry(Activity activity, String event, String value, String category) {
        if (FlurryAgent.isSessionActive()) {
            Map<String, String> params = new HashMap<>();
            // Both strings travel as event parameters under the keys "value" and "category".
            params.put("value", value);
            params.put("category", category);
            FlurryAgent.logEvent(event, params);
        } else {
            // Without a session nothing reaches Flurry; the line goes to logcat under the
            // FBTracking tag.
            Log.d(TAG, "Flurry event " + event + " " + value + " " + category);
        }
    }
}
