/*
 * Runnable ending a failed track info request on Audio294728: it removes dialog 3, then shows a
 * long unable_to_get_track_info toast.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio294728_TrackInfoError
    implements Runnable
{

    private final Audio294728 audio;

    Audio294728_TrackInfoError(Audio294728 audio)
    {
    	super();
        this.audio = audio;
    }

    @Override
    public final void run()
    {
    	audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
