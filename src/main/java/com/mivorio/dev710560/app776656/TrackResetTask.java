package com.mivorio.dev710560.app776656;

/**
 * The same steps as Audio294720_TrackInfoListener with no looked-up info: only the item's title and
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
		this.outer.infoTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
