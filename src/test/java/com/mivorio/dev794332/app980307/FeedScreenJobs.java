/*
 * Adds to the shared player-screen tests what holds for screens whose list is built from a feed:
 * the list counts as shown only once it has six rows and the status reads SAVED. Subclasses name
 * the screen and the file its list is saved to. The tests check that a first start writes that
 * file and that a later start loads it. They also check that a refresh rebuilds the rows while the
 * service keeps its current index.
 */
package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import org.junit.Test;

/**
 * The expandable list of the screens whose list holds a feed, each joined to its own playlist
 * manager: Chime, Bell, Alpha, Live stream and the feed's alpha and beta.
 */
abstract class FeedScreenJobs<A extends MivorioActivity & PlaylistAdapter.OnTrackClickListener> extends PlayerScreenHarness<A> {
    /**
     * Name of the saved list in the app's files directory, checked through getFileStreamPath.
     */
    abstract String playlistFile();

    @Override
    void listShows() throws Exception {
        start();
        // Waiting for SAVED as well as six rows means the expansion has finished writing the file,
        // which the tests then rely on.
        run(() -> rows() == 6 && status() == PlaylistStatus.SAVED);
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesIt_theNextStartLoadsTheSavedFile() throws Exception {
        listShows();
        assertEquals("beta", title(5));
        assertTrue(activity.getFileStreamPath(playlistFile()).exists());
        controller.pause().stop().destroy();
        // After the screen is destroyed the status is awaited again, so the next start finds a
        // complete file.
        run(() -> status() == PlaylistStatus.SAVED);

        // With the stub host stopped the feed can't be fetched, so six rows on the next start can
        // only come from the saved file, and FRESH marks a load rather than an expansion.
        audioHost.stop();
        start();
        run(() -> rows() == 6);
        assertEquals("beta", title(5));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerKeepingThePlayingTrack() throws Exception {
        listShows();
        AudioService service = host.get(AudioService.class);
        activity.onTrackClick(2);
        // Row 2 is Alpha; it plays through the refresh so the service's index can be checked
        // afterwards.
        run(() -> service.isPlaying());
        AudioItem beta = adapter().getItem(5);
        MenuItem refresh = optionsMenu(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item carries an action view while the work runs; its removal together with
        // SAVED marks the end.
        assertNotNull(refresh.getActionView());
        run(() -> refresh.getActionView() == null && status() == PlaylistStatus.SAVED);
        // A new item object with the same uri at row 5 shows the rows were rebuilt, while index 2
        // shows the playing track stayed current.
        assertNotSame(beta, adapter().getItem(5));
        assertEquals(beta.uri, adapter().getItem(5).uri);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }
}
