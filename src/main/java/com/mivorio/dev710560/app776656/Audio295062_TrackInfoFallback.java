/*
 * Fallback for an Audio295062 screen when track details cannot be read. It closes progress dialog
 * 3 and clears trackInfoTask and gettingTrackInfoItem. It then takes the title and description
 * from the item itself, blanks every other info field, resets the scroll offset, sets
 * showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295062_TrackInfoFallback implements Runnable
{
    final Audio295062 owner;
    final AudioItem item;

    Audio295062_TrackInfoFallback(final Audio295062 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackInfoItem = null;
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
