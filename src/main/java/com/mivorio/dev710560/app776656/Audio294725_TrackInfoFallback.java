/*
 * Runnable that closes progress dialog 3, marks the fetch as finished and opens dialog 2 with only
 * the item's title and description, all tag and stream fields blank.
 */
package com.mivorio.dev710560.app776656;

final class Audio294725_TrackInfoFallback implements Runnable {
    final Audio294725 owner;
    final AudioItem item;

    Audio294725_TrackInfoFallback(Audio294725 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // The pending item is cleared before the fields are filled, unlike the loaded-info path,
        // which clears it after.
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // trackInfoScrollY is reset to 0 along with the text fields, so nothing from the previous
        // dialog carries over.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
