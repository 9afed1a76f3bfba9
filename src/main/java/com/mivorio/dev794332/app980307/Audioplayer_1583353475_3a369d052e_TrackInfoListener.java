/*
 * Turns one lookup result into the activity's track info fields and then opens dialog 2. Title and
 * description always come from the captured item, artist, album and year come from the result when
 * there is one, and shoutcast is always blank. refreshTrackInfo runs before the flag is set, and
 * prepareTrackInfoDialog runs just before showDialog(2).
 */
package com.mivorio.dev794332.app980307;

/**
 * Fills the activity's track info fields for one item, closes dialog 3 and then shows dialog 2.
 */
final class Audioplayer_1583353475_3a369d052e_TrackInfoListener implements TrackInfoListener {

    Audioplayer_1583353475_3a369d052e_TrackInfoListener(Audioplayer_1583353475_3a369d052e activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed and the request reset before any field changes, the same start as
        // the fallback runnable.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;

        // A null info still shows the dialog, with an empty artist, album and year.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";

        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfo();

        // Set only after every field has been filled.
        this.activity.showingTrackInfo = true;

        this.activity.prepareTrackInfoDialog();

        this.activity.showDialog(2);
    }

    final Audioplayer_1583353475_3a369d052e activity;
    final AudioItem item;
}
