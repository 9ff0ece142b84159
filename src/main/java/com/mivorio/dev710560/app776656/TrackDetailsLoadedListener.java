/*
 * Takes fetched track info for one AudioItem and fills the owner's track-info fields, then removes
 * dialog 3 and shows dialog 2. A null result still opens the dialog, with empty artist, album and
 * year. Title and description always come from the item.
 */
package com.mivorio.dev710560.app776656;

final class TrackDetailsLoadedListener implements TrackInfoListener {
	final Audio295056 owner;
	final AudioItem item;
	
	TrackDetailsLoadedListener(Audio295056 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);						
		
		// Clearing the task here, and the pending item below, marks the request as finished.
		owner.trackInfoTask = null;								
		
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {						
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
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
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);														
	}
}
