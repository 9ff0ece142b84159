package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295055_TrackInfoError
	implements Runnable
{
	final Audio295055 this$0;
	
	Audio295055_TrackInfoError(Audio295055 audio)
	{
		this$0 = audio;
	}
	
	@Override
	public final void run()
	{
		// Closes dialog 3 before showing the failure message; toast duration 1 is
		// Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
