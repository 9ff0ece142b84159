/*
 * Runnable ending a failed track info request on Audio295046: removes dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295046_TrackInfoError implements Runnable {
	
	final Audio295046 audio;
	
	Audio295046_TrackInfoError(Audio295046 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
