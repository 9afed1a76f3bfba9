package com.mivorio.dev794332.app980307;

final class Audioplayer_1583353596_7c7d89890c_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1583353596_7c7d89890c this$0;
	final AudioItem val$item;

	Audioplayer_1583353596_7c7d89890c_TrackInfoListener(Audioplayer_1583353596_7c7d89890c activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and the pending request cleared before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.resetTrackInfoRequest();
		this$0.trackTitle = val$item.title;
		// With no info, these fields are blanked so values from an earlier track are not shown.
		if (info != null) {
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackYear = info.year;
		}
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackComment = "";
		this$0.trackUrl = val$item.uri;
		// The fields are filled before refreshing and preparing the dialog, so dialog 2 shows
		// them.
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
