package com.mivorio.dev710560.app776656;

final class Audio295061_TrackInfoFallback
	implements Runnable
{

	final Audio295061 this$0;
	final AudioItem val$item;

	Audio295061_TrackInfoFallback(Audio295061 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run()
	{
		// Shows the track dialog with only the item's own title and description, clearing the
		// metadata fields first.
		this$0.removeDialog(3);
		this$0.currentTrackTask = null;
		this$0.pendingTrack = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
