/*
 * Plugs Audioplayer_1583353636_9ec0833e83 into the shared FeedScreenJobs tests by naming the
 * screen class, reading its playlist status through readStatus and naming its playlist JSON file,
 * with no extra cases.
 */
package com.mivorio.dev794332.app980307;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1583353636_9ec0833e83Test extends FeedScreenJobs<Audioplayer_1583353636_9ec0833e83> {
    @Override
    Class<Audioplayer_1583353636_9ec0833e83> screen() {
        return Audioplayer_1583353636_9ec0833e83.class;
    }

    @Override
    PlaylistStatus status() {
        return Audioplayer_1583353636_9ec0833e83_PlaylistManager.readStatus(activity);
    }

    @Override
    String playlistFile() {
        return "Audioplayer_1583353636_9ec0833e83_playlist.json";
    }
}
