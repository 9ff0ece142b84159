package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295061_TrackInfoError
	implements Runnable
{

	final Audio295061 this$0;

	Audio295061_TrackInfoError(Audio295061 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
