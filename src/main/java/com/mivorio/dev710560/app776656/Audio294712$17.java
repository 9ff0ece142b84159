package com.mivorio.dev710560.app776656;

/**
 * Fills the track info fields from a lookup result and shows dialog 2 after closing dialog 3.
 */
final class Audio294712$17
	implements TrackInfoListener
{
	final Audio294712 owner;
	final AudioItem item;

	Audio294712$17(Audio294712 audio294712, AudioItem audioItem)
	{
		owner= audio294712;
		item= audioItem;
	}

	@Override
	public final void onGotInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio294712.access$5100(owner);
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year instead.
		if (trackinfo != null)
        {
            owner.trackInfoArtist= trackinfo.artist;
			owner.trackInfoAlbum= trackinfo.album;
			owner.trackInfoYear= trackinfo.year;
		}
		else
		{
			owner.trackInfoArtist= "";
			owner.trackInfoAlbum= "";
			owner.trackInfoYear= "";
		}

		owner.trackInfoShoutcast= "";
		owner.trackInfoDescription= item.description;

		Audio294712.access$4900(owner);
		owner.showingTrackInfo= true;
		Audio294712.access$5300(owner);
		owner.showDialog(2);
	}
}
