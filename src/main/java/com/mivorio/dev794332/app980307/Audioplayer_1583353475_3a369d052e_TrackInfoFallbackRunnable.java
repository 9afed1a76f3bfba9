package com.mivorio.dev794332.app980307;

/**
 * Shows dialog 2 for one item with only its title and description. Artist, album, year and shoutcast
 * are cleared.
 */
final class Audioplayer_1583353475_3a369d052e_TrackInfoFallbackRunnable implements Runnable {

    Audioplayer_1583353475_3a369d052e_TrackInfoFallbackRunnable(Audioplayer_1583353475_3a369d052e activity, AudioItem item)
    {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoRequest();

        this.this$0.prepareTrackInfoDialog();

        this.this$0.trackInfoTitle = this.val$a.title;

        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";

        this.this$0.trackInfoDescription = this.val$a.description;

        this.this$0.refreshTrackInfo();

        this.this$0.showingTrackInfo = true;

        this.this$0.showDialog(2);
    }

    final Audioplayer_1583353475_3a369d052e this$0;
    final AudioItem val$a;
}
