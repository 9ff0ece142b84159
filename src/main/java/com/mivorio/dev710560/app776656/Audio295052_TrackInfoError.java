/*
 * When run, removes Audio295052's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295052_TrackInfoError
	implements Runnable
{
	final Audio295052 owner;

	Audio295052_TrackInfoError(final Audio295052 audio295052)
	{
		owner = audio295052;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
