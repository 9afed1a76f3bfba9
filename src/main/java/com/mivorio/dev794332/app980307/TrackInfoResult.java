/*
 * Holds a server status: public counters filled in after construction and a song title fixed at
 * construction.
 */
package com.mivorio.dev794332.app980307;

/**
 * A SHOUTcast server's status. empty() is the one instance that stands for no status.
 */
final class TrackInfoResult {
    /**
     * Every empty() call returns this object, so callers can test for it by identity.
     */
    private static final TrackInfoResult EMPTY = new TrackInfoResult("");

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    TrackInfoResult(String songTitle) {
        this.songTitle = songTitle;
    }

    public static TrackInfoResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
