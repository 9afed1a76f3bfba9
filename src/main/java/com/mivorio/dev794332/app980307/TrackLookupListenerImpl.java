/*
 * Lookup listener that passes each result, together with the item it was created for, to the
 * player's showTrackInfo, and records the uri of some failed fetches.
 */
package com.mivorio.dev794332.app980307;

final class TrackLookupListenerImpl
    implements TrackLookup.TrackLookupListener {
  final Audioplayer_1583353676_9acafea419 player;
  final AudioItem item;

  TrackLookupListenerImpl(Audioplayer_1583353676_9acafea419 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfoResult result) {
    player.showTrackInfo(item, result);
  }

  @Override
  public final void onStatus(String uri, int code) {
    // Only STATUS_NOT_PARSED (-3) and STATUS_NOT_FETCHED (-1) store the uri. Other statuses are ignored.
    if (code == ItemFetchTask.STATUS_NOT_PARSED || code == ItemFetchTask.STATUS_NOT_FETCHED) {
      // Each matching failure overwrites the field, so only the most recent uri is kept.
      player.lastFailedHtml = uri;
    }
  }
}
