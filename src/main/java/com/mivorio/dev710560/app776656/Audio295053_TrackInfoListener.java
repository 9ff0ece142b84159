package com.mivorio.dev710560.app776656;

final class Audio295053_TrackInfoListener implements TrackInfoListener {

    final Audio295053 this$0;
    final AudioItem item;

    Audio295053_TrackInfoListener(Audio295053 audio295053, AudioItem audioitem) {
        super();
        this$0 = audio295053;
        item = audioitem;
    }

	@Override
	public void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = item.title;
		// A null trackinfo still opens the dialog, with blank artist, album and year.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			String s = "";
			this$0.trackInfoArtist = s;
			this$0.trackInfoAlbum = s;
			this$0.trackInfoYear = s;
		}
		// The Shoutcast field is cleared every time, so a value from an earlier track never shows.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		// The flag is set before showDialog(2), so any code that checks it while the dialog is
		// being created sees true.
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);		
	}
}
