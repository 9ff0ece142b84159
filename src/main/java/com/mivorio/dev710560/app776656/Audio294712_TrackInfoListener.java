/*
 * Receives the tag result for one item and shows it through the owner's dialog 2. The title and
 * description always come from the item. Artist, album and year come from the result, or are
 * emptied when it is null, which AssetInfoTask returns for an unreadable file. The shoutcast text
 * is always cleared, the scroll is reset and the task and pending item are dropped.
 */
package com.mivorio.dev710560.app776656;

final class Audio294712_TrackInfoListener
	implements TrackInfoListener
{
	final Audio294712 owner;
	final AudioItem item;

	Audio294712_TrackInfoListener(Audio294712 audio294712, AudioItem audioItem)
	{
		owner= audio294712;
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
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
