package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1583353475_3a369d052eTest extends PlayerScreenHarness<Audioplayer_1583353475_3a369d052e> {
    @Override
    Class<Audioplayer_1583353475_3a369d052e> screen() {
        return Audioplayer_1583353475_3a369d052e.class;
    }

    private PlaylistStatus status() {
        return Audioplayer_1583353475_3a369d052e_PlaylistManager.loadStatus(activity);
    }

    @Override
    void listShows() throws Exception {
        start();
        run(() -> rows() == 6 && status() == PlaylistStatus.SAVED);
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesIt_theNextStartLoadsTheSavedFile() throws Exception {
        listShows();
        assertEquals("Live stream", title(3));
        assertEquals("beta", title(5));
        assertTrue(activity.getFileStreamPath("Audioplayer_1583353475_3a369d052e_playlist.json").exists());
        controller.pause().stop().destroy();
        run(() -> status() == PlaylistStatus.SAVED);

        audioHost.stop();
        start();
        run(() -> rows() == 6);
        assertEquals("beta", title(5));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void refreshReexpandsWithTheSpinner_anUnreachableFeedStopsItAndLeavesTheList() throws Exception {
        listShows();
        MenuItem refresh = optionsMenu(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        run(() -> refresh.getActionView() == null);
        assertEquals(6, rows());

        audioHost.stop();
        PlaylistAdapter adapter = adapter();
        AudioItem beta = adapter.getItem(5);
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        run(() -> refresh.getActionView() == null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertSame(beta, adapter().getItem(5));
    }
}
