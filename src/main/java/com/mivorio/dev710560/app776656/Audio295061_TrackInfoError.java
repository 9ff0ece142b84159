/*
 * Runnable for an Audio295061 screen that removes progress dialog 3 and shows a long toast saying
 * track info could not be obtained.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295061_TrackInfoError
	implements Runnable
{

	final Audio295061 owner;

	Audio295061_TrackInfoError(Audio295061 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
