/*
 * Runnable that swaps the activity's managed dialog 3 for dialog 2 for one item. It fills the
 * activity's track fields with the item's title and uri and sets the rest to empty strings.
 */
package com.mivorio.dev794332.app980307;

final class Audioplayer_1583353596_7c7d89890c_TrackInfoFallbackRunnable implements Runnable {
	final Audioplayer_1583353596_7c7d89890c activity;
	final AudioItem item;

	Audioplayer_1583353596_7c7d89890c_TrackInfoFallbackRunnable(Audioplayer_1583353596_7c7d89890c activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that shows dialog 2 with only the item's title and URL.
		activity.removeDialog(3);
		activity.resetTrackInfoRequest();
		// Unlike the info-received path, the dialog is prepared here before the fields are filled.
		activity.prepareTrackInfoDialog();
		// Every field is overwritten, so nothing from an earlier item remains.
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackUrl = item.uri;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
