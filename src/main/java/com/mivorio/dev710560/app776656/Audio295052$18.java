package com.mivorio.dev710560.app776656;

/**
 * Opens the track-info dialog with only the item's title and location, clearing the other fields.
 */
final class Audio295052$18
	implements Runnable
{
	final Audio295052 owner;
	final AudioItem item;

	Audio295052$18(final Audio295052 audio, final AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio295052.access$5100(owner);
		Audio295052.access$5300(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoLocation = item.location;
		Audio295052.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
