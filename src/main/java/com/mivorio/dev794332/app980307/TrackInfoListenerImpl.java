/*
 * Listener that receives looked-up track info for an audio item, closes dialog 3, copies artist,
 * album and year into the player along with the item's own title and description, then shows
 * dialog 2.
 */
package com.mivorio.dev794332.app980307;

final class TrackInfoListenerImpl
  implements TrackInfoListener {
  final Audioplayer_1583353676_9acafea419 player;

  final AudioItem item;

  TrackInfoListenerImpl(Audioplayer_1583353676_9acafea419 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    player.removeDialog(3);
    player.resetTrackInfoRequest();
    player.trackInfoTitle = item.title;
    // A null result still shows dialog 2, with artist, album and year left blank.
    if (info != null) {
      player.trackInfoArtist = info.artist;
      player.trackInfoAlbum = info.album;
      player.trackInfoYear = info.year;
    } else {
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
    }
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.description;
    player.refreshTrackInfo();
    player.showingTrackInfo = true;
    player.prepareTrackInfoDialog();
    player.showDialog(2);
  }
}
