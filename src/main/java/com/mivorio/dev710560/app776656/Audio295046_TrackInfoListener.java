/*
 * Applies a track info task's result for one AudioItem to an Audio295046 activity. After removing
 * dialog 3 and clearing the task, it sets the fields from the item and the result. It then clears
 * pendingTrack and opens dialog 2 at scroll 0.
 */
package com.mivorio.dev710560.app776656;

final class Audio295046_TrackInfoListener implements TrackInfoListener {
	
	final AudioItem item;
	final Audio295046 audio;
	
	Audio295046_TrackInfoListener(Audio295046 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		
		// Both branches set the same title from the item; only artist, album and year depend on
		// info being non-null.
		if (info != null) {
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrack = null;
		audio.showDialog(2);
	}
	
}
