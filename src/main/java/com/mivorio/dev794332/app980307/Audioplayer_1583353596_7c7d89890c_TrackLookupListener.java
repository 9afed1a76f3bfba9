/*
 * Bridges one item's TrackLookup callbacks to the activity. A result is passed on with the item to
 * showTrackInfo, and a status message is kept in the activity's lastFailedHtml field only for the
 * not-parsed and not-fetched codes.
 */
package com.mivorio.dev794332.app980307;

/**
 * Forwards the track lookup for one item to the enclosing activity.
 */
final class Audioplayer_1583353596_7c7d89890c_TrackLookupListener implements TrackLookup.TrackLookupListener {
	final Audioplayer_1583353596_7c7d89890c activity;
	final AudioItem item;

	Audioplayer_1583353596_7c7d89890c_TrackLookupListener(Audioplayer_1583353596_7c7d89890c activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfoResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String message, int responseCode) {
		// Only these two response codes keep the message in lastFailedHtml; any other error is
		// dropped.
		if ((responseCode == ItemFetchTask.STATUS_NOT_PARSED) || (responseCode == ItemFetchTask.STATUS_NOT_FETCHED)) {
			activity.lastFailedHtml = message;
		}
	}
}
