package com.mivorio.dev710560.app776656;

final class Audio295053$18 implements Runnable {

    final Audio295053 this$0;
    final AudioItem item;

    Audio295053$18(Audio295053 audio295053, AudioItem audioitem) {
        super();
        this$0 = audio295053;
        item = audioitem;
    }

	@Override
	public void run() {
        // Unlike the listener path, access$5300 runs here before the fields are set, not after.
        this$0.removeDialog(3);
        Audio295053.access$5100(this$0);
        Audio295053.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        // All metadata fields are blanked, so only title and description appear in dialog 2.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio295053.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);		
	}
}
