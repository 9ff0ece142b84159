/*
 * Runnable that closes dialog 3 on the activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class Audio294722_TrackInfoError
  implements Runnable
{
  final Audio294722 activity;

  Audio294722_TrackInfoError(Audio294722 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
