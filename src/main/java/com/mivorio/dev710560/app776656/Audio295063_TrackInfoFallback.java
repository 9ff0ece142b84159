/*
 * Fallback for an Audio295063 screen when track details cannot be read. It closes progress dialog
 * 3, clears the running task and pendingTrackItem, fills title and description from the item with
 * all other fields blank, resets the scroll offset and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295063_TrackInfoFallback implements Runnable {
    final Audio295063 outer;
    final AudioItem item;

    Audio295063_TrackInfoFallback(final Audio295063 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
