/*
 * Runnable that shows an item with no tags. It removes dialog 3, nulls the owner's trackInfoTask
 * and trackInfoItem, takes the title and description from the item, empties artist, album, year
 * and shoutcast text, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio294717_TrackInfoFallback implements Runnable {

    final Audio294717 owner;
    final AudioItem item;

    Audio294717_TrackInfoFallback(Audio294717 audio294717, AudioItem audioitem) {
        owner = audio294717;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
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
}
