/*
 * Runnable that shows track info for an AudioItem using only the item's own title and description:
 * it removes dialog 3, clears the pending task and item, blanks the artist, album, year and
 * shoutcast fields, scrolls back to the top, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class TrackInfoFallback
    implements Runnable
{
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        // This runs before the fields are filled, whereas Audio294724_TrackInfoListener runs it after they are
        // set.
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio294724 activity;
    final AudioItem item;

    TrackInfoFallback(Audio294724 audio294724, AudioItem audioitem)
    {
        activity = audio294724;
        item = audioitem;
    }
}
