/*
 * Links a stream-metadata fetch for one item to the activity: a loaded status goes to
 * showTrackInfo, and error codes -3 and -1 store the returned html in lastBadHtml.
 */
package com.mivorio.dev710560.app776656;

final class Audio294725_MetadataListener implements MetadataFetchTask.LoadListener {
    final Audio294725 owner;
    final AudioItem item;

    Audio294725_MetadataListener(Audio294725 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamStatus trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
            default:
        }
    }
}
