package com.mivorio.dev710560.app776656;

/**
 * Shows track info from the item alone; artist, album and year are left blank, like a null result
 * in TrackInfoReadyListener.
 */
final class ShowTrackInfoRunnable implements Runnable {
   final Audio295051 owner;
   final AudioItem item;

   ShowTrackInfoRunnable(final Audio295051 inParent,
		                 final AudioItem inItem) {
	   owner = inParent;
	   item = inItem;
   }

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideLoadingProgressBar();
		owner.showCastButton();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.onShowingTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
