/*
 * Reports the player mode, which is always STREAM whatever the context.
 */
package com.mivorio.dev794332.app980307;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
