/*
 * Each test runs once for every playlist manager listed in managers(). Each manager comes with the
 * name part of its current-list getter and setter and the name of its status reader. Setup reads
 * the manager's action prefix, registers a local receiver that collects its broadcasts and creates
 * one service. Intents go straight to onHandleIntent on the test thread, and the main looper is
 * then idled so the queued broadcasts arrive. The tests cover expanding from the stub feed,
 * saving, and loading fresh, stale, missing and broken files. They also cover cancelling a load or
 * an expansion.
 */
package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AudioHost;

/**
 * The five playlist managers are one design; each test runs over all five, driven as the host
 * drives an IntentService. Their static names differ, so those are called by name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extras keys; every manager reads the same key names appended to it.
     */
    private static final String EXTRA = "com.mivorio.dev794332.app980307.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    /**
     * name = "{0}" labels each run with the manager class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row: manager class, the suffix after get and set for the current list, and the
        // static status method taking a ContextWrapper.
        return Arrays.asList(new Object[][] {
                { Audioplayer_1583353475_3a369d052e_PlaylistManager.class, "SharedPlaylist", "loadStatus" },
                { Audioplayer_1583353542_b5b530acb8_PlaylistManager.class, "CurrentPlaylist", "getStoredStatus" },
                { Audioplayer_1583353596_7c7d89890c_PlaylistManager.class, "CurrentPlaylist", "readStatus" },
                { Audioplayer_1583353636_9ec0833e83_PlaylistManager.class, "CurrentPlaylist", "readStatus" },
                { Audioplayer_1583353676_9acafea419_PlaylistManager.class, "CurrentPlaylist", "getStatus" } });
    }

    private final Class<? extends IntentService> manager;
    private final String playlistAccessor;
    private final String statusReader;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread by the receiver; lastBroadcast reads only the newest entry.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private String prefix;
    private IntentService service;

    public PlaylistManagerTest(Class<? extends IntentService> manager, String playlistAccessor, String statusReader) {
        this.manager = manager;
        this.playlistAccessor = playlistAccessor;
        this.statusReader = statusReader;
    }

    @Before
    public void setUp() throws Exception {
        // The prefix builds both the action names sent to the manager and the broadcast names
        // listened for.
        prefix = (String) call("getActionPrefix", new Class<?>[0]);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs onCreate only; tests call onHandleIntent themselves, so the
        // IntentService's own worker never handles these intents.
        service = Robolectric.buildService(manager).create().get();
    }

    @After
    public void tearDown() throws Exception {
        // The current list is static on the manager, so it is cleared to keep one run's list out
        // of the next.
        setCurrent(null);
    }

    /**
     * Every call is static (invoke on null); an exception thrown inside is rethrown as its cause,
     * so tests see the manager's own exception.
     */
    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = manager.getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    private void setCurrent(Playlist playlist) throws Exception {
        call("set" + playlistAccessor, new Class<?>[] { Playlist.class }, playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("get" + playlistAccessor, new Class<?>[0]);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call(statusReader, new Class<?>[] { ContextWrapper.class }, context);
    }

    private Intent intent(String action) {
        // Explicit component for the manager and no data; the action is the prefix, "action." and
        // the name.
        return new Intent(prefix + "action." + action, null, context, manager);
    }

    private Intent expandIntent() {
        // The resource arrays under the first manager's name serve every manager;
        // SAVE_AFTER_EXPANDING asks for the file to be written right after expanding.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1583353475_3a369d052e_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1583353475_3a369d052e_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1583353475_3a369d052e_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1583353475_3a369d052e_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void invoke(IntentService target, Intent intent) throws Exception {
        Method method = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        // onHandleIntent is reached by reflection and runs on the calling thread, whichever thread
        // that is.
        method.invoke(target, intent);
    }

    private void handle(IntentService target, Intent intent) throws Exception {
        invoke(target, intent);
        // Idling delivers the broadcasts the manager sent through LocalBroadcastManager, which
        // queues them for the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String name) {
        // Throws IndexOutOfBoundsException when nothing has been broadcast yet.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix + "broadcast." + name, last.getAction());
        return last;
    }

    /** The screens' base playlist: an id and settings, no tracks. */
    private Playlist base() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The id is built from the manager's simple name, so each run's id differs.
        expander.id = manager.getSimpleName() + "/playlist";
        expander.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerClassName = "owner";
        return expander.build();
    }

    private Playlist tracks() {
        // The tracks mix asset, url and stream types; their play and repeat modes differ from
        // base(), so a reload carries settings other than the defaults.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(manager.getSimpleName(), null);
        expander.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
        expander.playMode = Playlist.PlayMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist playlist = expander.addTracks(new String[] { "chime.mp3", "http://localhost:8765/files/alpha.mp3",
                "http://localhost:8765/stream", "bell.mp3" }, new String[] { "Chime", "Alpha", "Live", "Bell" },
                new String[] { "one", "two", "three", "four" }, new String[] { "asset", "url", "stream", "asset" }).build();
        // Index 2 makes the stream current; the load test checks that a reload restores it.
        playlist.setCurrentIndex(2);
        return playlist;
    }

    private void save(Playlist playlist) throws Exception {
        setCurrent(playlist);
        handle(service, intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
    }

    @Test
    public void expandOfAnUnreachableFeedKeepsTheSavedFile() throws Exception {
        // A one-byte file stands for an earlier save; its length after the failed expansion shows
        // it wasn't overwritten.
        FileOutputStream old = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        old.write('x');
        old.close();
        Playlist base = base();
        setCurrent(base);

        // No stub host is started in this test, so the feed fetch fails and the expansion ends in
        // ERROR_EXPANDING.
        handle(service, expandIntent());

        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        Intent error = lastBroadcast("ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(base.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The same object stays current: the failed expansion replaced nothing.
        assertSame(base, current());
        assertEquals(1, context.getFileStreamPath(FILE).length());
    }

    @Test
    public void anExpansionPlaysAPlayThatWaitsForItsList() throws Exception {
        // Stub host on the feed port so the expansion succeeds; it is stopped in finally along
        // with the service.
        AudioHost host = AudioHost.start(8765, new File("stubs/media"));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        try {
            Playlist base = base();
            setCurrent(base);
            // A play request for row 0 of a list the service doesn't hold yet, carrying a
            // PendingIntent that would LOAD it; the expansion below must hand its result to this
            // waiting play.
            audio.withIntent(new Intent(audio.get().getPlayAction(), null, context, AudioService.class)
                    .putExtra("com.mivorio.dev794332.app980307.extra.TRACK_INDEX", 0)
                    .putExtra("com.mivorio.dev794332.app980307.extra.PLAYLIST_ID", base.id)
                    .putExtra("com.mivorio.dev794332.app980307.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(context, 1, intent("LOAD"), 0))).startCommand(0, 1);
            handle(service, expandIntent());
            // The service plays the very object the manager holds as current.
            assertSame(current(), audio.get().getPlaylist());
            assertTrue(audio.get().isPlaying());
        } finally {
            audio.destroy();
            host.stop();
        }
    }

    @Test
    public void saveWithoutAFileNameOrAPlaylistEndsInErrorSaving() throws Exception {
        setCurrent(tracks());
        // SAVE without a file name ends in ERROR_SAVING; save(null) then gives a name but no list,
        // with the same result.
        handle(service, intent("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        save(null);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void loadRefusesAStaleFileUnlessAskedWithoutAMaxAgeAndReportsAMissingOrBrokenOne() throws Exception {
        save(tracks());
        setCurrent(null);
        File file = context.getFileStreamPath(FILE);
        // Backdated two days (2 × 86400000 ms), which a plain LOAD reports as STALE.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        handle(service, intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The intent from the manager's static createLoadIntent loads the same old file as FRESH,
        // with index 2 restored.
        handle(service, (Intent) call("createLoadIntent", new Class<?>[] { Context.class, String.class }, context, FILE));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(2, current().getCurrentIndex());

        handle(service, intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        FileOutputStream broken = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        // A lone brace can't be parsed, so the result is ERROR_LOADING, not NOT_FOUND.
        broken.write("{".getBytes("UTF-8"));
        broken.close();
        handle(service, intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsARunningLoadOrExpansion() throws Exception {
        save(tracks());
        // CANCEL goes through onStartCommand while no load runs, yet the LOAD handled next still
        // ends as CANCELLED_LOADING.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        handle(service, intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));

        // A separate instance whose expansion runs on a worker thread while this thread cancels
        // it.
        final IntentService expanding = Robolectric.buildService(manager).create().get();
        Playlist base = base();
        setCurrent(base);
        // The socket takes the feed port and never answers, which keeps the expansion waiting on
        // its request; the 10 s timeout bounds accept.
        ServerSocket silentFeedHost = new ServerSocket(8765);
        try {
            silentFeedHost.setSoTimeout(10000);
            Thread worker = new Thread() {
                @Override
                public void run() {
                    try {
                        invoke(expanding, expandIntent());
                    } catch (Exception e) {
                        // A failure on the worker becomes a RuntimeException that ends only that
                        // thread; the asserts below catch the outcome.
                        throw new RuntimeException(e);
                    }
                }
            };
            worker.start();
            Socket request = silentFeedHost.accept();
            // Reading the request line makes sure the expansion has sent its request before the
            // cancel goes in.
            new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8")).readLine();
            expanding.onStartCommand(intent("CANCEL"), 0, 2);
            // Join is bounded by 10 s; closing the request afterwards frees a fetch still waiting.
            worker.join(10000);
            request.close();
        } finally {
            silentFeedHost.close();
        }
        // The cancel's broadcast was queued from the worker thread; idling delivers it to the
        // receiver here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        Intent error = lastBroadcast("ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(base.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The base list stays current: the cancelled expansion replaced nothing.
        assertSame(base, current());
    }
}
