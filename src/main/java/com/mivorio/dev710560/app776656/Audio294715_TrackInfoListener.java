/*
 * Turns a tag result for one item into the owner's dialog 2. Title and description come from the
 * item on every call, and the shoutcast text is always emptied. The scroll resets to 0 and the
 * infoTask and pending item are cleared before the dialog is shown.
 */
package com.mivorio.dev710560.app776656;

final class Audio294715_TrackInfoListener implements TrackInfoListener
{
    final Audio294715 owner;
    final AudioItem item;
    
    Audio294715_TrackInfoListener(Audio294715 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result, which AssetInfoTask gives when a file's tags can't be read, leaves
        // artist, album and year empty.
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
