package com.mivorio.dev710560.app776656;

import android.widget.Toast;

/**
 * Runnable for a failed track-info lookup: it closes progress dialog 3, then shows a long toast.
 */
final class Audio294723_TrackInfoError
    implements Runnable
{
    final Audio294723 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is dismissed first so the toast is not hidden behind it.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio294723_TrackInfoError(Audio294723 activity)
    {
        audio = activity;
    }
}
