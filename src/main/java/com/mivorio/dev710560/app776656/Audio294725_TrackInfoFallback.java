package com.mivorio.dev710560.app776656;

final class Audio294725_TrackInfoFallback implements Runnable {
    final Audio294725 this$0;
    final AudioItem val$item;

    Audio294725_TrackInfoFallback(Audio294725 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // The pending item is cleared before the fields are filled, unlike the loaded-info path,
        // which clears it after.
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // This fallback shows only the item's own title and description, with all fetched fields
        // left empty.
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
