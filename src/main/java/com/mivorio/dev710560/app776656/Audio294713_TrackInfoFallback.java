/*
 * Runnable that fills the owner's track info with the item's title and description only, empty
 * tags and no shoutcast text, clears the task and pending item, resets the scroll and shows dialog
 * 2 after removing dialog 3.
 */
package com.mivorio.dev710560.app776656;

final class Audio294713_TrackInfoFallback
	implements Runnable
{
	final Audio294713 owner;
	final AudioItem item;

	Audio294713_TrackInfoFallback(Audio294713 audio294713, AudioItem audioItem)
	{
		owner= audio294713;
		item= audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist= "";
		owner.trackInfoAlbum= "";
		owner.trackInfoYear= "";
		owner.trackInfoShoutcast= "";
		owner.trackInfoDescription= item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo= true;
		owner.showDialog(2);
	}
}
