package com.mivorio.dev710560.app776656;

/**
 * One entry of the cache index.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/**
	 * One shared instance for every missing url, so its public fields must never be written.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	/** True once the file at path holds the whole download. */
	public boolean cached;
	/**
	 * Starts as an empty string, not null.
	 */
	public String path = "";
	/** Saved playback position in the track, in milliseconds. */
	public int progress;

	/** The item handed out for a url that has no entry; compared by identity. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
