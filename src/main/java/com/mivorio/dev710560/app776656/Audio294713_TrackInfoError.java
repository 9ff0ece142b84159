/*
 * Runnable that removes the owner's dialog 3 and raises a long toast saying track info could not
 * be got.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio294713_TrackInfoError
	implements Runnable
{
	final Audio294713 owner;

	Audio294713_TrackInfoError(Audio294713 audio294713)
	{
		owner= audio294713;
	}

	@Override
	public final void run()
	{
        owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
