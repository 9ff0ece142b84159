package com.mivorio.dev710560.app776656;

final class Audio295055_TrackInfoListener
	implements TrackInfoListener
{
	final Audio295055 this$0;
	final AudioItem item;
	
	Audio295055_TrackInfoListener(Audio295055 audio, AudioItem audioitem)
	{
		this$0 = audio;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Closes dialog 3 before showing dialog 2 with the details.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		// The title always comes from the item; only artist, album and year come from the lookup.
		this$0.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else
		{
			// Empty strings rather than null when the lookup found nothing, so the dialog shows
			// blanks.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
