// Stand-in for the Flurry analytics SDK's FlurryAgent. Analytics is a service that is not rebuilt
// here: a session lives in this process only, and events are kept in memory.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    private static boolean sessionActive;
    /** What the agent has been given, in order; nothing is sent anywhere. */
    public static final List<String> events = new ArrayList<>();
    public static final Map<String, String> properties = new HashMap<>();

    /** Starts a session and tells the listener. */
    public static void init(Context context, FlurryAgentListener listener) {
        sessionActive = true;
        listener.onSessionStarted();
    }

    public static void logEvent(String event, Map<String, String> params) {
        events.add(event + params);
    }

    public static void addSessionProperty(String name, String value) {
        properties.put(name, value);
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void endSession() {
        sessionActive = false;
    }
}
