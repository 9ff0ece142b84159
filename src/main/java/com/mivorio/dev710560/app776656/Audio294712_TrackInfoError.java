/*
 * Runnable that takes down the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio294712_TrackInfoError
	implements Runnable
{
	final Audio294712 owner;

	Audio294712_TrackInfoError(Audio294712 audio294712)
	{
		owner= audio294712;
	}

	@Override
	public final void run()
	{
        owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
