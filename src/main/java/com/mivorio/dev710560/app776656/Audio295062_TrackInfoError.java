/*
 * Runnable for an Audio295062 screen that removes progress dialog 3 and reports, with a long
 * toast, that track info could not be obtained.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295062_TrackInfoError implements Runnable
{
    final Audio295062 owner;

    Audio295062_TrackInfoError(final Audio295062 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
