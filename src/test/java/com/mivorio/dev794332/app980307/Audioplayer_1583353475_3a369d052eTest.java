/*
 * Runs the shared FeedScreenJobs tests against Audioplayer_1583353475_3a369d052e, supplying its
 * class, its playlist status as read by loadStatus and its playlist file name, and adds one case
 * for a feed that cannot be reached.
 */
package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1583353475_3a369d052eTest extends FeedScreenJobs<Audioplayer_1583353475_3a369d052e> {
    @Override
    Class<Audioplayer_1583353475_3a369d052e> screen() {
        return Audioplayer_1583353475_3a369d052e.class;
    }

    @Override
    PlaylistStatus status() {
        return Audioplayer_1583353475_3a369d052e_PlaylistManager.loadStatus(activity);
    }

    @Override
    String playlistFile() {
        return "Audioplayer_1583353475_3a369d052e_playlist.json";
    }

    @Test
    public void anUnreachableFeedStopsTheSpinnerAndLeavesTheList() throws Exception {
        listShows();
        audioHost.stop();
        // Row 5 is captured before the refresh so that assertSame can show the failed refresh left
        // the existing item object in place rather than rebuilding the list.
        AudioItem beta = adapter().getItem(5);
        MenuItem refresh = optionsMenu(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // A non-null action view is the running spinner, and run waits until it is removed again.
        assertNotNull(refresh.getActionView());
        run(() -> refresh.getActionView() == null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertSame(beta, adapter().getItem(5));
    }
}
