/*
 * Runnable that closes the activity's dialog 3 and then shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio295064_TrackInfoError implements Runnable {
   final Audio295064 activity;

   Audio295064_TrackInfoError(Audio295064 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
