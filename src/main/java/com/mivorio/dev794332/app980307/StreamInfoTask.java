/*
 * Reads title, artist, album and year from a remote audio URL on a background thread and hands the
 * result, or null, to the listener on the main thread. doInBackground opens the URL with
 * MediaMetadataRetriever, readTags collects the tags, and release frees the retriever whatever
 * happened.
 */
package com.mivorio.dev794332.app980307;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read; the empty header map selects the overload that takes a
            // network URL.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A failed open or read reaches the listener as null, the same as a file without tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /**
     * null when the file has none of the tags.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The date tag is used only when the year tag came back empty, since tag() turns a missing
        // value into "".
        if (info.year.length() == 0) {
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        boolean found = (info.title + info.artist + info.album + info.year).length() > 0;
        return found ? info : null;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }
}
