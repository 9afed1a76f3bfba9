package com.mivorio.dev794332.app980307;

/**
 * Shows dialog 2 for one item with only its title and description. Artist, album, genre and extra
 * are cleared.
 */
final class Audioplayer_1583353475_3a369d052e$18 implements Runnable {

    Audioplayer_1583353475_3a369d052e$18(Audioplayer_1583353475_3a369d052e activity, AudioItem item)
    {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audioplayer_1583353475_3a369d052e.access$4500(this.this$0);

        Audioplayer_1583353475_3a369d052e.access$4700(this.this$0);

        this.this$0.trackInfoTitle = this.val$a.title;

        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoExtra = "";

        this.this$0.trackInfoDescription = this.val$a.description;

        Audioplayer_1583353475_3a369d052e.access$4300(this.this$0);

        this.this$0.trackInfoUpdated = true;

        this.this$0.showDialog(2);
    }

    final Audioplayer_1583353475_3a369d052e this$0;
    final AudioItem val$a;
}
