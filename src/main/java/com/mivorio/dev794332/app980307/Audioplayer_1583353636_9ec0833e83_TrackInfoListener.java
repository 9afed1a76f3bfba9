/*
 * Callback for a track-info lookup on one audio item. onTrackInfo takes title and description from
 * the item and artist, album and year from the lookup, stores them in the activity's info fields,
 * then refreshes and opens dialog 2.
 */
package com.mivorio.dev794332.app980307;

final class Audioplayer_1583353636_9ec0833e83_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1583353636_9ec0833e83 activity;
    final AudioItem item;

    Audioplayer_1583353636_9ec0833e83_TrackInfoListener(final Audioplayer_1583353636_9ec0833e83 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. A null result blanks artist, album and
        // year so values from an earlier track are not shown, and the SHOUTcast status is always cleared.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        if (info != null) {
            // A non-null info is copied field by field as it is, so an artist, album or year that
            // is null inside it stays null.
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        // The flag is set before showDialog, so it is already true when the activity builds or
        // prepares dialog 2.
        this.activity.trackInfoShown = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
