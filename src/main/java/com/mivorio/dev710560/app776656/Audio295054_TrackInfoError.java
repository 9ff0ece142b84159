/*
 * Runnable that closes the owner's dialog 3 and shows a long toast reporting that track info is
 * unavailable.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295054_TrackInfoError implements Runnable {
	final Audio295054 owner;

	Audio295054_TrackInfoError(final Audio295054 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
