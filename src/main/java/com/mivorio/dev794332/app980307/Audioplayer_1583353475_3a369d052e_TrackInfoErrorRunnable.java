/*
 * Keeps a reference to the activity given at construction and acts on it when run; since it
 * removes a dialog and shows a toast, it has to run on that activity's UI thread.
 */
package com.mivorio.dev794332.app980307;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1583353475_3a369d052e_TrackInfoErrorRunnable implements Runnable {

    Audioplayer_1583353475_3a369d052e_TrackInfoErrorRunnable(Audioplayer_1583353475_3a369d052e activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1583353475_3a369d052e activity;
}
