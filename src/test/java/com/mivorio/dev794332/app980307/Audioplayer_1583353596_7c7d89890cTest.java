/*
 * Plugs Audioplayer_1583353596_7c7d89890c into the shared FeedScreenJobs tests with its class, its
 * readStatus and its playlist file.
 */
package com.mivorio.dev794332.app980307;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1583353596_7c7d89890cTest extends FeedScreenJobs<Audioplayer_1583353596_7c7d89890c> {
    @Override
    Class<Audioplayer_1583353596_7c7d89890c> screen() {
        return Audioplayer_1583353596_7c7d89890c.class;
    }

    @Override
    PlaylistStatus status() {
        return Audioplayer_1583353596_7c7d89890c_PlaylistManager.readStatus(activity);
    }

    @Override
    String playlistFile() {
        return "Audioplayer_1583353596_7c7d89890c_playlist.json";
    }

    @Override
    String lastSection(AudioItem item) {
        return item.uri;
    }
}
