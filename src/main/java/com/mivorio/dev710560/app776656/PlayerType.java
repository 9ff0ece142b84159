package com.mivorio.dev710560.app776656;

/** How AudioService plays a track; the app has only the streaming MediaPlayer. */
public enum PlayerType {
	/**
	 * The sole value, so every track takes the same player path.
	 */
	STREAM
}
