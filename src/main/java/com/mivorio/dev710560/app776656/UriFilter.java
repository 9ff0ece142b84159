package com.mivorio.dev710560.app776656;

import android.net.Uri;

/**
 * Tidies a link before it is handed to another app.
 */
public final class UriFilter {
	/** Lower-cases the scheme. */
	public static final int DEFAULT_FLAGS = 1;
	/** Also drops the fragment, which store links don't take. */
	public static final int MARKET_FLAGS = DEFAULT_FLAGS | 2;

	public static Uri apply(Uri uri, int flags) {
		// Bit 1 lower-cases the scheme; bit 2 removes the fragment.
		if ((flags & 1) != 0) {
			uri = uri.normalizeScheme();
		}
		// Rebuilt only when there is a fragment to drop.
		if ((flags & 2) != 0 && uri.getFragment() != null) {
			uri = uri.buildUpon().fragment(null).build();
		}
		return uri;
	}

	public static Uri applyDefault(Uri uri) {
		return apply(uri, DEFAULT_FLAGS);
	}
}
