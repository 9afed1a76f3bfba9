/*
 * Robolectric tests of AudioService playback, with ShadowMediaPlayer given fake media: each asset
 * and the file URL get a duration and a preparation delay. Commands reach the service as
 * startCommand intents followed by idling the main looper, and advancing the looper clock plays
 * time forward so preparation, completion and scheduled errors fire. Local broadcasts are recorded
 * and read back as short strings by received(), which also clears them.
 */
package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.mivorio.dev794332.app980307.extra.";
    private static final String BROADCAST = "com.mivorio.dev794332.app980307.broadcast.";
    private static final String FILE_URL = "http://localhost:8765/files/alpha.mp3";
    private static final String STREAM_URL = "http://localhost:8765/stream";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        for (String asset : new String[] {"chime.mp3", "bell.mp3"}) {
            AssetFileDescriptor afd = context.getAssets().openFd(asset);
            // A one-second track with no preparation delay; the descriptor is closed once its data
            // source is registered.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(1000, 0));
            afd.close();
        }
        // Two seconds long, prepared after 50 ms, so a test must advance 50 ms before playback
        // starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE_URL), new ShadowMediaPlayer.MediaInfo(2000, 50));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Clears the cache map a test may have registered under this name, so it does not reach
        // later tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private static Playlist playlist(String id, String[] files, String... types) {
        // The same array fills all three string lists, with one type per file.
        return new Playlist.PlaylistExpander(id, null).addTracks(files, files, files, types).build();
    }

    private static Playlist assets() {
        return playlist("AudioServiceTest/assets", new String[] {"chime.mp3", "bell.mp3"}, "asset", "asset");
    }

    private void send(String action, Intent extras) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Every command uses start id 1; idling afterwards delivers the broadcasts it caused.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What a row tap does.
     */
    private void play(Playlist list, int trackIndex) {
        service.setPlaylist(list);
        // Zero start position and resume off make the track start from its beginning whatever the
        // cache holds.
        service.startPosition = 0;
        service.setResumeEnabled(false);
        send(service.getPlayAction(), new Intent().putExtra(EXTRA + "TRACK_INDEX", trackIndex));
    }

    private static void advance(int ms) {
        // Moves the looper clock, running player callbacks due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each broadcast as its action's last part and its one extra, if any; clears the list.
     */
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            Bundle extras = intent.getExtras();
            String name = intent.getAction().substring(BROADCAST.length());
            // Only the first extra is shown, in the order keySet returns.
            names.add(extras != null ? name + " " + extras.get(extras.keySet().iterator().next()) : name);
        }
        broadcasts.clear();
        return names;
    }

    @Test
    public void playStartsATrackAtItsResumePointAndStopKeepsTheNewOne() {
        AudioCacheMap cache = new AudioCacheMap();
        cache.setProgress(FILE_URL, 700);
        // Registered as audio_cache.dat, giving FILE_URL a stored position of 700 ms.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);

        service.setPlaylist(playlist("AudioServiceTest/remote", new String[] {FILE_URL}, "url"));
        send(service.getPlayAction(), new Intent().putExtra(EXTRA + "TRACK_INDEX", 0));
        // 50 ms covers the preparation delay, so playback begins at the stored 700.
        advance(50);
        assertEquals(700, service.getCurrentPosition());

        advance(100);
        send(service.getStopAction(), null);
        // 700 ms start plus 100 ms played gives the 800 stored on stop.
        assertEquals(800, cache.getItem(FILE_URL).progress);
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist list = assets();
        play(list, 1);

        // Track 1 is one second long, so each advance(1000) reaches its end once.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        advance(1000);
        // ONE_TRACK restarts index 1 and passes through Preparing again.
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(received().contains("STATE_CHANGED Preparing"));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        advance(1000);
        // ALL_TRACKS wraps from the last index, 1, back to 0.
        assertEquals(0, list.getCurrentIndex());
        assertSame(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        advance(1000);
        // OFF moves from 0 to 1, then stops after the last track without moving the index.
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        advance(1000);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedOrPlayedEndsInErrorAndStopped() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // Plays for 100 ms and then fails with an IO error.
        failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), failing);
        // missing.mp3 has no media info registered, so opening it fails at once.
        Playlist list = playlist("AudioServiceTest/bad", new String[] {"missing.mp3", STREAM_URL}, "asset", "stream");

        play(list, 0);
        // The failure happens inside play: Preparing, then Stopped and the error, with no looper
        // time passing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED missing.mp3", "STATE_CHANGED Preparing",
                "STATE_CHANGED Stopped", "ERROR Unable to play missing.mp3"), received());
        assertTrue(service.isStopped());

        play(list, 1);
        // Discards the broadcasts of starting the stream, leaving only those of its failure.
        received();
        advance(100);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play " + STREAM_URL), received());
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherListLoadsItFirstAndWaitsPastItsEmptyBase() {
        Playlist other = assets();
        play(playlist("AudioServiceTest/remote", new String[] {FILE_URL}, "url"), 0);
        Intent load = new Intent("load", null, context, AudioService.class);
        // The play request names another list and gives a PendingIntent that loads it.
        send(service.getPlayAction(), new Intent()
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", other.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));

        // The service fires the load intent instead of switching lists at once.
        assertTrue(load.filterEquals(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
        assertFalse(other.isSameAs(service.getPlaylist()));

        // The empty expanded base arrives first and the full list second; only then is the pending
        // play checked.
        AudioService.onPlaylistExpanded(playlist(other.id, new String[0]));
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        // The requested index 1 is played from the new list.
        assertSame(other.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFreshCopyOfThePlayingListReplacesItKeepingTheTrack() {
        Playlist list = assets();
        play(list, 1);
        Playlist copy = assets();
        Playlist empty = playlist(list.id, new String[0]);

        // An empty expansion and then a fresh copy with the playing list's id arrive through the
        // static callbacks.
        AudioService.onPlaylistExpanded(empty);
        AudioService.onPlaylistLoaded(copy);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(copy, service.getPlaylist());
        // The copy takes over the current index and the Playing state.
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, copy.playerState);
    }
}
