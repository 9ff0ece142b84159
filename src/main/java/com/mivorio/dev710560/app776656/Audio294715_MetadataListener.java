/*
 * Metadata callback tied to one item. A successful load passes the stream status and the item to
 * the owner's showTrackInfo. An error with code -3 or -1 saves the html into the owner's
 * lastBadHtml, and every other code leaves it unchanged.
 */
package com.mivorio.dev710560.app776656;

final class Audio294715_MetadataListener implements MetadataFetchTask.LoadListener
{
    final Audio294715 owner;
    final AudioItem item;
    
    Audio294715_MetadataListener(Audio294715 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(final String html, final int code)
    {
        switch (code)
        {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
    
    @Override
    public final void onLoaded(StreamStatus streamStatus)
    {
        this.owner.showTrackInfo(this.item, streamStatus);
    }
}
