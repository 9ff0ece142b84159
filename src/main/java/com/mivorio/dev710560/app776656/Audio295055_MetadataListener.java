/*
 * Routes a metadata fetch result for one item to the owner: a loaded status goes to
 * showTrackInfoDialog, and only error codes -3 and -1 keep the error string in lastBadHtml.
 */
package com.mivorio.dev710560.app776656;

final class Audio295055_MetadataListener
	implements MetadataFetchTask.LoadListener
{
	final Audio295055 owner;
	final AudioItem item;
	
	Audio295055_MetadataListener(Audio295055 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
	
	@Override
	public final void onError(String error, int errorCode)
	{
		switch (errorCode)
		{
		case -3:
		case -1:
			owner.lastBadHtml = error;
			break;
		default:
			break;
		}
	}
	
	@Override
	public final void onLoaded(StreamStatus trackinfo)
	{
		owner.showTrackInfoDialog(item, trackinfo);
	}
}
