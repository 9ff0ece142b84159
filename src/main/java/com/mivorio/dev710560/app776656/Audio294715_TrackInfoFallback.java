package com.mivorio.dev710560.app776656;

final class Audio294715_TrackInfoFallback implements Runnable
{
    final Audio294715 this$0;
    final AudioItem val$item;
    
    Audio294715_TrackInfoFallback(Audio294715 this$1, AudioItem val$item)
    {
        this.this$0 = this$1;
        this.val$item = val$item;
    }
    
    @Override
    public final void run()
    {
        // Fallback path: only the item's own title and description are shown, with the other
        // fields blank.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        // Runs before the fields are set, unlike the loaded path, which sets showingTrackInfo
        // first.
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
