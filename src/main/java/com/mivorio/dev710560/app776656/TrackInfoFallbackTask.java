/*
 * A Runnable that, when run, closes dialog 3 on the given Audio295046 and clears its pending
 * track-info lookup. It fills the track-info fields from the item's title and description, blanks
 * the other fields, and shows dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class TrackInfoFallbackTask implements Runnable {
	
	final AudioItem item;
	final Audio295046 audio;
	
	TrackInfoFallbackTask(Audio295046 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
