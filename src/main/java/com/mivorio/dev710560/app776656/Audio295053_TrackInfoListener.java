/*
 * Receives a track-info lookup result for one item, copies it into the owner's fields, closes
 * dialog 3 and opens dialog 2 with the scroll reset to the top.
 */
package com.mivorio.dev710560.app776656;

final class Audio295053_TrackInfoListener implements TrackInfoListener {

    final Audio295053 owner;
    final AudioItem item;

    Audio295053_TrackInfoListener(Audio295053 audio295053, AudioItem audioitem) {
        super();
        owner = audio295053;
        item = audioitem;
    }

	@Override
	public void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank and the item's
		// own title and description kept.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			String s = "";
			owner.trackInfoArtist = s;
			owner.trackInfoAlbum = s;
			owner.trackInfoYear = s;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);		
	}
}
