package com.mivorio.dev794332.app980307;

import android.widget.Toast;

final class Audioplayer_1583353596_7c7d89890c_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1583353596_7c7d89890c this$0;

	Audioplayer_1583353596_7c7d89890c_TrackInfoErrorRunnable(Audioplayer_1583353596_7c7d89890c activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
