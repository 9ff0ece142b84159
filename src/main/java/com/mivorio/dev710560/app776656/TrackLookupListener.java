/*
 * Receives the result of a MetadataFetchTask for one AudioItem, passing fetched track info to the
 * activity's showTrackInfo. On error codes -3 or -1 it stores the returned html in the activity;
 * all other codes are ignored.
 */
package com.mivorio.dev710560.app776656;

final class TrackLookupListener implements MetadataFetchTask.LoadListener {
    final Audio294724 activity;
    final AudioItem item;

    TrackLookupListener(Audio294724 audio294724, AudioItem audioitem)
    {
        activity = audio294724;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamStatus trackinfo)
    {
        // The item and track info are passed on to the activity.
        activity.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch(code) {
        case -3: 
        case -1: 
            activity.lastTrackInfoHtml = html;
            break;

        default:
            break;
        }
    }
}
