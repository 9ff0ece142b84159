/*
 * Runnable posted to the owner that closes progress dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295058_TrackInfoError implements Runnable
{

    public void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio295058 owner;

    Audio295058_TrackInfoError(Audio295058 audio295058)
    {
        owner = audio295058;
    }
}
