package com.mivorio.dev710560.app776656;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Callback that records the app launch event.
 */
final class Analytics$1 implements com.flurry.android.b {
	@Override
	public void a() {
		// Sets the package name before logging the launch event that carries it too.
		a.a("package_name", "com.mivorio.dev710560.app776656");
		Map<String, String> map = new HashMap<String, String>();
		map.put("package_name", "com.mivorio.dev710560.app776656");
		a.a("app_launch", map);
	}
}
