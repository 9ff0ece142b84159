package com.mivorio.dev710560.app776656;

/**
 * Shows track info from the item alone; artist, album and year are left blank, like a null result
 * in Audio295051_TrackInfoListener.
 */
final class Audio295051_TrackInfoFallback implements Runnable {
   final Audio295051 owner;
   final AudioItem item;

   Audio295051_TrackInfoFallback(final Audio295051 inParent,
		                 final AudioItem inItem) {
	   owner = inParent;
	   item = inItem;
   }

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The task and the pending item are both cleared before dialog 2 is shown, so nothing
		// still counts as a lookup in progress.
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Zero makes the sheet open at its top instead of at an offset left from an earlier track.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
