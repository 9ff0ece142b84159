/*
 * Runnable that opens dialog 2 using only the item's title and description, after closing dialog 3
 * and clearing trackInfoTask and pendingTrackInfoItem.
 */
package com.mivorio.dev710560.app776656;

final class Audio295049_TrackInfoFallback implements Runnable {

	final Audio295049 owner;
	final AudioItem item;

	Audio295049_TrackInfoFallback(Audio295049 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		// Unlike Audio295049_TrackInfoListener, this clears the pending item before setting the fields.
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// Blanked so an earlier item's artist, album, year and shoutcast values are not shown.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
