package com.mivorio.dev710560.app776656;

/**
 * Receives the tags found by AssetInfoTask or RemoteInfoTask (on the main thread); null when the
 * file's tags could not be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
