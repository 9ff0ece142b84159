/*
 * Runnable ending a failed track info request on Audio295045: removes dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295045_TrackInfoError implements Runnable {
	
	final Audio295045 outer;

	Audio295045_TrackInfoError(final Audio295045 audio) {
		super();
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
