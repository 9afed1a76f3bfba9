/*
 * Removes the activity's managed dialog 3 and shows a long toast with the unable_to_get_track_info
 * text.
 */
package com.mivorio.dev794332.app980307;

import android.widget.Toast;

final class Audioplayer_1583353596_7c7d89890c_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1583353596_7c7d89890c activity;

	Audioplayer_1583353596_7c7d89890c_TrackInfoErrorRunnable(Audioplayer_1583353596_7c7d89890c activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
