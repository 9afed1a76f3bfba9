package com.mivorio.dev794332.app980307;

/**
 * Fills the activity's track info fields for one item, closes dialog 3 and then shows dialog 2.
 */
final class Audioplayer_1583353475_3a369d052e_TrackInfoListener implements TrackInfoListener {

    Audioplayer_1583353475_3a369d052e_TrackInfoListener(Audioplayer_1583353475_3a369d052e activity, AudioItem item)
    {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoRequest();
        this.this$0.trackInfoTitle = this.val$a.title;

        // A null info still shows the dialog, with an empty artist, album and year.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";

        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.refreshTrackInfo();

        // Set only after every field has been filled.
        this.this$0.showingTrackInfo = true;

        this.this$0.prepareTrackInfoDialog();

        this.this$0.showDialog(2);
    }

    final Audioplayer_1583353475_3a369d052e this$0;
    final AudioItem val$a;
}
