/*
 * Closes progress dialog 3, marks the activity's track-info fetch as finished and opens dialog 2
 * when it runs as a posted Runnable.
 */
package com.mivorio.dev710560.app776656;

/**
 * Fallback that opens dialog 2 with only the item's title and description, leaving the other fields blank.
 */
final class Audio294723_TrackInfoFallback
    implements Runnable
{
    final Audio294723 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The task and pending item are nulled before dialog 2 is shown, so the activity no longer
        // treats a fetch as running for this item.
        audio.trackInfoTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio294723_TrackInfoFallback(Audio294723 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }
}
