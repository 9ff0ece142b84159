/*
 * Receives a track-info lookup result for one item and copies it into the owning Audio295062
 * screen. It closes progress dialog 3, forgets the task, fills title, artist, album, year and
 * description, and sets showingTrackInfo. It then clears the pending item and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295062_TrackInfoListener implements TrackInfoListener
{
    final Audio295062 owner;
    final AudioItem item;

    Audio295062_TrackInfoListener(final Audio295062 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still produces the dialog; only artist, album and year fall back to empty
        // strings, while title and description always come from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackInfoItem = null;
        this.owner.showDialog(2);
    }
}
