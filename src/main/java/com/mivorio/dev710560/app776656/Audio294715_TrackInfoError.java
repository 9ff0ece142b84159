/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio294715_TrackInfoError implements Runnable
{
    final Audio294715 owner;
    
    Audio294715_TrackInfoError(Audio294715 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
