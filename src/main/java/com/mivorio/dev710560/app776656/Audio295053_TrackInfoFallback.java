/*
 * Runnable that shows an item's track info without any fetched data: it closes dialog 3, clears
 * the task and pending item, fills the owner's fields from the item, and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295053_TrackInfoFallback implements Runnable {

    final Audio295053 owner;
    final AudioItem item;

    Audio295053_TrackInfoFallback(Audio295053 audio295053, AudioItem audioitem) {
        super();
        owner = audio295053;
        item = audioitem;
    }

	@Override
	public void run() {
        // Unlike the listener path, the pending item is cleared here before the fields are set.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // Fields that a fetch would supply are blanked, so only the item's title and description
        // appear.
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
