package com.mivorio.dev710560.app776656;

/**
 * Shows track info with only the item's title and description, with other fields empty.
 */
final class Audio295065_TrackInfoFallback
    implements Runnable
{
    final Audio295065 owner;
    final AudioItem item;

    Audio295065_TrackInfoFallback(Audio295065 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same sequence as the loaded listener except the pending item is cleared before the fields are set.
        owner.removeDialog(3);
        // No lookup is running or waiting once this runs.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Text for the new item opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when the dialog is built.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
