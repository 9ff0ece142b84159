package com.mivorio.dev710560.app776656;

/**
 * Metadata callback bound to one audio item. Stream info that loads successfully is passed back
 * to the activity together with that item.
 */
final class Audio294716_MetadataListener implements MetadataFetchTask.LoadListener
{
    final Audio294716 owner;
    final AudioItem item;

    @Override
    public final void onError(String html, int code)
    {
        switch(code)
        {
        // default is listed first, but case order doesn't affect matching: -3 and -1 still reach
        // their own labels below.
        default:
            break;

        // For codes -3 and -1 the returned text is kept in lastBadHtml; all other codes are
        // ignored.
        case -3:
        case -1:
            this.owner.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onLoaded(StreamStatus streamStatus)
    {
        // The bound item is passed with the status, so the owner shows the track that started this
        // fetch.
        owner.showTrackInfo(item, streamStatus);
    }

    Audio294716_MetadataListener(Audio294716 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
