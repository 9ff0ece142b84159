package com.mivorio.dev710560.app776656;

/**
 * Listener bound to one audio item that forwards track info to the screen.
 */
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
    public final void onLoaded(StreamStatus trackinfo2)
    {
        audio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text as lastBadHtml; others are ignored.
        switch(i)
        {
        case -3: 
        case -1: 
            audio.lastBadHtml = s;
        	break;
        	default:
        	break;
        }
        
    }
}
