/*
 * Receives one lookup result for a fixed item and turns it into the track info fields of
 * Audioplayer_1583353542_b5b530acb8 before opening dialog 2. Title and description always come
 * from the item, and only artist, album and year come from the result. Both references are set
 * once in the constructor.
 */
package com.mivorio.dev794332.app980307;

final class Audioplayer_1583353542_b5b530acb8_TrackInfoListener
        implements TrackInfoListener
{
    final Audioplayer_1583353542_b5b530acb8 activity;
    final AudioItem item;

    Audioplayer_1583353542_b5b530acb8_TrackInfoListener(Audioplayer_1583353542_b5b530acb8 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before the info dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This callback always leaves the shoutcast field blank.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        // Set before showDialog(2) so the flag is already true when the dialog shows.
        activity.showingTrackInfo = true;
        // Called after the fields are set here, while the fallback runnable calls it before
        // filling them; both end in showDialog(2).
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
