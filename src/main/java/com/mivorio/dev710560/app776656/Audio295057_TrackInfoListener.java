/*
 * Listener that copies a track-info result for one item into the activity's fields, clears the
 * task and pending item, and swaps dialog 3 for dialog 2 opened at the top.
 */
package com.mivorio.dev710560.app776656;

final class Audio295057_TrackInfoListener implements TrackInfoListener {
	final Audio295057 activity;
	final AudioItem item;

	Audio295057_TrackInfoListener(Audio295057 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings; the title and description
		// still come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
