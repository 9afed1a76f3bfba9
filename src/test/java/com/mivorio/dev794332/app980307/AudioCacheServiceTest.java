/*
 * Robolectric tests that drive AudioCacheService, and the FileDownloader it starts, against an
 * AudioHost stub serving stubs/media on port 8765. Each service class gets one controller, built
 * on first use and destroyed after the test, so repeated starts reach the same instance. Started
 * services are only queued by the shadow application, so runUntil keeps handing their intents over
 * and idling the main looper until a condition holds. Local broadcasts are recorded in arrival
 * order and looked up by action, and cache-map registrations are reset before each test so no map
 * leaks between tests.
 */
package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev794332.app980307.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.AudioHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the services use.
     */
    private static final String P = "com.mivorio.dev794332.app980307.";
    private static final String HOST = "http://localhost:8765";
    private static final String ALPHA = HOST + "/files/alpha.mp3";
    private static final String BETA = HOST + "/files/beta.mp3";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * One host serves the whole class; it is started once before the first test and stopped after
     * the last.
     */
    private static AudioHost host;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name so a later start of the same service reaches the instance already
     * created, as a device would.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioCacheService cache;
    /**
     * Raised on every start so each startCommand gets a distinct id, which the stopSelf(startId)
     * assertion depends on.
     */
    private int startId;

    @BeforeClass
    public static void startHost() throws Exception {
        // Unpaced, so the live stream outruns the downloader's 2 MiB progress step.
        System.setProperty("audiohost.bitrate", "20000");
        host = AudioHost.start(8765, new File("stubs/media"));
        // Cleared once the host is running so the setting is not left set for later code in this
        // JVM.
        System.clearProperty("audiohost.bitrate");
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @Before
    public void setUp() {
        // Registers null under every cache file name the tests touch, so no test starts with a map
        // another one registered.
        for (String name : Arrays.asList(CACHE_FILE, "other.dat", "screen_cache.dat")) {
            AudioCacheService.registerCacheMap(name, null);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "SAVED", "DELETED", "ERROR")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Obtained through service() so tearDown destroys it with the rest.
        cache = (AudioCacheService) service(AudioCacheService.class).get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys every service the test created, including FileDownloader instances started
        // inside runUntil.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    private ServiceController<? extends Service> service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // Built and created once; later calls reuse the controller and so the same service
            // object.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return controller;
    }

    private Intent cacheIntent(String action) {
        return new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class);
    }

    private void start(Intent intent) throws Exception {
        // The intent must be explicit: its component's class name picks the service, and a missing
        // component fails here.
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        service(type).withIntent(intent).startCommand(0, ++startId);
    }

    /** Plays the host until done: hands every started service its intent and runs the main looper. */
    private void runUntil(Callable<Boolean> done) throws Exception {
        // A condition still false after twenty seconds fails the test as timed out.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Drains every queued start, including ones the services make while handling earlier
            // ones, since the shadow only records them.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            // Idling delivers local broadcasts and any work posted to the main thread before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The short sleep gives background download threads time to progress between rounds.
            Thread.sleep(10);
        }
    }

    private Intent broadcast(String action) {
        Intent found = null;
        // Keeps scanning to return the latest match, so a repeated broadcast reports its newest
        // extras; FileDownloader actions never match here.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    private AudioCacheMap loadFile(String fileName) throws Exception {
        // A separate map read straight from the saved file, independent of the service's own.
        AudioCacheMap map = new AudioCacheMap();
        map.load(app, fileName, new SimpleCancelToken());
        return map;
    }

    @Test
    public void aDownloadOfATrackAlreadyInTheCacheIsAnsweredAlreadyInCache() throws Exception {
        cache.requestDownload(ALPHA);
        runUntil(() -> broadcast("DOWNLOADED") != null);

        // Accepted without queueing a new service start, so the answer comes from the cache rather
        // than a download.
        assertTrue(cache.requestDownload(ALPHA));
        assertNull(shadowOf(app).peekNextStartedService());
        runUntil(() -> broadcast("ALREADY_IN_CACHE") != null);
        assertEquals(cache.getFilePath(ALPHA), broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aUrlTheHostLacksOrAPageEndsInErrorWithTheDownloadersMessage() throws Exception {
        for (String uri : Arrays.asList(HOST + "/files/missing.mp3", HOST + "/7.html")) {
            // Cleared per URI so broadcast("ERROR") finds only this URI's error.
            broadcasts.clear();
            assertTrue(cache.requestDownload(uri));
            runUntil(() -> broadcast("ERROR") != null);

            assertEquals(CacheItemState.ERROR, cache.getCacheItem(uri).state);
            String message = broadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            // The message must contain 404 for the missing file and text/html for the page.
            assertTrue(message, message.contains(uri.endsWith(".mp3") ? "404" : "text/html"));
            assertEquals(uri, broadcast("ERROR").getStringExtra(P + "extra.FILE"));
            assertFalse(cache.isDownloaded(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsTheRunningDownloadAndALaterOneCompletes() throws Exception {
        final String stream = HOST + "/stream";
        cache.requestDownload(stream);
        cache.requestDownload(BETA);
        final FileDownloader downloader = (FileDownloader) service(FileDownloader.class).get();
        // Waits until the downloader holds a listener, the object whose cancelled flag the next
        // checks read.
        runUntil(() -> downloader.listener != null);
        // A cancel without a URI that is older than the running download is superseded.
        start(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(P + "extra.TIMESTAMP", 1L));
        assertFalse(downloader.listener.cancelled);

        // The cancel request is queued as a start of the downloader, handed over by the next line
        // before any looper idling.
        cache.cancelDownload(stream);
        start(shadowOf(app).getNextStartedService());
        // Only IntentService's stopSelf(startId) may stop it: on a device stopSelf() drops BETA, queued behind.
        assertFalse(shadowOf(downloader).isStoppedBySelf() && shadowOf(downloader).getStopSelfId() == 0);
        // Stops on either outcome for BETA so a wrongly cancelled BETA fails the assertions below
        // instead of timing out.
        runUntil(() -> cache.isDownloaded(BETA) || cache.getCacheItem(BETA).state == CacheItemState.CANCELLED);

        assertEquals(CacheItemState.CANCELLED, cache.getCacheItem(stream).state);
        assertEquals(CacheItemState.DOWNLOADED, cache.getCacheItem(BETA).state);
        assertFalse(new File(cache.getFilePath(stream)).exists());
        assertTrue(new File(cache.getFilePath(BETA)).exists());
        assertNull(broadcast("ERROR"));
        // Counts FileDownloader's own CANCELLED broadcasts; exactly one means BETA was not
        // cancelled along with the stream.
        int cancels = 0;
        for (Intent intent : broadcasts) {
            cancels += intent.getAction().endsWith("FileDownloader.broadcast.CANCELLED") ? 1 : 0;
        }
        assertEquals("one CANCELLED per download", 1, cancels);
    }

    @Test
    public void aDeleteThatFailsReportsWhyAndKeepsTheDownload() throws Exception {
        cache.requestDownload(BETA);
        runUntil(() -> cache.isDownloaded(BETA));
        File betaFile = new File(cache.getFilePath(BETA));
        // Replaces the file with a non-empty directory of the same name, which File.delete cannot
        // remove, so the delete must fail.
        assertTrue(betaFile.delete() && new File(betaFile, "inside").mkdirs());
        // The request is accepted at once; the failure arrives later as an ERROR broadcast.
        assertTrue(cache.deleteCachedFile(BETA));
        runUntil(() -> broadcast("ERROR") != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, betaFile.getAbsolutePath()),
                broadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(cache.isDownloaded(BETA));
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        cache.requestDownload(BETA);
        runUntil(() -> cache.isDownloaded(BETA));
        assertTrue(cache.deleteCachedFile(BETA));
        // Removed from the map so tearDown does not destroy it a second time.
        services.remove(AudioCacheService.class.getName()).destroy();
        runUntil(() -> broadcast("DELETED") != null);
    }

    @Test
    public void aDownloadIntoAFolderTakesItsNameFromTheUrl() throws Exception {
        // Started directly with a folder as TO_PATH; the file name is expected to be the URL's
        // last segment, alpha.mp3.
        start(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", ALPHA)
                .putExtra(P + "extra.TO_PATH", app.getCacheDir().getPath()));
        String downloaded = P + "FileDownloader.broadcast.DOWNLOADED";
        // This DOWNLOADED is FileDownloader's own action, which broadcast() does not look at, so
        // the list is searched directly.
        runUntil(() -> broadcasts.stream().anyMatch(intent -> intent.getAction().equals(downloaded)));
        assertEquals(new File(app.getCacheDir(), "alpha.mp3").getAbsolutePath(), broadcasts.stream()
                .filter(intent -> intent.getAction().equals(downloaded)).findFirst().get().getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void theCurrentFileIsSavedAndLoadedBackWithEveryEntryInOrder() throws Exception {
        cache.changeCurrentFile(CACHE_FILE);
        cache.requestDownload(ALPHA);
        runUntil(() -> cache.isDownloaded(ALPHA));
        cache.setPlaybackPosition(ALPHA, 1500);
        cache.setState(BETA, CacheItemState.PAUSED);
        // BETA gets a state and position but is never downloaded, so the file holds one downloaded
        // and one undownloaded entry.
        cache.setPlaybackPosition(BETA, 61000);
        start(cacheIntent("SAVE_CACHE"));
        runUntil(() -> broadcast("SAVED") != null);
        String fileName = cache.getCacheItem(ALPHA).fileName;

        // The app starts again: a new service loads the file.
        services.remove(AudioCacheService.class.getName()).destroy();
        // Clearing the registration as well makes the new service read the file rather than reuse
        // the old map.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        cache = (AudioCacheService) service(AudioCacheService.class).get();
        cache.changeCurrentFile(CACHE_FILE);
        runUntil(() -> broadcast("LOADED") != null);

        // Saving the reloaded map again and comparing bytes shows the load kept every entry and
        // their order.
        AudioCacheService.getCacheMap(CACHE_FILE).save(app, "copy.dat", new SimpleCancelToken());
        assertArrayEquals(Files.readAllBytes(app.getFileStreamPath(CACHE_FILE).toPath()),
                Files.readAllBytes(app.getFileStreamPath("copy.dat").toPath()));
        CacheItem alpha = cache.getCacheItem(ALPHA);
        assertEquals(CacheItemState.DOWNLOADED, alpha.state);
        assertTrue(alpha.pinned);
        assertEquals(fileName, alpha.fileName);
        assertEquals(1500, alpha.progress);
        CacheItem beta = cache.getCacheItem(BETA);
        assertEquals(CacheItemState.PAUSED, beta.state);
        assertFalse(beta.pinned);
        assertEquals(61000, beta.progress);

        broadcasts.clear();
        // An explicit LOAD_CACHE of the same file reloads it without losing the stored position.
        start(cacheIntent("LOAD_CACHE"));
        runUntil(() -> broadcast("LOADED") != null);
        assertEquals(1500, cache.getCacheItem(ALPHA).progress);
    }

    @Test
    public void loadAndMergeImportsAScreensCacheFileOnce() throws Exception {
        // Entries from before a file was set are kept.
        cache.setState(ALPHA, CacheItemState.STOPPED);
        cache.changeCurrentFile(CACHE_FILE);
        AudioCacheMap screenCache = new AudioCacheMap();
        screenCache.setState(BETA, CacheItemState.PAUSED);
        screenCache.setProgress(BETA, 42000);
        // Written by a separate map, so only loadAndMerge can bring BETA into the service.
        screenCache.save(app, "screen_cache.dat", new SimpleCancelToken());

        cache.loadAndMerge("screen_cache.dat");
        // Waits for the merge to finish and the imported file to be deleted.
        runUntil(() -> broadcast("LOADED") != null && !app.getFileStreamPath("screen_cache.dat").exists());
        assertEquals(CacheItemState.STOPPED, cache.getCacheItem(ALPHA).state);
        assertEquals(42000, cache.getCacheItem(BETA).progress);
        assertEquals(CacheItemState.PAUSED, cache.getCacheItem(BETA).state);

        cache.loadAndMerge("screen_cache.dat");
        // The imported file is gone, so a second merge queues no service start.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadFinishingAfterTheCurrentFileChangedIsRecordedInItsOwnFile() throws Exception {
        cache.changeCurrentFile(CACHE_FILE);
        runUntil(() -> broadcast("ERROR") != null); // no file yet
        cache.requestDownload(ALPHA);
        // The download start is taken off the queue without running it, so the current file
        // changes while it is pending.
        Intent download = shadowOf(app).getNextStartedService();
        cache.changeCurrentFile("other.dat");
        // SAVED is awaited so the switch to other.dat has finished before the download starts.
        runUntil(() -> broadcast("SAVED") != null);

        start(download);
        runUntil(() -> broadcast("DOWNLOADED") != null);
        String path = broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        // The entry is absent from other.dat's map yet recorded in CACHE_FILE, the file current
        // when the download was requested.
        assertFalse(cache.hasEntry(ALPHA));
        AudioCacheMap saved = loadFile(CACHE_FILE);
        assertEquals(CacheItemState.DOWNLOADED, saved.getState(ALPHA));
        assertTrue(saved.isDownloaded(ALPHA));
        assertEquals(path, saved.getFilePath(ALPHA));
    }

    @Test
    public void aPlaybackPositionIsKeptWithTheEntryAndCountsAsAChangeToSave() throws Exception {
        cache.setPlaybackPosition(ALPHA, 83000);
        assertEquals(83000, cache.getCacheItem(ALPHA).progress);

        // ONLY_IF_CHANGED still writes, showing that setting a position alone marks the map
        // changed.
        start(cacheIntent("SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", CACHE_FILE)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        runUntil(() -> broadcast("SAVED") != null);
        assertEquals(83000, loadFile(CACHE_FILE).getItem(ALPHA).progress);
    }

    @Test
    public void theMapDropsItsLeastRecentlyUsedEntryWithItsFileAndLoadsTheNewest() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity two, with a listener that records each evicted URL and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (url, filePath, success) -> deleted.add(url + " " + success));
        map.setFilePath(ALPHA, map.createFilePath(ALPHA));
        File alphaFile = new File(map.getFilePath(ALPHA));
        // A real file for ALPHA, so its eviction has something to delete.
        assertTrue(alphaFile.getParentFile().mkdirs() && alphaFile.createNewFile());
        map.setState(ALPHA, CacheItemState.READY);
        map.setState(BETA, CacheItemState.STOPPED);
        // Saved while it holds ALPHA then BETA, for the load at the end.
        map.save(app, "two.dat", new SimpleCancelToken());
        // Reading BETA and then ALPHA makes BETA the least recently used.
        map.getItem(BETA);
        map.getItem(ALPHA);
        // A third entry exceeds capacity two and evicts BETA.
        map.setState(HOST + "/stream", CacheItemState.STREAMING);

        assertFalse(map.hasEntry(BETA));
        // Touching the stream leaves ALPHA least recent, so gamma evicts it next.
        map.getItem(HOST + "/stream");
        map.setState(HOST + "/files/gamma.mp3", CacheItemState.QUEUED);
        // The file deletion is reported asynchronously, hence the wait.
        runUntil(() -> !deleted.isEmpty());
        // Only ALPHA produced a callback; BETA's eviction, with no file set, produced none.
        assertEquals(Arrays.asList(ALPHA + " true"), deleted);
        assertFalse(alphaFile.exists());

        AudioCacheMap small = new AudioCacheMap(1, null);
        // Capacity one keeps only the newest saved entry, BETA, when loading the two-entry file.
        small.load(app, "two.dat", new SimpleCancelToken());
        assertFalse(small.hasEntry(ALPHA));
        assertEquals(CacheItemState.STOPPED, small.getState(BETA));
    }
}
