/*
 * Applies the result of a track info task for one AudioItem to an Audio294728 activity. It removes
 * dialog 3 and clears the task, takes title and description from the item and artist, album and
 * year from the TrackInfo. It then resets the scroll, clears the pending item and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio294728_TrackInfoListener
    implements TrackInfoListener
{

    private final Audio294728 audio;
    private final AudioItem item;

    Audio294728_TrackInfoListener(Audio294728 audio, AudioItem item)
    {
    	super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	audio.removeDialog(3);
        audio.trackInfoTask = null;
    	audio.trackInfoTitle = item.title;

        // A null TrackInfo blanks artist, album and year, so the dialog still opens with title and
        // description.
        if (trackInfo != null)
        {
        	audio.trackInfoArtist = trackInfo.artist;
        	audio.trackInfoAlbum = trackInfo.album;
        	audio.trackInfoYear = trackInfo.year;
        }
        else
        {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";

        }
        	audio.trackInfoShoutcast = "";
        	audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
        	audio.showingTrackInfo = true;
        	audio.pendingTrackItem = null;
        	audio.showDialog(2);
        
    }
}
