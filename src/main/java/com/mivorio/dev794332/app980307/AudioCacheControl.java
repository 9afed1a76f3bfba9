/*
 * Declares only the listener that cache maps call with a track URI and its new state.
 */
package com.mivorio.dev794332.app980307;

/**
 * The download cache, as AudioCacheService offers it.
 */
public interface AudioCacheControl
{
    interface OnCacheStatusListener
    {
        void onStatusChanged(String uri, CacheItem.CacheItemState state);
    }
}
