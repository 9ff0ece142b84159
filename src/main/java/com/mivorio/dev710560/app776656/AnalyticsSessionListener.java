/*
 * When a Flurry session starts, tags the session with the app's package name and logs an
 * app_launch event that carries the same name as its only parameter.
 */
package com.mivorio.dev710560.app776656;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Callback that records the app launch event.
 */
final class AnalyticsSessionListener implements FlurryAgentListener {
	@Override
	public void onSessionStarted() {
		FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev710560.app776656");
		Map<String, String> map = new HashMap<String, String>();
		map.put("package_name", "com.mivorio.dev710560.app776656");
		FlurryAgent.logEvent("app_launch", map);
	}
}
