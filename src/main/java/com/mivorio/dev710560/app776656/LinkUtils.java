package com.mivorio.dev710560.app776656;

import android.net.Uri;

public final class LinkUtils {
	/** A link into one of the app's own screens, e.g. mivorio://Website493964/about.html. */
	public static boolean isAppLink(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/** A page shipped with the app. */
	public static boolean isInternal(Uri uri) {
		return "file".equals(uri.getScheme());
	}

	public static String toDisplayText(Uri uri) {
		// Keeps percent-escapes; cleanDisplayText undoes them.
		return uri.toString();
	}

	public static String cleanDisplayText(String text) {
		// e.g. "%20My%20Song%20" decodes to " My Song " and trims to "My Song".
		return Uri.decode(text).trim();
	}
}
