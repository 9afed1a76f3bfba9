/*
 * Error path for a track info request on Audioplayer_1583353542_b5b530acb8. It holds only the
 * activity, so the message is the same whatever failed, and it leaves the activity's request
 * fields as they are.
 */
package com.mivorio.dev794332.app980307;

import android.widget.Toast;

final class Audioplayer_1583353542_b5b530acb8_TrackInfoErrorRunnable
        implements Runnable
{
    final Audioplayer_1583353542_b5b530acb8 activity;

    Audioplayer_1583353542_b5b530acb8_TrackInfoErrorRunnable(Audioplayer_1583353542_b5b530acb8 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
       // Removes dialog 3 and shows a toast instead of info dialog 2.
       activity.removeDialog(3);
       Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
