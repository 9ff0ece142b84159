package com.mivorio.dev710560.app776656;

/**
 * Dismisses dialog 3, fills the track info fields from the loaded info and the item, then shows
 * dialog 2.
 */
final class Audio294716_TrackInfoListener implements TrackInfoListener
{
    final Audio294716 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo1)
    {
        this$0.removeDialog(3);

        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // When the info is null, artist, album and year are cleared to empty strings so values
        // from an earlier track do not show.
        if(trackinfo1 != null)
        {
            this$0.trackInfoArtist = trackinfo1.artist;
            this$0.trackInfoAlbum = trackinfo1.album;
            this$0.trackInfoYear = trackinfo1.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always empty on this path; only the title and description come from the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrack = null;
        this$0.showDialog(2);
               
    }

    Audio294716_TrackInfoListener(Audio294716 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
