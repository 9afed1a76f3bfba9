/*
 * Fills the owning activity's track info fields from one item, with no lookup result, and then
 * opens dialog 2. Both references are fixed at construction, and run only writes the activity's
 * fields and calls its dialog methods, so it belongs on the thread that owns those dialogs.
 */
package com.mivorio.dev794332.app980307;

/**
 * Shows dialog 2 for one item with only its title and description. Artist, album, year and shoutcast
 * are cleared.
 */
final class Audioplayer_1583353475_3a369d052e_TrackInfoFallbackRunnable implements Runnable {

    Audioplayer_1583353475_3a369d052e_TrackInfoFallbackRunnable(Audioplayer_1583353475_3a369d052e activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoRequest();

        // Here prepareTrackInfoDialog runs before any field is written, whereas the listener calls
        // it after them; both end with showDialog(2).
        this.activity.prepareTrackInfoDialog();

        this.activity.trackInfoTitle = this.item.title;

        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";

        this.activity.trackInfoDescription = this.item.description;

        this.activity.refreshTrackInfo();

        this.activity.showingTrackInfo = true;

        this.activity.showDialog(2);
    }

    final Audioplayer_1583353475_3a369d052e activity;
    final AudioItem item;
}
