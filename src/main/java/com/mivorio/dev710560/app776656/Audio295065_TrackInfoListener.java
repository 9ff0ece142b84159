/*
 * Takes a track info lookup result for one AudioItem, fills the activity's track-info fields and
 * opens dialog 2; the title and description always come from the item itself.
 */
package com.mivorio.dev710560.app776656;

final class Audio295065_TrackInfoListener implements TrackInfoListener
{
    final Audio295065 owner;
    final AudioItem item;

    Audio295065_TrackInfoListener(Audio295065 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before showDialog(2).
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
