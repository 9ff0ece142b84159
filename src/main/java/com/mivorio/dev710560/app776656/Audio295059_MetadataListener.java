/*
 * Passes the result of a metadata fetch for one AudioItem back to an Audio295059 instance: a
 * loaded StreamStatus goes with the item to showTrackInfo, and only error codes -3 and -1 keep the
 * message in lastBadHtml.
 */
package com.mivorio.dev710560.app776656;

final class Audio295059_MetadataListener implements MetadataFetchTask.LoadListener {
        final Audio295059 owner;
        final AudioItem item;

        Audio295059_MetadataListener(Audio295059 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLoaded(StreamStatus info){
            owner.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String message, int code){
            // Any other code matches no case, so lastBadHtml keeps its previous value.
            switch (code) {
                case -3:
                case -1:
                    owner.lastBadHtml = message;
                    break;
            }
        }
    }
