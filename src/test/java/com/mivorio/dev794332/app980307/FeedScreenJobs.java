package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The jobs of the two screens written for issue 9, each joined to its own playlist manager and its
 * own track-info helpers: Chime, Bell, Alpha, Live stream and the feed's alpha and beta.
 */
abstract class FeedScreenJobs<A extends MivorioActivity & PlaylistAdapter.OnTrackClickListener> extends PlayerScreenHarness<A> {
    abstract PlaylistStatus status();

    abstract String playlistFile();

    /** What the screen's track info shows in its last section for the item. */
    abstract String lastSection(AudioItem item);

    @Override
    void listShows() throws Exception {
        start();
        run(() -> rows() == 6 && status() == PlaylistStatus.SAVED);
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesIt_theNextStartLoadsTheSavedFile() throws Exception {
        listShows();
        assertEquals("beta", title(5));
        assertTrue(activity.getFileStreamPath(playlistFile()).exists());
        controller.pause().stop().destroy();
        run(() -> status() == PlaylistStatus.SAVED);

        audioHost.stop();
        start();
        run(() -> rows() == 6);
        assertEquals("beta", title(5));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinner() throws Exception {
        listShows();
        AudioItem beta = adapter().getItem(5);
        MenuItem refresh = optionsMenu(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        run(() -> refresh.getActionView() == null && status() == PlaylistStatus.SAVED);
        assertNotSame(beta, adapter().getItem(5));
        assertEquals(beta.uri, adapter().getItem(5).uri);
    }

    @Test
    public void seekBarSeeksThePlayingTrack_menuStopStopsIt() throws Exception {
        listShows();
        AudioService service = host.get(AudioService.class);
        activity.onTrackClick(2);
        run(() -> service.isPlaying());
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run(() -> service.getCurrentPosition() >= 30000);
        shadowOf(activity).clickMenuItem(R.id.stop);
        run(() -> service.isStopped());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        listShows();
        View info = trackInfo(0);
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals(lastSection(adapter().getItem(0)), text(info, R.id.description_text));
    }

    @Test
    public void notificationAndAlarmSoundsGoToSetRingtoneService() throws Exception {
        listShows();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.onContextItemSelected(new RoboMenu(activity).add(2, 1, 0, ""));
        activity.onContextItemSelected(new RoboMenu(activity).add(3, 1, 0, ""));
        for (int type : new int[] {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Intent intent = shadowOf(app).getNextStartedService();
            while (!intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                intent = shadowOf(app).getNextStartedService();
            }
            assertEquals(type, intent.getIntExtra("com.mivorio.dev794332.app980307.SetRingtoneService.RINGTONE_TYPE", 0));
        }
    }
}
