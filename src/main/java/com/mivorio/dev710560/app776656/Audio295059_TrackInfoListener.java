/*
 * Handles a finished track-info lookup for one AudioItem: removes dialog 3, clears the owner's
 * trackInfoTask, takes title and description from the item and artist, album and year from the
 * TrackInfo, then opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295059_TrackInfoListener implements TrackInfoListener {
        final Audio295059 owner;
        final AudioItem item;

        Audio295059_TrackInfoListener(Audio295059 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoTitle = item.title;
            // A null TrackInfo falls back to empty strings for artist, album and year, so the
            // dialog still opens with the item's own title and description.
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // The scroll position is reset before the dialog opens so it starts at the top.
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.pendingTrackItem = null;
            owner.showDialog(2);
        }
    }
