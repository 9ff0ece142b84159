/*
 * Fills the outer screen's track info from one item and its tag result, then shows dialog 2. The
 * item gives the title and description every time. The result gives artist, album and year, which
 * are all emptied when it is null, as AssetInfoTask returns for unreadable tags. The shoutcast
 * text is always cleared, the scroll reset, and infoTask and pendingItem dropped.
 */
package com.mivorio.dev710560.app776656;

final class Audio294720_TrackInfoListener implements TrackInfoListener {
	final Audio294720 outer;
	final AudioItem item;

	Audio294720_TrackInfoListener(Audio294720 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.infoTask = null;
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.pendingItem = null;
		this.outer.showDialog(2);
	}
}
