/*
 * Receives a track-info lookup result for one item and copies it into the owning Audio295063
 * screen. It closes progress dialog 3, drops the task and fills the dialog fields. It then marks
 * the dialog as showing, clears pendingTrackItem and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295063_TrackInfoListener implements TrackInfoListener {
    final Audio295063 outer;
    final AudioItem item;

    Audio295063_TrackInfoListener(final Audio295063 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty strings; title and description
        // still come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
