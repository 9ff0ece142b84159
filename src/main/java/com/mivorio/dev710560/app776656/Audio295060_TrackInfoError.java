/*
 * Runnable that removes dialog 3 from the owning Audio295060, also used as Context, and shows a
 * long track-info failure toast.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295060_TrackInfoError implements Runnable {
	final Audio295060 outer;

	Audio295060_TrackInfoError(Audio295060 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
