/*
 * Checks the status codes ItemFetchTask reports through TrackLookupListener when a stream's status
 * lookup fails, using a small HttpServer on port 8766. Callbacks land in calls in order: a
 * uri-and-code string for onStatus, the result object for onResult. The same task runs three
 * times: against an error page, against a 200 page that holds no status, and after the server has
 * stopped.
 */
package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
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

    /**
     * get() waits for the background work; idling the main looper then delivers the callbacks the
     * task posted there, so calls is complete when run returns.
     */
    @SuppressWarnings("unchecked")
    private void run(TrackInfoTask task, Object[] params) throws Exception {
        calls.clear();
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedLookupsReportTheirCodeThenTheEmptyResult() throws Exception {
        // An array, so the handler reads the code the test changes between runs.
        final int[] code = {404};
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8766), 0);
        // Only /7.html is answered, always with a body that is not a status line; other paths get
        // HttpServer's own 404.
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
            // An error status gives -1, then the shared empty result, compared by identity.
            assertEquals("http://localhost:8766/stream -1", calls.get(0));
            assertSame(TrackInfoResult.empty(), calls.get(1));
            code[0] = 200;
            run(new ItemFetchTask(lookupListener), new String[]{"http://localhost:8766/stream"});
        } finally {
            server.stop(0);
        }
        // A 200 page without status data gives -3; with nothing listening on the port the code is
        // -2.
        assertEquals("http://localhost:8766/stream -3", calls.get(0));
        assertSame(TrackInfoResult.empty(), calls.get(1));
        assertEquals(2, calls.size());
        run(new ItemFetchTask(lookupListener), new String[]{"http://localhost:8766/stream"});
        assertEquals("http://localhost:8766/stream -2", calls.get(0));
    }
}
