/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio294721_TrackInfoError
    implements Runnable
{

    Audio294721_TrackInfoError(Audio294721 audio294721)
    {
        owner = audio294721;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio294721 owner;
}
