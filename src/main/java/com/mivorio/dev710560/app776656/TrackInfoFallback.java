package com.mivorio.dev710560.app776656;

/**
 * Shows dialog 2 using only the item's title and description, with every other track info field
 * blank.
 */
final class TrackInfoFallback
    implements Runnable
{
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio294724.access$5100(activity);
        // This runs before the fields are filled, whereas TrackInfoCallback runs it after they are
        // set.
        Audio294724.access$5300(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio294724.access$4900(activity);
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
