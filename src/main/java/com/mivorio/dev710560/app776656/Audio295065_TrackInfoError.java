package com.mivorio.dev710560.app776656;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio295065_TrackInfoError
    implements Runnable
{
    final Audio295065 this$0;

    Audio295065_TrackInfoError(Audio295065 audio295065)
    {
        this$0 = audio295065;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
