/*
 * Runnable that removes dialog 3 from the owning Audio295059, which also acts as the toast's
 * Context, and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295059_TrackInfoError implements Runnable {
        final Audio295059 owner;

        Audio295059_TrackInfoError(Audio295059 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(
                    owner,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
