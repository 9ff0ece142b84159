/*
 * Copies a tag result for one item into the owner's fields and shows dialog 2. The item always
 * provides the title and description, and the shoutcast text is always emptied. Before the dialog
 * is shown, dialog 3 is removed, the scroll is reset, and infoTask and pendingTrack are cleared.
 */
package com.mivorio.dev710560.app776656;

final class Audio294721_TrackInfoListener
    implements TrackInfoListener
{

    Audio294721_TrackInfoListener(Audio294721 audio294721, AudioItem audioitem)
    {
        owner = audio294721;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // Artist, album and year fall back to empty strings when the result is null, which
        // AssetInfoTask returns for a file whose tags can't be read.
        if(trackinfo != null)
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
        owner.pendingTrack = null;
        owner.showDialog(2);
    }

    final Audio294721 owner;
    final AudioItem item;
}
