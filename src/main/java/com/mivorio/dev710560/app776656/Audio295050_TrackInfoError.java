/*
 * Runnable that closes progress dialog 3 on the given activity and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295050_TrackInfoError implements Runnable {
    final Audio295050 audio;

    Audio295050_TrackInfoError(Audio295050 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
