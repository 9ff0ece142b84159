/*
 * Runnable that shows info without any tags: it removes dialog 3, clears the owner's task and
 * pending item, sets the title and description from the item, empties the other fields, scrolls to
 * the top and shows dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio294712_TrackInfoFallback
	implements Runnable
{
	final Audio294712 owner;
	final AudioItem item;

	Audio294712_TrackInfoFallback(Audio294712 audio294712, AudioItem audioItem)
	{
		owner= audio294712;
		item= audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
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
