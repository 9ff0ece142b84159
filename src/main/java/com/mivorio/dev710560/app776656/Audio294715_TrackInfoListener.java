package com.mivorio.dev710560.app776656;

final class Audio294715_TrackInfoListener implements TrackInfoListener
{
    final Audio294715 this$0;
    final AudioItem val$item;
    
    Audio294715_TrackInfoListener(Audio294715 this$1, AudioItem val$item)
    {
        this.this$0 = this$1;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed before dialog 2 opens, so the waiting dialog and the info dialog are
        // never shown together.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Empty strings are used instead of null so the dialog fields always hold text.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        // Shown last, after every field is set, so the dialog reads complete values.
        this.this$0.showDialog(2);
    }
}
