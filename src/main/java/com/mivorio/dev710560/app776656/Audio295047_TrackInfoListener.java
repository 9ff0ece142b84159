/*
 * Callback for a track info lookup that closes dialog 3, clears the task, fills the owner's
 * trackInfo fields from the item and result, and shows dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295047_TrackInfoListener implements TrackInfoListener {

	Audio295047_TrackInfoListener(Audio295047 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so no earlier item's values stay.
		if ( info != null ) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}

	final Audio295047 outer;
	final AudioItem item;
}
