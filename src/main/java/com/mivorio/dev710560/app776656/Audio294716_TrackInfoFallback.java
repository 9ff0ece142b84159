/*
 * Runnable that shows an item without tags. It removes dialog 3, clears the owner's trackInfoTask
 * and pendingTrack, sets the info title and description from the item, empties artist, album, year
 * and shoutcast text, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio294716_TrackInfoFallback implements Runnable
{
    final Audio294716 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);

        owner.trackInfoTask = null;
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

    Audio294716_TrackInfoFallback(Audio294716 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
