/*
 * Metadata callback bound to one item: a loaded status goes with that item to the owner's
 * showTrackInfo, while error codes -3 and -1 store the returned html in lastBadHtml and any other
 * code is ignored.
 */
package com.mivorio.dev710560.app776656;

final class Audio294712_MetadataListener
	implements MetadataFetchTask.LoadListener
{
	final Audio294712 owner;
	final AudioItem item;

	Audio294712_MetadataListener(Audio294712 audio294712, AudioItem audioItem)
	{
		owner= audio294712;
		item= audioItem;
	}

	@Override
	public final void onLoaded(StreamStatus streamStatus)
	{
		owner.showTrackInfo(item, streamStatus);
	}

	@Override
	public final void onError(String html, int status)
	{
	    switch (status)
	    {
	    case -3:
	    case -1:
	        owner.lastBadHtml = html;
		}
	}
}
