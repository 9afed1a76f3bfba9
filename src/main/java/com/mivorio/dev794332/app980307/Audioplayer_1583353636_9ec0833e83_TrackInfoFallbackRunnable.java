package com.mivorio.dev794332.app980307;

final class Audioplayer_1583353636_9ec0833e83_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1583353636_9ec0833e83 this$0;
    final AudioItem item;

    Audioplayer_1583353636_9ec0833e83_TrackInfoFallbackRunnable(final Audioplayer_1583353636_9ec0833e83 activity, final AudioItem item) {
        super();
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as a lookup with no result. Title and description come from the item;
        // artist, album, year and comment are blanked, then dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoRequest();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
