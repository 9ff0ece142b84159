/*
 * Shows the owner's track-info dialog for one item without fetched details. It clears the pending
 * task and item, fills title and description from the item, leaves the other fields empty, and
 * opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev710560.app776656;

final class TrackInfoRunnable implements Runnable {
	final Audio295056 owner;
	final AudioItem item;
	
	TrackInfoRunnable(Audio295056 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);		
		owner.trackInfoTask = null;
		
		owner.pendingTrackInfoItem = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;				
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
