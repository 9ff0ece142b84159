package com.mivorio.dev710560.app776656;

final class Audio295055_TrackInfoFallback
	implements Runnable
{
	final Audio295055 this$0;
	final AudioItem item;
	
	Audio295055_TrackInfoFallback(Audio295055 audio, AudioItem audioitem)
	{
		this$0 = audio;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		// Fallback when no track info is available: only the item's own title and description are
		// shown.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
