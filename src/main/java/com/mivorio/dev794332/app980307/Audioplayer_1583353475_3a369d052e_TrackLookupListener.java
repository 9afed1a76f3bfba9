/*
 * Connects one track lookup to the activity for a fixed item. onResult forwards each result to
 * showTrackInfo. onStatus stores its message in lastFailedHtml only for STATUS_NOT_PARSED and
 * STATUS_NOT_FETCHED, replacing any earlier value.
 */
package com.mivorio.dev794332.app980307;

/**
 * Track lookup listener for one item. It passes each result, together with that item, to the
 * activity.
 */
final class Audioplayer_1583353475_3a369d052e_TrackLookupListener implements TrackLookup.TrackLookupListener {

    Audioplayer_1583353475_3a369d052e_TrackLookupListener(Audioplayer_1583353475_3a369d052e activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfoResult result)
    {
        // The item comes from construction, not from the result, so each result is paired with the
        // item the lookup was made for.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only these status codes keep their message
        if (code == ItemFetchTask.STATUS_NOT_PARSED || code == ItemFetchTask.STATUS_NOT_FETCHED)
        {
            // Any other code leaves the stored message unchanged.
            this.activity.lastFailedHtml = message;
        }
    }

    final Audioplayer_1583353475_3a369d052e activity;
    final AudioItem item;
}
