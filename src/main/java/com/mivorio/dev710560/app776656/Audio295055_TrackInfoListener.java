/*
 * Copies a track-info result for one item into the owner's fields, clears pendingTask and
 * pendingItem, and swaps dialog 3 for dialog 2 scrolled to the top.
 */
package com.mivorio.dev710560.app776656;

final class Audio295055_TrackInfoListener
	implements TrackInfoListener
{
	final Audio295055 owner;
	final AudioItem item;
	
	Audio295055_TrackInfoListener(Audio295055 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// With a null result, artist, album and year become empty strings; the title and
		// description always come from the item.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
