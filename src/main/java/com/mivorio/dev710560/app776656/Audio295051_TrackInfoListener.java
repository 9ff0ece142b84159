/*
 * Applies a track-info result for one item to Audio295051: it removes dialog 3 and drops the task,
 * takes title and description from the item and artist, album and year from the result, blanks the
 * three on a null result, clears shoutcast text and scroll, then opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295051_TrackInfoListener implements TrackInfoListener {
	final Audio295051 owner;
	final AudioItem item;
	
	Audio295051_TrackInfoListener(Audio295051 parent, AudioItem item) {
		owner = parent;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// The scroll position is reset before the flag is set, so dialog 2 opens scrolled to the
		// top.
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
