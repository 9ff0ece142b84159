/*
 * Hands the result of a metadata fetch for one AudioItem back to the Audio295065 activity.
 */
package com.mivorio.dev710560.app776656;

final class Audio295065_MetadataListener implements MetadataFetchTask.LoadListener
{
    final Audio295065 owner;
    final AudioItem item;

    Audio295065_MetadataListener(Audio295065 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamStatus streamStatus)
    {
        owner.showTrackInfo(item, streamStatus);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -1 and -3 store the page html on the activity; any other code leaves it
        // unchanged.
        switch (code) {
            case -1: 
            case -3: 
            owner.lastBadPageHtml = html;
            break;
        }
    }
}
