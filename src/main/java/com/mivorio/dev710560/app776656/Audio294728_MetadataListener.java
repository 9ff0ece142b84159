/*
 * Bridges a MetadataFetchTask back to an Audio294728 activity: a loaded StreamStatus goes with the
 * bound item to showTrackInfo.
 */
package com.mivorio.dev710560.app776656;

final class Audio294728_MetadataListener
    implements MetadataFetchTask.LoadListener
{

    private final Audio294728 audio;
    private final AudioItem item;

    Audio294728_MetadataListener(Audio294728 audio, AudioItem item)
    {
    	super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStatus streamStatus)
    {
        audio.showTrackInfo(item, streamStatus);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch(errorCode)
        {
        // Codes -3 and -1 store the html in lastBadHtml; every other code is dropped without
        // effect.
        case -3: 
        case -1: 
            audio.lastBadHtml = html;
        	break;
        	default:
        	break;
        }
        
    }
}
