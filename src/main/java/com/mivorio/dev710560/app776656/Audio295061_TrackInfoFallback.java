/*
 * Runnable for an Audio295061 screen that opens track-info dialog 2 using only the item's own
 * title and description. It first closes progress dialog 3 and clears the owner's running task and
 * pending item, then blanks artist, album, year and stream text and resets the dialog scroll
 * offset.
 */
package com.mivorio.dev710560.app776656;

final class Audio295061_TrackInfoFallback
	implements Runnable
{

	final Audio295061 owner;
	final AudioItem item;

	Audio295061_TrackInfoFallback(Audio295061 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.currentTrackTask = null;
		owner.pendingTrack = null;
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
