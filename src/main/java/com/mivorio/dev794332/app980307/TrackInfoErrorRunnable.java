/*
 * Runnable that removes the player's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev794332.app980307;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable {
  final Audioplayer_1583353676_9acafea419 player;

  TrackInfoErrorRunnable(Audioplayer_1583353676_9acafea419 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
