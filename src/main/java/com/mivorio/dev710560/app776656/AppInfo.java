package com.mivorio.dev710560.app776656;

import android.app.Activity;

public final class AppInfo {
	/** The name shared when no track plays: the app's own (no screen names other sources by index). */
	public static String getAppName(Activity activity, int index) {
		return activity.getString(R.string.app_name);
	}

	/** The number in a screen's class name, e.g. 493964 for Website493964; 0 when it has none. */
	public static int getId(Activity activity) {
		// Every digit in the simple name is kept and joined, so A1B2 gives 12; more digits than an
		// int holds make parseInt throw.
		String digits = activity.getClass().getSimpleName().replaceAll("\\D", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
