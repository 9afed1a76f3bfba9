/*
 * Plugs Audioplayer_1583353542_b5b530acb8 into the shared FeedScreenJobs tests: its screen class,
 * its stored playlist status from getStoredStatus, and the JSON file that holds its playlist.
 */
package com.mivorio.dev794332.app980307;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1583353542_b5b530acb8Test extends FeedScreenJobs<Audioplayer_1583353542_b5b530acb8> {
    @Override
    Class<Audioplayer_1583353542_b5b530acb8> screen() {
        return Audioplayer_1583353542_b5b530acb8.class;
    }

    @Override
    PlaylistStatus status() {
        return Audioplayer_1583353542_b5b530acb8_PlaylistManager.getStoredStatus(activity);
    }

    @Override
    String playlistFile() {
        return "Audioplayer_1583353542_b5b530acb8_playlist.json";
    }
}
