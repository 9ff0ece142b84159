/*
 * Receives a TrackInfo result for a non-live item, fills the owner's track info fields and opens
 * dialog 2 in place of progress dialog 3. A null result leaves artist, album and year empty. The
 * title and description always come from the item, and the stream field is always cleared.
 */
package com.mivorio.dev710560.app776656;

final class Audio295058_TrackInfoListener implements TrackInfoListener
{

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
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
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    final Audio295058 owner;
    final AudioItem item;

    Audio295058_TrackInfoListener(Audio295058 audio295058, AudioItem audioitem)
    {
        owner = audio295058;
        item = audioitem;
    }
}
