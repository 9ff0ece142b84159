/*
 * Passes one item's metadata result to Audio295052.showTrackInfo; error codes -3 and -1 store the
 * returned HTML in lastBadHtml, and other codes change nothing.
 */
package com.mivorio.dev710560.app776656;

final class Audio295052_MetadataListener implements MetadataFetchTask.LoadListener
{
	final Audio295052 owner;
	final AudioItem item;
	
	Audio295052_MetadataListener(final Audio295052 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamStatus trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode)
	{
		switch (errorCode)
			{
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			}
	}
}
