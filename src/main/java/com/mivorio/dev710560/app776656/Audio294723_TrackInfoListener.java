package com.mivorio.dev710560.app776656;

/**
 * Completion callback for one item's track-info lookup. The item is fixed at construction, so the
 * dialog shows that item's title and description.
 */
final class Audio294723_TrackInfoListener
    implements TrackInfoListener
{
    final Audio294723 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed and dialog 2 opened with the fields filled in; a null trackinfo
        // still shows the dialog, with blank artist, album and year.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // No stream status arrives through this listener, so the shoutcast section is always
        // blank.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Flag set before showDialog so the dialog's own setup sees it as shown.
        audio.showingTrackInfo = true;
        audio.pendingTrack = null;
        audio.showDialog(2);
    }

    Audio294723_TrackInfoListener(Audio294723 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }
}
