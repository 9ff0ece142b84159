/*
 * Metadata load callback for one item: a loaded status goes with the item to the owner's
 * showTrackInfo, and errors coded -3 or -1 save the text in lastBadHtml.
 */
package com.mivorio.dev710560.app776656;

final class Audio295050_MetadataListener implements MetadataFetchTask.LoadListener {
    final Audio295050 audio;
    final AudioItem item;

    Audio295050_MetadataListener(Audio295050 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamStatus streamStatus) {
        this.audio.showTrackInfo(this.item, streamStatus);
    }

    @Override
    public final void onError(String errorOrHtml, int type) {
        switch (type) {
            case -3:
                this.audio.lastBadHtml = errorOrHtml;
                return;
            case -1:
                this.audio.lastBadHtml = errorOrHtml;
                return;
            // Any other code is ignored and lastBadHtml keeps its earlier value.
            default:
                return;
        }
    }
}
