/*
 * Runnable that removes the owner's dialog 3, then shows a long toast reporting that track info is
 * unavailable.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295047_TrackInfoError implements Runnable {

	Audio295047_TrackInfoError(Audio295047 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio295047 outer;
}
