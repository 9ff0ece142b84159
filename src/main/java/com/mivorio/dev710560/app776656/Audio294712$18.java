package com.mivorio.dev710560.app776656;

/**
 * Fallback path that shows dialog 2 with only the item's own title and description.
 */
final class Audio294712$18
	implements Runnable
{
	final Audio294712 owner;
	final AudioItem item;

	Audio294712$18(Audio294712 audio294712, AudioItem audioItem)
	{
		owner= audio294712;
		item= audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio294712.access$5100(owner);
		Audio294712.access$5300(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist= "";
		owner.trackInfoAlbum= "";
		owner.trackInfoYear= "";
		owner.trackInfoShoutcast= "";
		owner.trackInfoDescription= item.description;

		Audio294712.access$4900(owner);
		owner.showingTrackInfo= true;
		owner.showDialog(2);
	}
}
