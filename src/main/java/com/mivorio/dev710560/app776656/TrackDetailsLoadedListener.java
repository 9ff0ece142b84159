package com.mivorio.dev710560.app776656;

/**
 * Fills the owner's track info fields from loaded details, then shows the info dialog.
 */
final class TrackDetailsLoadedListener implements TrackInfoListener {
	final Audio295056 owner;
	final AudioItem item;
	
	TrackDetailsLoadedListener(Audio295056 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);						
		
		owner.hideRefreshSpinner();								
		
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the item's title and description and blank
		// artist, album and year.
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
		
		// Fields are updated before showDialog so the dialog displays the new values.
		owner.updateTrackFields();				
		owner.showingTrackInfo = true;
		owner.refreshTrackList();
		owner.showDialog(2);														
	}
}
