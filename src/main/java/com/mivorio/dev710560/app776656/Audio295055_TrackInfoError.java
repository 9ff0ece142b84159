/*
 * Runnable that tells the user, through a long toast with the owner as context, that track info
 * could not be obtained.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295055_TrackInfoError
	implements Runnable
{
	final Audio295055 owner;
	
	Audio295055_TrackInfoError(Audio295055 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void run()
	{
		// Closes dialog 3 before showing the failure message.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
