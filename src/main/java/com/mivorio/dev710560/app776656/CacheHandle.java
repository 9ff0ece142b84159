package com.mivorio.dev710560.app776656;

/**
 * The cache index: one CacheItem per url, with its state, cached flag, file path and saved
 * position. AudioCacheService implements it over the AudioCacheMap it holds.
 */
public interface CacheHandle {
	/**
	 * Told the url and new state of an item whose state changes.
	 */
	interface CacheListener {
		void onStateChanged(String uri, CacheItem.CacheState state);
	}

	CacheItem getItem(String uri);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setProgress(String uri, int progress);

	/**
	 * Sets the saved position and the state in one call.
	 */
	void setProgress(String uri, int progress, CacheItem.CacheState state);

	void setState(String uri, CacheItem.CacheState state);

	void setPath(String uri, String path);

	void setCached(String uri, boolean cached);

	boolean hasItem(String uri);

	boolean isCached(String uri);

	CacheItem.CacheState getState(String uri);

	String getPath(String uri);

	String getFileName(String uri);

	String buildPath(String uri);
}
