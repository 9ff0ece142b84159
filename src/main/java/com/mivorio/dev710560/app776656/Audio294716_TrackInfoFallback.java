package com.mivorio.dev710560.app776656;

/**
 * Shows track info using only the item's own title and description, with every other field
 * blanked.
 */
final class Audio294716_TrackInfoFallback implements Runnable
{
    final Audio294716 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);

        this$0.trackInfoTask = null;
        this$0.pendingTrack = null;

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        
    }

    Audio294716_TrackInfoFallback(Audio294716 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
