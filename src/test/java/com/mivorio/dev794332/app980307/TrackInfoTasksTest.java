package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.AudioHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private AudioHost host;
    private final List<Object> calls = new ArrayList<>();

    private final TrackLookup.TrackLookupListener lookupListener = new TrackLookup.TrackLookupListener() {
        @Override
        public void onResult(TrackInfoResult result) {
            calls.add(result);
        }

        @Override
        public void onStatus(String uri, int code) {
            calls.add(uri + " " + code);
        }
    };

    private final TrackInfoListener infoListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    };

    @Before
    public void startHost() throws IOException {
        host = AudioHost.start(8765, new File("stubs/media"));
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @SuppressWarnings("unchecked")
    private void run(TrackInfoTask task, Object[] params) throws Exception {
        calls.clear();
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusComesFromTheHostsSevenHtml() throws Exception {
        run(new ItemFetchTask(lookupListener), new String[]{"http://localhost:8765/stream"});

        assertEquals(1, calls.size());
        TrackInfoResult result = (TrackInfoResult) calls.get(0);
        assertEquals(0, result.currentListeners);
        assertEquals(1, result.serverStatus);
        assertEquals(32, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals("alpha", result.getSongTitle());
    }

    @Test
    public void failedLookupsReportTheirCodeThenTheEmptyResult() throws Exception {
        final int[] code = {404};
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8766), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "<html><body>Server is down</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(code[0], body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            run(new ItemFetchTask(lookupListener), new String[]{"http://localhost:8766/stream"});
            assertEquals("http://localhost:8766/stream -1", calls.get(0));
            assertSame(TrackInfoResult.empty(), calls.get(1));
            code[0] = 200;
            run(new ItemFetchTask(lookupListener), new String[]{"http://localhost:8766/stream"});
        } finally {
            server.stop(0);
        }
        assertEquals("http://localhost:8766/stream -3", calls.get(0));
        assertSame(TrackInfoResult.empty(), calls.get(1));
        assertEquals(2, calls.size());
        run(new ItemFetchTask(lookupListener), new String[]{"http://localhost:8766/stream"});
        assertEquals("http://localhost:8766/stream -2", calls.get(0));
    }

    @Test
    public void urlTrackTagsWithTheDateStandingInForTheYear() throws Exception {
        DataSource alpha = DataSource.toDataSource("http://localhost:8765/files/alpha.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(alpha, MediaMetadataRetriever.METADATA_KEY_TITLE, "Alpha");
        ShadowMediaMetadataRetriever.addMetadata(alpha, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Host");
        ShadowMediaMetadataRetriever.addMetadata(alpha, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Tones");
        ShadowMediaMetadataRetriever.addMetadata(alpha, MediaMetadataRetriever.METADATA_KEY_DATE, "2021");

        run(new StreamInfoTask(infoListener), new String[]{"http://localhost:8765/files/alpha.mp3"});

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Alpha", info.title);
        assertEquals("Stub Host", info.artist);
        assertEquals("Stub Tones", info.album);
        assertEquals("2021", info.year);

        run(new StreamInfoTask(infoListener), new String[]{"http://localhost:8765/files/beta.mp3"});
        assertEquals(1, calls.size());
        assertNull(calls.get(0));
    }

    @Test
    public void assetTrackTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("chime.mp3");
        DataSource chime = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "App Sounds");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Built-in Tones");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");

        run(new AssetInfoTask(infoListener), new AssetFileDescriptor[]{afd});

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Chime", info.title);
        assertEquals("App Sounds", info.artist);
        assertEquals("Built-in Tones", info.album);
        assertEquals("2023", info.year);
    }
}
