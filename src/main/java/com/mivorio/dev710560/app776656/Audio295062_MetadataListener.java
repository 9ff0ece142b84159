/*
 * Callback for a live-stream metadata fetch for one item on an Audio295062 screen: a successful
 * status goes to owner.showTrackInfo together with the item, and an error only records the
 * reported string.
 */
package com.mivorio.dev710560.app776656;

final class Audio295062_MetadataListener implements MetadataFetchTask.LoadListener
{
    final Audio295062 owner;
    final AudioItem item;

    Audio295062_MetadataListener(final Audio295062 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamStatus streamStatus) {
        this.owner.showTrackInfo(this.item, streamStatus);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        switch (code) {
            // Codes -3 and -1 store the error string in the owner's lastBadHtml field; every other
            // code is dropped without any change.
            case -3:
            case -1: {
                this.owner.lastBadHtml = lastBadHtml;
                break;
            }
            default:
                break;
        }
    }
}
