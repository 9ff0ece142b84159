package com.mivorio.dev710560.app776656;

import android.content.Context;

public final class PodcastPreferences {
	/** The player a screen uses; with only one player there is nothing to choose. */
	public static PlayerType getPlayerType(Context context) {
		// Always STREAM, whatever the context passed.
		return PlayerType.STREAM;
	}
}
