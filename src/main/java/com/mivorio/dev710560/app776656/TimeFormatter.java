package com.mivorio.dev710560.app776656;

import java.util.Locale;

public final class TimeFormatter {
	/** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
	public static String format(int msecs) {
		// Negative input counts as zero. 3 725 000 ms gives "1:02:05"; 59 999 ms gives "0:59".
		int seconds = Math.max(msecs, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
