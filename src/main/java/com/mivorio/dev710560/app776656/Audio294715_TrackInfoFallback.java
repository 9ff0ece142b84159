/*
 * Runnable for showing an item without tags. It closes dialog 3, drops the owner's infoTask and
 * pending item, puts the item's title and description into the info fields with artist, album,
 * year and shoutcast text left empty, resets the scroll to the top and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio294715_TrackInfoFallback implements Runnable
{
    final Audio294715 owner;
    final AudioItem item;
    
    Audio294715_TrackInfoFallback(Audio294715 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
