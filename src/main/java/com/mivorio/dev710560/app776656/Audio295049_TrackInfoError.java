/*
 * Runnable for a failed track info fetch: removes dialog 3 and shows a long toast without touching
 * trackInfo fields.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295049_TrackInfoError implements Runnable {

	final Audio295049 owner;

	Audio295049_TrackInfoError(Audio295049 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
