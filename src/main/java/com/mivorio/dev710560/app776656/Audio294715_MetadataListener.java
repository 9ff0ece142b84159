package com.mivorio.dev710560.app776656;

final class Audio294715_MetadataListener implements MetadataFetchTask.LoadListener
{
    final Audio294715 this$0;
    final AudioItem val$item;
    
    Audio294715_MetadataListener(Audio294715 this$1, AudioItem val$item)
    {
        this.this$0 = this$1;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String s, final int n)
    {
        // Only codes -3 and -1 keep the returned text; every other code is ignored.
        switch (n)
        {
            case -3:
            case -1:
                // Stored on the activity so it can be read later, after this callback returns.
                this.this$0.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
    
    @Override
    public final void onLoaded(TrackInfo2 trackInfo2)
    {
        this.this$0.showTrackInfo(this.val$item, trackInfo2);
    }
}
