package com.mivorio.dev794332.app980307;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups, so a screen keeps any of them in one field and can cancel it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
