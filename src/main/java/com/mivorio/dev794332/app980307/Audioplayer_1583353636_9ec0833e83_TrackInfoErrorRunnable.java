/*
 * Runnable that reports a failed track-info request to the user: run dismisses the activity's
 * dialog 3, then shows the unable-to-get-track-info string as a long toast, using the held
 * activity as its Context.
 */
package com.mivorio.dev794332.app980307;

import android.widget.Toast;

final class Audioplayer_1583353636_9ec0833e83_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1583353636_9ec0833e83 activity;

    Audioplayer_1583353636_9ec0833e83_TrackInfoErrorRunnable(final Audioplayer_1583353636_9ec0833e83 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows only a toast; no info dialog is opened here.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
