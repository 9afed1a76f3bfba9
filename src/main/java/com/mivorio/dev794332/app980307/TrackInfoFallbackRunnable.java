/*
 * Runnable that swaps dialog 3 for dialog 2, filling the player's track-info fields from the audio
 * item's title and description alone and blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev794332.app980307;

final class TrackInfoFallbackRunnable
  implements Runnable {
  final Audioplayer_1583353676_9acafea419 player;

  final AudioItem item;

  TrackInfoFallbackRunnable(Audioplayer_1583353676_9acafea419 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    player.resetTrackInfoRequest();
    player.prepareTrackInfoDialog();
    player.trackInfoTitle = item.title;
    player.trackInfoArtist = "";
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.description;
    player.refreshTrackInfo();
    player.showingTrackInfo = true;
    player.showDialog(2);
  }
}
