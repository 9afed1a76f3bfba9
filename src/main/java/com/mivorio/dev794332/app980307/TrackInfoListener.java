/*
 * Callback through which a track-info task delivers its finished lookup.
 */
package com.mivorio.dev794332.app980307;

interface TrackInfoListener {
    /**
     * info is null when nothing was found.
     */
    void onTrackInfo(TrackInfo info);
}
