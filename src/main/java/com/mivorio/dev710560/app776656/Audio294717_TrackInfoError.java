/*
 * Runnable that removes the owner's dialog 3 and shows a long toast carrying the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio294717_TrackInfoError implements Runnable {

    final Audio294717 owner;

    Audio294717_TrackInfoError(Audio294717 audio294717) {
        super();
        owner = audio294717;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
