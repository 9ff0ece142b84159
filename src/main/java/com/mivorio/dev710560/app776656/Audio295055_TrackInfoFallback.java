/*
 * Runnable that shows an item's info with nothing fetched: dialog 3 closes, pendingTask and
 * pendingItem are cleared, the fetched fields are blanked, and dialog 2 opens at the top.
 */
package com.mivorio.dev710560.app776656;

final class Audio295055_TrackInfoFallback
	implements Runnable
{
	final Audio295055 owner;
	final AudioItem item;
	
	Audio295055_TrackInfoFallback(Audio295055 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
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
