package com.mivorio.dev710560.app776656;

import android.app.Activity;

public final class AppInfo {
	/** The number in a screen's class name, e.g. 493964 for Website493964; 0 when it has none. */
	public static int getId(Activity activity) {
		String digits = activity.getClass().getSimpleName().replaceAll("\\D", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
