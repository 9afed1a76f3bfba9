/*
 * Runnable that shows track info built only from one audio item when no lookup result is used. It
 * dismisses dialog 3, resets the pending request, fills the activity's info fields and refreshes
 * them before dialog 2 opens.
 */
package com.mivorio.dev794332.app980307;

final class Audioplayer_1583353636_9ec0833e83_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1583353636_9ec0833e83 activity;
    final AudioItem item;

    Audioplayer_1583353636_9ec0833e83_TrackInfoFallbackRunnable(final Audioplayer_1583353636_9ec0833e83 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as a lookup with no result. Title and description come from the item;
        // artist, album, year and SHOUTcast status are blanked, then dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoRequest();
        // prepareTrackInfoDialog runs here before the fields are set, while the lookup listener
        // calls it after refreshTrackInfo; both paths end with trackInfoShown true and dialog 2
        // shown.
        this.activity.prepareTrackInfoDialog();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
