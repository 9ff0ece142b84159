package com.mivorio.dev710560.app776656;

/**
 * Status of a live stream, as its server's status page gives it (MetadataFetchTask).
 */
public final class StreamStatus {
	/**
	 * The only empty status; a new all-zero status is not it.
	 */
	private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

	/** 0 = stream offline, any other value = online. */
	public final int status;
	public final int currentListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	public StreamStatus(int status, int currentListeners, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is kept as "", so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The title now streamed; "" when there is none, never null. */
	public String getSongTitle() {
		return songTitle;
	}

	/** "No status": one instance, which callers compare by identity. */
	public static StreamStatus empty() {
		return EMPTY;
	}
}
