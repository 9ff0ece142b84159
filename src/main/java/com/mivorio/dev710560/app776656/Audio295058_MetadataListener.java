/*
 * Relays a MetadataFetchTask result to its owner: a loaded status goes with the item to
 * showTrackInfo, and error codes -1 and -3 record the html in lastBadHtml.
 */
package com.mivorio.dev710560.app776656;

final class Audio295058_MetadataListener implements MetadataFetchTask.LoadListener
{
	Audio295058_MetadataListener(Audio295058 _outer, AudioItem _item)
	{
		super();
		owner = _outer;
		item = _item;
	}

	@Override
	public final void onLoaded(StreamStatus info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code)
	{
		switch (code)
		{
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

	private final Audio295058 owner;
	private final AudioItem item;
}
