package com.mivorio.dev794332.app980307;

/**
 * Passes lookup results for one AudioItem to the player.
 */
final class TrackLookupListenerImpl
    implements TrackLookup.TrackLookupListener {
  final Audioplayer_1583353676_9acafea419 player;
  final AudioItem item;

  TrackLookupListenerImpl(Audioplayer_1583353676_9acafea419 main, AudioItem audioitem) {
    player = main;
    item = audioitem;
  }

  @Override
  public final void onResult(TrackInfoResult trackinforesult) {
    player.fetchTrackInfo(item, trackinforesult);
  }

  @Override
  public final void onStatus(String s, int i) {
    // Only statuses -3 and -1 store the message. Other statuses are ignored.
    if (i == -3 || i == -1) {
      player.lastTrackInfoHtml = s;
    }
  }
}
