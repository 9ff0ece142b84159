/*
 * Takes the result of a tag lookup for one AudioItem, closes progress dialog 3, copies the item's
 * title and description and any tags into the activity's fields, then opens dialog 2 to show them.
 */
package com.mivorio.dev710560.app776656;

final class Audio294724_TrackInfoListener implements TrackInfoListener {
    final Audio294724 activity;
    final AudioItem item;

    Audio294724_TrackInfoListener(Audio294724 audio294724, AudioItem audioitem)
    {
        activity = audio294724;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // rather than null; the shoutcast field is always blanked because a tag lookup carries no
        // stream status.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
