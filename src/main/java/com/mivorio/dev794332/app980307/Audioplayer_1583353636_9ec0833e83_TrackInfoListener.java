package com.mivorio.dev794332.app980307;

final class Audioplayer_1583353636_9ec0833e83_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1583353636_9ec0833e83 this$0;
    final AudioItem item;

    Audioplayer_1583353636_9ec0833e83_TrackInfoListener(final Audioplayer_1583353636_9ec0833e83 activity, final AudioItem item) {
        super();
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. A null result blanks artist, album and
        // year so values from an earlier track are not shown, and the comment is always cleared.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoRequest();
        this.this$0.infoTitle = this.item.title;
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoYear = info.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.trackInfoShown = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
