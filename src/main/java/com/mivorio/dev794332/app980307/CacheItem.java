/*
 * Mutable record for one cached audio file: its state in the download and play cycle, its file
 * name, the pin flag and the progress.
 */
package com.mivorio.dev794332.app980307;

/**
 * One entry of an AudioCacheMap. fileName is the bare name of the file in the cache directory;
 * pinned tells whether the downloaded file is kept.
 */
public class CacheItem
{
    public enum CacheItemState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance, so changing a field of the object from empty() changes it for every
     * caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheItemState state = CacheItemState.NONE;
    public String fileName = "";
    public boolean pinned;
    public int progress;

    public static CacheItem empty()
    {
        return EMPTY;
    }
}
