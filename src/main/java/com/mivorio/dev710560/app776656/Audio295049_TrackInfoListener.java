package com.mivorio.dev710560.app776656;

final class Audio295049_TrackInfoListener implements TrackInfoListener {

	final Audio295049 this$0;
	final AudioItem item;

	Audio295049_TrackInfoListener(Audio295049 audio295049, AudioItem audioitem) {
		this.this$0 = audio295049;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Removes dialog 3 and clears the task before showing the track info dialog (2), so both
		// are never shown at once.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.item.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingTrackInfoItem = null;
		// All trackInfo fields are set before dialog 2 is shown, so it shows the values from
		// this load.
		this.this$0.showDialog(2);
	}
}
