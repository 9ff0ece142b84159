package com.mivorio.dev710560.app776656;

/**
 * Shows the track info dialog using only the item's own title and description, with the lookup
 * fields cleared.
 */
final class ApplyTrackInfoRunnable implements Runnable {
        final Audio295059 owner;
        final AudioItem item;

        ApplyTrackInfoRunnable(Audio295059 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.hideRefreshMenuItem();
            // Reset runs first here, before the fields are filled, unlike in TrackInfoCallback.
            owner.resetTrackInfoState();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
