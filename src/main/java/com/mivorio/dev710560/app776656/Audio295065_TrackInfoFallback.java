package com.mivorio.dev710560.app776656;

/**
 * Shows track info with only the item's title and description, with other fields empty.
 */
final class Audio295065_TrackInfoFallback
    implements Runnable
{
    final Audio295065 this$0;
    final AudioItem item;

    Audio295065_TrackInfoFallback(Audio295065 audio295065, AudioItem audioitem)
    {
        this$0 = audio295065;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same sequence as the loaded listener except the pending item is cleared before the fields are set.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = item.title;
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
