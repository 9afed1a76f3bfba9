/*
 * Receives track info for one item and copies it into the activity's fields. Title and uri always
 * come from the item, artist, album and year come from the info when it is non-null, and the
 * shoutcast field is always emptied. It then swaps managed dialog 3 for dialog 2, setting
 * showingTrackInfo before the dialog is prepared and shown.
 */
package com.mivorio.dev794332.app980307;

final class Audioplayer_1583353596_7c7d89890c_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1583353596_7c7d89890c activity;
	final AudioItem item;

	Audioplayer_1583353596_7c7d89890c_TrackInfoListener(Audioplayer_1583353596_7c7d89890c activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and the pending request cleared before dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfoRequest();
		activity.trackTitle = item.title;
		// With no info, these fields are blanked so values from an earlier track are not shown.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackUrl = item.uri;
		// The fields are filled before refreshing and preparing the dialog, so dialog 2 shows
		// them.
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
