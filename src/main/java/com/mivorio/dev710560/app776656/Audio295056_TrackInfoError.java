/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295056_TrackInfoError implements Runnable {
	final Audio295056 owner;
	
	Audio295056_TrackInfoError(Audio295056 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);						
		Toast.makeText(
				owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG
				).show();																												
	}
}
