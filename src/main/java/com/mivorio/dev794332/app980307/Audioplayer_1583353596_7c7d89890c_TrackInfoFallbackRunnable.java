package com.mivorio.dev794332.app980307;

final class Audioplayer_1583353596_7c7d89890c_TrackInfoFallbackRunnable implements Runnable {
	final Audioplayer_1583353596_7c7d89890c this$0;
	final AudioItem val$item;

	Audioplayer_1583353596_7c7d89890c_TrackInfoFallbackRunnable(Audioplayer_1583353596_7c7d89890c activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		// Fallback that shows dialog 2 with only the item's title and URL.
		this$0.removeDialog(3);
		this$0.resetTrackInfoRequest();
		// Unlike the info-received path, the dialog is prepared here before the fields are filled.
		this$0.prepareTrackInfoDialog();
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackUrl = val$item.uri;
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
