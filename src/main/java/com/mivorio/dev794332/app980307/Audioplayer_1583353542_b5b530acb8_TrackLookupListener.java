/*
 * Receives both callbacks of one track lookup for activity Audioplayer_1583353542_b5b530acb8.
 * Results go to showTrackInfo paired with the item given at construction. The two listed status
 * codes store their string in lastFailedHtml, replacing any earlier one.
 */
package com.mivorio.dev794332.app980307;

final class Audioplayer_1583353542_b5b530acb8_TrackLookupListener
        implements TrackLookup.TrackLookupListener
{
    final Audioplayer_1583353542_b5b530acb8 activity;
    final AudioItem item;

    Audioplayer_1583353542_b5b530acb8_TrackLookupListener(Audioplayer_1583353542_b5b530acb8 activity, AudioItem item) 
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfoResult result) {
        // Hands the load result to the activity together with the item captured here.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String uri, int errCode) {
        // Only STATUS_NOT_PARSED and STATUS_NOT_FETCHED keep the uri; other errors are ignored.
        if (errCode == ItemFetchTask.STATUS_NOT_PARSED || errCode == ItemFetchTask.STATUS_NOT_FETCHED) {
            activity.lastFailedHtml = uri;
        }
    }

}
