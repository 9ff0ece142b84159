/*
 * Routes a metadata fetch result for one AudioItem to Audio295061: a loaded StreamStatus goes to
 * showTrackInfo, and error codes -3 or -1 save the message in lastBadHtml.
 */
package com.mivorio.dev710560.app776656;

final class Audio295061_MetadataListener
	implements MetadataFetchTask.LoadListener
{

	final Audio295061 owner;
	final AudioItem item;

	Audio295061_MetadataListener(Audio295061 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamStatus trackinfo)
	{
		owner.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String message, int code)
	{
		switch (code)
		{
			case -3:
			case -1:
				owner.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}
