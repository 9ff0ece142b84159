/*
 * Runnable ending a failed track info request on Audio294729 with a long toast saying that track
 * info could not be got.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio294729_TrackInfoError implements Runnable {
	
	final Audio294729 audio;
	
	Audio294729_TrackInfoError (final Audio294729 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
