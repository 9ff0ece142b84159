/*
 * Runnable that shows an item with no tags. It removes dialog 3, clears the owner's infoTask and
 * pendingTrack, copies the item's title and description, empties artist, album, year and shoutcast
 * text, sets the scroll to 0 and shows dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio294721_TrackInfoFallback
    implements Runnable
{

    Audio294721_TrackInfoFallback(Audio294721 audio294721, AudioItem audioitem)
    {
        owner = audio294721;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio294721 owner;
    final AudioItem item;
}
