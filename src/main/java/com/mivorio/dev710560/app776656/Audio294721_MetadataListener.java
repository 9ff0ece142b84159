/*
 * Bound to one item and its owner. A loaded status is handed with the item to the owner's
 * showTrackInfo. Only error codes -3 and -1 have an effect: they record the html as the owner's
 * lastBadHtml, and the default case returns without doing anything.
 */
package com.mivorio.dev710560.app776656;

final class Audio294721_MetadataListener
    implements MetadataFetchTask.LoadListener
{

    Audio294721_MetadataListener(Audio294721 audio294721, AudioItem audioitem)
    {
        owner = audio294721;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int code)
    {
        switch(code)
        {
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onLoaded(StreamStatus streamStatus)
    {
        owner.showTrackInfo(item, streamStatus);
    }

    final Audio294721 owner;
    final AudioItem item;
}
