package com.mivorio.dev710560.app776656;

/**
 * The same steps as TrackInfoListener with no looked-up info: only the item's title and
 * description are kept.
 */
final class TrackResetTask implements Runnable {
	final Audio294720 outer;
	final AudioItem item;

	TrackResetTask(Audio294720 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before showing dialog 2, as the other track-info callbacks do.
		this.outer.removeDialog(3);
		this.outer.acquireWakeLock();
		this.outer.startSeekPolling();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.setTrackInfoText();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
