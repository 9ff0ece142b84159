/*
 * Forwards a metadata fetch for one AudioItem to its owner: loaded stream status goes to
 * showTrackInfo. For reason codes -3 and -1, the fetched HTML is kept in lastBadHtml, and other
 * codes are ignored.
 */
package com.mivorio.dev710560.app776656;

final class AudioTrackListener implements MetadataFetchTask.LoadListener {
	final Audio295056 owner;
	final AudioItem item;
	
	AudioTrackListener(Audio295056 owner, AudioItem item) {		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamStatus trackInfo) {					
		owner.showTrackInfo(item, trackInfo);			
	}

	@Override
	public final void onError(String fetchedHtml, int reason) {
		switch(reason) {
			case -3:						
			case -1:
				owner.lastBadHtml = fetchedHtml;
				break;
							
		}
	}
}
