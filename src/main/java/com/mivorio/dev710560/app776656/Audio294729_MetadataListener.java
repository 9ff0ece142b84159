/*
 * Relays a MetadataFetchTask outcome for one AudioItem to an Audio294729 activity: a loaded
 * StreamStatus is passed with that item to showTrackInfo, and an error may record its string as
 * lastBadHtml.
 */
package com.mivorio.dev710560.app776656;

final class Audio294729_MetadataListener implements MetadataFetchTask.LoadListener {
	
	final Audio294729 audio;
	final AudioItem item;
	
	Audio294729_MetadataListener (final Audio294729 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStatus result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String baseUrl, int responseCode) {
        // Only codes -3 and -1 record the URL in lastBadHtml. All other codes are ignored here.
        switch (responseCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = baseUrl;
                break;
        }
    }
}
