/*
 * Receives a track-info lookup result for one item and copies it into the owning Audio295061
 * screen. It closes progress dialog 3, forgets the running task and pending item, fills the
 * track-info fields, resets the scroll offset and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295061_TrackInfoListener
	implements TrackInfoListener
{

	final Audio295061 owner;
	final AudioItem item;

	Audio295061_TrackInfoListener(Audio295061 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.currentTrackTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, showing the item's title and description with
		// artist, album and year left blank.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
