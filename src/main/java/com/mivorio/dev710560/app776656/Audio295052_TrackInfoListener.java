/*
 * Applies a track-info result for one item to Audio295052: it removes dialog 3, drops the task,
 * fills title and description from the item and artist, album and year from the result, clears
 * shoutcast text and scroll position, marks the dialog showing, clears pendingTrack and opens
 * dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295052_TrackInfoListener implements TrackInfoListener
{
	final Audio295052 owner;
	final AudioItem item;

	Audio295052_TrackInfoListener(final Audio295052 audio, final AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with only the title and description filled in.
		if (trackInfo != null)
			{
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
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
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
