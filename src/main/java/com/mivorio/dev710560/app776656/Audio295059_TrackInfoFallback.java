/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, without any fetched
 * metadata, and opens dialog 2; title and description come from the item, and artist, album, year
 * and shoutcast become empty strings.
 */
package com.mivorio.dev710560.app776656;

final class Audio295059_TrackInfoFallback implements Runnable {
        final Audio295059 owner;
        final AudioItem item;

        Audio295059_TrackInfoFallback(Audio295059 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            // The pending item is cleared first here, before the fields are filled, unlike in Audio295059_TrackInfoListener.
            owner.pendingTrackItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            // The showingTrackInfo flag is set before showDialog(2), in the same order as the
            // listener path.
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
