package com.mivorio.dev710560.app776656;

/**
 * Forwards track lookups to the activity. Only message codes -3 and -1 store their text as
 * lastTrackInfoHtml; other codes are ignored.
 */
final class TrackLookupListener implements TrackInfoFetcher.TrackListener {
    final Audio294724 activity;
    final AudioItem item;

    TrackLookupListener(Audio294724 audio294724, AudioItem audioitem)
    {
        activity = audio294724;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        // The access$ helper passes the item and track info on to a private member of the
        // activity.
        Audio294724.access$3100(activity, item, trackinfo);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        switch(i) {
        case -3: 
        case -1: 
            activity.lastTrackInfoHtml = s;
            break;

        default:
            break;
        }
    }
}
