/*
 * Listener that copies a track-info result for one item into the owner's fields, then replaces
 * dialog 3 with dialog 2 and clears the pending item.
 */
package com.mivorio.dev710560.app776656;

final class Audio295054_TrackInfoListener implements TrackInfoListener {
	final Audio295054 owner;
	final AudioItem item;

	Audio295054_TrackInfoListener(final Audio295054 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, not null; the title and description
		// still come from the item.
		if (null != info) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The dialog opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
