package com.mivorio.dev710560.app776656;

/**
 * Tags of an audio file, as read by AssetInfoTask and RemoteInfoTask. A tag the file lacks is null.
 */
public final class TrackInfo {
	/**
	 * Each field is null on its own when the file lacks that tag.
	 */
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
