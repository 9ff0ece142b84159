package com.mivorio.dev710560.app776656;

/**
 * Shows the track info dialog with only the item's title and description, leaving every other
 * field empty.
 */
final class Audio295047_TrackInfoFallback implements Runnable {

	Audio295047_TrackInfoFallback(Audio295047 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		// The pending item is cleared here before the fields are filled, unlike in Audio295047_TrackInfoListener,
		// which clears it after setting them.
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// The other fields are set to empty strings, not null, as in the listener's branch for a
		// null result.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Scroll position restarts at 0 so dialog 2 opens at the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio295047 outer;
	final AudioItem item;
}
