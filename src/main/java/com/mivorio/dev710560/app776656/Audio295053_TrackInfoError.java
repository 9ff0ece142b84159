package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295053_TrackInfoError implements Runnable {

    final Audio295053 this$0;

    Audio295053_TrackInfoError(Audio295053 audio295053) {
        super();
        this$0 = audio295053;
    }

	@Override
	public void run() {
        // Dialog 3 is removed first, then a long toast reports that no track info is available.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
