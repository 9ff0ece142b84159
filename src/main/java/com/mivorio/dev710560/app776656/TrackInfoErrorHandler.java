/*
 * Runnable that removes dialog 3 from the Audio294724 activity and shows a long toast saying that
 * track info could not be fetched.
 */
package com.mivorio.dev710560.app776656;

import android.widget.Toast;

final class TrackInfoErrorHandler
    implements Runnable
{
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio294724 activity;

    TrackInfoErrorHandler(Audio294724 audio294724)
    {
        activity = audio294724;
    }
}
