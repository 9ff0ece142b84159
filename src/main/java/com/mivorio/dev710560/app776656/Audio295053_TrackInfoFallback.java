package com.mivorio.dev710560.app776656;

final class Audio295053_TrackInfoFallback implements Runnable {

    final Audio295053 this$0;
    final AudioItem item;

    Audio295053_TrackInfoFallback(Audio295053 audio295053, AudioItem audioitem) {
        super();
        this$0 = audio295053;
        item = audioitem;
    }

	@Override
	public void run() {
        // Unlike the listener path, the pending item is cleared here before the fields are set.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = item.title;
        // All metadata fields are blanked, so only title and description appear in dialog 2.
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
