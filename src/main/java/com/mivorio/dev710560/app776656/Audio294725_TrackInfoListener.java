/*
 * Handles a finished tag lookup for one AudioItem: it closes progress dialog 3, clears the running
 * task, fills the activity's track-info fields from the item and the result, and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio294725_TrackInfoListener implements TrackInfoListener {
    final Audio294725 owner;
    final AudioItem item;

    Audio294725_TrackInfoListener(Audio294725 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // All fields are set before the dialog is shown so it never shows values left from an
        // earlier track.
        this.owner.trackInfoTitle = this.item.title;
        // A null result sets the three tag fields to empty strings, not null; trackInfoShoutcast
        // is blanked on both paths because a tag lookup carries no stream status.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
    }
}
