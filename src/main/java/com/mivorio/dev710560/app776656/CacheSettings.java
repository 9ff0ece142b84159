package com.mivorio.dev710560.app776656;

import android.os.Environment;

/**
 * Conditions for the download cache, whose folder lies on external storage.
 */
public final class CacheSettings {
	private CacheSettings() {
	}

	/** True while external storage is mounted and writable. */
	public static boolean isStorageAvailable() {
		// Only MEDIA_MOUNTED counts. A read-only mount reports another state and gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Downloads left QUEUED (for instance by an earlier run) are started again. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
