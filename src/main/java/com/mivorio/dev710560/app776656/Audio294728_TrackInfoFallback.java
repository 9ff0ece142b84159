/*
 * Runnable that shows track info without tags on Audio294728. It removes dialog 3, drops the
 * running task and the pending item, and takes the title and description from the item. It blanks
 * artist, album, year and stream status, resets the scroll to the top and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio294728_TrackInfoFallback
    implements Runnable
{

    private final Audio294728 audio;
    private final AudioItem item;

    Audio294728_TrackInfoFallback(Audio294728 audio, AudioItem item)
    {
    	super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
    	audio.removeDialog(3);
        audio.trackInfoTask = null;
        // The pending item is cleared before the fields are set here, unlike the loaded path.
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
