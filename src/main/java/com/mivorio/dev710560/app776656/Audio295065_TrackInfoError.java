/*
 * Runnable that closes dialog 3 on the Audio295065 activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295065_TrackInfoError
    implements Runnable
{
    final Audio295065 owner;

    Audio295065_TrackInfoError(Audio295065 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
