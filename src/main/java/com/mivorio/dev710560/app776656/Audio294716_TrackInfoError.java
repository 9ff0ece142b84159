/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio294716_TrackInfoError implements Runnable
{
    final Audio294716 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio294716_TrackInfoError(Audio294716 audio)
    {
        owner = audio;
    }
}
