package com.mivorio.dev710560.app776656;

/**
 * Shows track info using only the item's own title and description, with every other field
 * blanked.
 */
final class Audio294716$18 implements Runnable
{
    final Audio294716 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);

        Audio294716.access$5100(this$0);
        Audio294716.access$5300(this$0);

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio294716.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        
    }

    Audio294716$18(Audio294716 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
