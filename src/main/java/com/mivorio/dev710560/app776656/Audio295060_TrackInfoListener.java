/*
 * Same flow as the Audio295059 listener, for Audio295060: removes dialog 3, clears trackInfoTask,
 * fills the track-info fields from the item and the TrackInfo, clears gettingTrackItem and opens
 * dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295060_TrackInfoListener implements TrackInfoListener {
	final Audio295060 outer;
	final AudioItem item;

	Audio295060_TrackInfoListener(Audio295060 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			// The chained assignment gives all three fields the same empty string when no
			// TrackInfo arrived.
			outer.trackInfoArtist =
			outer.trackInfoAlbum =
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackItem = null;
		outer.showDialog(2);
	}
}
