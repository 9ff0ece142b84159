// Stand-in for the Flurry analytics SDK's FlurryAgent (obfuscated name a). Analytics is a service
// that is not rebuilt here: a session lives in this process only, and events are kept in memory.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class a {
    private static boolean sessionActive;
    /** What the agent has been given, in order; nothing is sent anywhere. */
    public static final List<String> events = new ArrayList<>();
    public static final Map<String, String> properties = new HashMap<>();

    /** init: starts a session and tells the listener. */
    public static void a(Context context, b listener) {
        sessionActive = true;
        listener.a();
    }

    /** logEvent */
    public static void a(String event, Map<String, String> params) {
        events.add(event + params);
    }

    /** addSessionProperty */
    public static void a(String name, String value) {
        properties.put(name, value);
    }

    /** isSessionActive */
    public static boolean a() {
        return sessionActive;
    }

    /** endSession */
    public static void b() {
        sessionActive = false;
    }
}
