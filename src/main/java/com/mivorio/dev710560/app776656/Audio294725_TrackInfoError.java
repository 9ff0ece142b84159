/*
 * Runnable that closes progress dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio294725_TrackInfoError implements Runnable {
    final Audio294725 owner;

    Audio294725_TrackInfoError(Audio294725 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
