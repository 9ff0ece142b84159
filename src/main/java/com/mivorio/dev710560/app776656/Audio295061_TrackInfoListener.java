package com.mivorio.dev710560.app776656;

final class Audio295061_TrackInfoListener
	implements TrackInfoListener
{

	final Audio295061 this$0;
	final AudioItem val$item;

	Audio295061_TrackInfoListener(Audio295061 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.currentTrackTask = null;
		this$0.trackInfoTitle = val$item.title;
		// A null result clears artist, album and year, so values from an earlier track are not
		// shown.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// The views are refreshed before the dialog is shown, so it opens with the new values.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrack = null;
		this$0.showDialog(2);
	}
}
