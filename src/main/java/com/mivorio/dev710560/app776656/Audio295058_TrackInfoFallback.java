/*
 * Runnable that opens the track info dialog (id 2) using only the item's own title and
 * description. It first closes progress dialog 3 and clears the owner's task and pending item.
 * Artist, album, year and stream fields are set to empty strings.
 */
package com.mivorio.dev710560.app776656;

final class Audio295058_TrackInfoFallback implements Runnable
{

    public void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset after every field is set and before the dialog opens.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio295058 owner;
    final AudioItem item;

    Audio295058_TrackInfoFallback(Audio295058 audio295058, AudioItem audioitem)
    {
        owner = audio295058;
        item = audioitem;
    }
}
