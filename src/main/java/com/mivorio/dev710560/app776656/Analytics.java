package com.mivorio.dev710560.app776656;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Convenience class for tracking analytics.
 * 
 */
public final class Analytics {

	/**
	 * Record an activity transition.
	 * 
	 * @param activityType
	 *            Activity to record.
	 */
	public static void trackPageView(String activityType) {
		// Events are sent only while a session is active; otherwise the call does nothing.
		if (isSessionActive()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev710560.app776656");
			// A null or empty type is left out, so the event carries only the package name.
			if (activityType != null && !activityType.equals("")) {
				params.put("activity_type", activityType);
			}
			FlurryAgent.logEvent("page_view", params);
		}
	}

	/**
	 * Check if session data is active.
	 * 
	 * @return True if data is active.
	 */
	public static boolean isSessionActive() {
		return FlurryAgent.isSessionActive();
	}

	/**
	 * End an active analytics session.
	 */
	public static void endSession() {
		// Guarded so ending is only attempted while a session is active.
		if (isSessionActive()) {
			FlurryAgent.endSession();
		}
	}

	/**
	 * Log a banner ad call.
	 */
	public static void trackBannerAd() {
		if (isSessionActive()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev710560.app776656");
			FlurryAgent.logEvent("banner_ad", params);
		}
	}
}
