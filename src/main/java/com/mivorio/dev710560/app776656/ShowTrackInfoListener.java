/*
 * Passes one AudioItem's metadata fetch result to its Audio295063 owner: a successful load shows
 * the track info, and reasons -3 and -1 store the unparsed HTML in lastBadHtml.
 */
package com.mivorio.dev710560.app776656;

final class ShowTrackInfoListener implements MetadataFetchTask.LoadListener {
    final Audio295063 outer;
    final AudioItem item;

    ShowTrackInfoListener(final Audio295063 owner, final AudioItem audioItem) {
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final StreamStatus trackInfo) {
        outer.showTrackInfo(item,trackInfo);
    }

    @Override
    public final void onError(final String badHtml, final int reason) {
        switch (reason) {
            case -3:
            case -1:
                outer.lastBadHtml = badHtml;
                break;
            // Any other reason code is ignored.
            default:
                break;
        }
    }
}
