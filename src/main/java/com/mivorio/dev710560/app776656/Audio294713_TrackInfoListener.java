/*
 * Copies one item's tag result into the owner's track info fields and shows dialog 2. The item
 * supplies the title and description every time. The result supplies artist, album and year, all
 * set to empty when it is null, as AssetInfoTask returns when tags can't be read. The shoutcast
 * text is always emptied.
 */
package com.mivorio.dev710560.app776656;

final class Audio294713_TrackInfoListener
	implements TrackInfoListener
{
	final Audio294713 owner;
	final AudioItem item;

	Audio294713_TrackInfoListener(Audio294713 audio294713, AudioItem audioItem)
	{
		owner= audio294713;
		item= audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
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

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo= true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
