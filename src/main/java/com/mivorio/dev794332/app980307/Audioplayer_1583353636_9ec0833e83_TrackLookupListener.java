/*
 * Connects a TrackLookup to the activity: a result is passed with its audio item to showTrackInfo,
 * and a failure status can keep its message in lastFailedHtml.
 */
package com.mivorio.dev794332.app980307;

/**
 * Receives the result of a track lookup for an audio item.
 */
final class Audioplayer_1583353636_9ec0833e83_TrackLookupListener implements TrackLookup.TrackLookupListener {
    final Audioplayer_1583353636_9ec0833e83 activity;
    final AudioItem item;

    Audioplayer_1583353636_9ec0833e83_TrackLookupListener(final Audioplayer_1583353636_9ec0833e83 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfoResult trackInfoResult) {
        // The result is passed on unchanged, including the empty one from a failed lookup;
        // ItemFetchTask calls onStatus, when it has a status, before this.
        this.activity.showTrackInfo(this.item, trackInfoResult);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only these two codes store the message on the outer activity. Any other code is dropped
        // and nothing else is changed.
        if (code == ItemFetchTask.STATUS_NOT_PARSED || code == ItemFetchTask.STATUS_NOT_FETCHED) {
            this.activity.lastFailedHtml = message;
        }
    }
}
