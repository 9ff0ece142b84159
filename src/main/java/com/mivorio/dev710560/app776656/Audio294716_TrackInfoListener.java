/*
 * Moves one item's tag result into the owner's track info fields, then shows dialog 2. The title
 * and description are always taken from the item, and the shoutcast text is always emptied. Dialog
 * 3 is removed first, and the task and pendingTrack are cleared.
 */
package com.mivorio.dev710560.app776656;

final class Audio294716_TrackInfoListener implements TrackInfoListener
{
    final Audio294716 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);

        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Artist, album and year come from the result, or are all emptied when it is null, which
        // AssetInfoTask returns when tags can't be read.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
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
        owner.pendingTrack = null;
        owner.showDialog(2);
               
    }

    Audio294716_TrackInfoListener(Audio294716 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
