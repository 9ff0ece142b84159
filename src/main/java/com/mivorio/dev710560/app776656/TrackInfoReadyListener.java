package com.mivorio.dev710560.app776656;

/**
 * Fills the owner's track info fields from the result and shows dialog 2, using blanks when no
 * info came back.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio295051 owner;
	final AudioItem item;
	
	TrackInfoReadyListener(Audio295051 parent, AudioItem item) {
		owner = parent;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown so both are never up at once.
		owner.removeDialog(3);
		owner.hideLoadingProgressBar();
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
		owner.onShowingTrackInfo();
		// The flag is set after onShowingTrackInfo runs, so that callback still sees the previous
		// value.
		owner.showingTrackInfo = true;
		owner.showCastButton();
		owner.showDialog(2);
	}
}
