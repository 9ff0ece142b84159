/*
 * Runnable that shows track info built only from the item: the task and pending item are cleared,
 * fetched fields blanked, title and description copied, and dialog 3 replaced by dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295054_TrackInfoFallback implements Runnable {
	final Audio295054 owner;
	final AudioItem item;

	Audio295054_TrackInfoFallback(final Audio295054 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The dialog opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
