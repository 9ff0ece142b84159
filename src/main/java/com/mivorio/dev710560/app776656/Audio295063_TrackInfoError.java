/*
 * Runnable for an Audio295063 screen that removes progress dialog 3 and shows a long toast saying
 * track info could not be obtained.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295063_TrackInfoError implements Runnable {
    final Audio295063 outer;

    Audio295063_TrackInfoError(final Audio295063 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
