package com.mivorio.dev710560.app776656;

final class Audio295049_TrackInfoFallback implements Runnable {

	final Audio295049 this$0;
	final AudioItem item;

	Audio295049_TrackInfoFallback(Audio295049 audio295049, AudioItem audioitem) {
		this.this$0 = audio295049;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		// Unlike Audio295049_TrackInfoListener, this clears the pending item before setting the fields.
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
