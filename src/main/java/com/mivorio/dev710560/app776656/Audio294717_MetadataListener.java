/*
 * Callback tied to one item. A loaded stream status is handed with the item to the owner's
 * showTrackInfo. When the error code is -3 or -1 the html is kept as the owner's lastBadHtml, and
 * every other code is ignored.
 */
package com.mivorio.dev710560.app776656;

final class Audio294717_MetadataListener implements MetadataFetchTask.LoadListener {

    final Audio294717 owner;
    final AudioItem item;

    Audio294717_MetadataListener(Audio294717 audio294717, AudioItem audioitem) {
        super();
        owner = audio294717;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamStatus streamStatus) {
        owner.showTrackInfo(item, streamStatus);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
