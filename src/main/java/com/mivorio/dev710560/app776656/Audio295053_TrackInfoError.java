/*
 * Runnable that closes the owner's dialog 3 and then shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295053_TrackInfoError implements Runnable {

    final Audio295053 owner;

    Audio295053_TrackInfoError(Audio295053 audio295053) {
        super();
        owner = audio295053;
    }

	@Override
	public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
