package com.mivorio.dev710560.app776656;

/**
 * Fills the track info fields for one item once lookup finishes and shows dialog 2.
 */
final class Audio295065_TrackInfoListener implements TrackInfoListener
{
    final Audio295065 this$0;
    final AudioItem item;

    Audio295065_TrackInfoListener(Audio295065 audio295065, AudioItem audioitem)
    {
        this$0 = audio295065;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed first, then the fields are filled before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result still shows the dialog, with empty artist, album and year.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }
}
