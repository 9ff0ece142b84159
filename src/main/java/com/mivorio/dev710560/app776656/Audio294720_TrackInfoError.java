/*
 * Runnable that removes the outer screen's dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio294720_TrackInfoError implements Runnable {
	final Audio294720 outer;

	Audio294720_TrackInfoError(Audio294720 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
