package com.mivorio.dev710560.app776656;

/**
 * Opens the track-info dialog with only the item's title and description, clearing the other fields.
 */
final class Audio295052_TrackInfoFallback
	implements Runnable
{
	final Audio295052 owner;
	final AudioItem item;

	Audio295052_TrackInfoFallback(final Audio295052 audio, final AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The task and the pending track are cleared first, so the info dialog opens with nothing
		// still counted as loading.
		owner.trackInfoTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Zero opens the sheet at its top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
