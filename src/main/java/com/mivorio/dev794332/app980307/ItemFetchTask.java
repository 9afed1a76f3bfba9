/*
 * Background lookup of a stream's now-playing data. doInBackground fetches the status page from
 * the stream URL's host and port, splits its body into seven fields and fills a TrackInfoResult,
 * recording a negative status on any failure. onPostExecute then reports that status, if set,
 * before the result, on the main thread.
 */
package com.mivorio.dev794332.app980307;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Reads a live stream's SHOUTcast v1 status page, /7.html on the stream's host:
 * "currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
final class ItemFetchTask extends TrackInfoTask<String, TrackInfoResult> implements TrackLookup {
    static final int STATUS_NOT_FETCHED = -1;
    static final int STATUS_UNREACHABLE = -2;
    static final int STATUS_NOT_PARSED = -3;

    private final TrackLookupListener listener;
    private String uri;
    /**
     * Stays 0 on success; each failure path sets one negative code and returns an empty result.
     */
    private int status;

    ItemFetchTask(TrackLookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfoResult doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            page = fetch(new URL(uri));
        } catch (UnknownHostException | SocketException e) {
            status = STATUS_UNREACHABLE;
            return TrackInfoResult.empty();
        } catch (IOException e) {
            status = STATUS_NOT_FETCHED;
            return TrackInfoResult.empty();
        }
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // The limit of 7 keeps commas inside the song title in the last field:
        // "5,1,9,32,4,128,Artist, Song" gives the title "Artist, Song". Offset 6 is the length of
        // "<body>".
        String[] fields = start >= 0 && end > start ? page.substring(start + 6, end).trim().split(",", 7) : new String[0];
        if (fields.length < 7) {
            status = STATUS_NOT_PARSED;
            return TrackInfoResult.empty();
        }
        try {
            // The title is kept untrimmed; the six numbers are trimmed, and any one that is not an
            // integer fails the whole parse.
            TrackInfoResult result = new TrackInfoResult(fields[6]);
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            status = STATUS_NOT_PARSED;
            return TrackInfoResult.empty();
        }
    }

    private static String fetch(URL stream) throws IOException {
        // Only protocol, host and port are kept, so the stream's path and query are dropped; a URL
        // with no port carries -1, which means the protocol default.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackInfoResult result) {
        if (status != 0) {
            listener.onStatus(uri, status);
        }
        listener.onResult(result);
    }
}
