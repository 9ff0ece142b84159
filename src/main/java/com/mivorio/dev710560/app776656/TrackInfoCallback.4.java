package com.mivorio.dev710560.app776656;

/**
 * Fills the track info dialog for one item; a null result leaves artist, album and year empty.
 */
final class TrackInfoCallback implements TrackInfoListener {
        final Audio295059 owner;
        final AudioItem item;

        TrackInfoCallback(Audio295059 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is dismissed before dialog 2 is shown with the gathered details.
            owner.removeDialog(3);
            owner.hideRefreshMenuItem();
            owner.trackInfoTitle = item.title;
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
            // Views are refreshed before the dialog opens so it never shows the previous track.
            owner.refreshTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.resetTrackInfoState();
            owner.showDialog(2);
        }
    }
