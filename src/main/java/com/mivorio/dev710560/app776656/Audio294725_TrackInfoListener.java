package com.mivorio.dev710560.app776656;

final class Audio294725_TrackInfoListener implements TrackInfoListener {
    final Audio294725 this$0;
    final AudioItem val$item;

    Audio294725_TrackInfoListener(Audio294725 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed first so it does not stay on screen under the info dialog.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // All fields are set before the dialog is shown so it never shows values left from an
        // earlier track.
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // A null result still opens the dialog, using empty strings so the views show blanks
            // and not text from before.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
