/*
 * Fills the track info fields of Audioplayer_1583353542_b5b530acb8 from one item, with no lookup
 * result, and opens dialog 2. Both references are set once in the constructor. run writes the
 * activity's fields and calls its dialog methods, so it belongs on the thread that owns those
 * dialogs.
 */
package com.mivorio.dev794332.app980307;

final class Audioplayer_1583353542_b5b530acb8_TrackInfoFallbackRunnable
        implements Runnable
{
    final Audioplayer_1583353542_b5b530acb8 activity;
    final AudioItem item;

    Audioplayer_1583353542_b5b530acb8_TrackInfoFallbackRunnable(Audioplayer_1583353542_b5b530acb8 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the track info dialog with only title and description; artist, album, year and
        // shoutcast are always blank here.
        activity.removeDialog(3);
        activity.resetTrackInfoRequest();
        // prepareTrackInfoDialog runs here before the fields are filled, while the listener calls
        // it after them.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        // Set before showDialog(2) so the flag is already true when the dialog shows.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
