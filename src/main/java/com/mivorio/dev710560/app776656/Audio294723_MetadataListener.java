/*
 * Same role as Audio294722_MetadataListener, but for Audio294723: success passes the stream status
 * to showTrackInfoDialog, and codes -3 and -1 keep the response text in lastBadHtml.
 */
package com.mivorio.dev710560.app776656;

final class Audio294723_MetadataListener
    implements MetadataFetchTask.LoadListener
{
    final Audio294723 audio;
    final AudioItem item;

    @Override
    public final void onError(String html, int code)
    {
        switch(code)
        {
        // Code -2 and any unlisted code return without changing anything.
        case -2:
        default:
            return;

        case -3:
        case -1:
            audio.lastBadHtml = html;
            return;
        }
    }

    @Override
    public final void onLoaded(StreamStatus streamStatus)
    {
        audio.showTrackInfoDialog(item, streamStatus);
    }

    Audio294723_MetadataListener(Audio294723 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }
}
