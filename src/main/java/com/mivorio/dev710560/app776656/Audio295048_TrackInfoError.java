/*
 * Runnable for a failed track info fetch; it leaves the owner's trackInfo fields and
 * showingTrackInfo untouched, unlike the fallback runnable.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295048_TrackInfoError implements Runnable {
   final Audio295048 owner;

   Audio295048_TrackInfoError(final Audio295048 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Closes dialog 3 and shows a long toast.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
