/*
 * Callback for a status lookup: a parsed result, or a negative failure code with its URI.
 */
package com.mivorio.dev794332.app980307;

interface TrackLookup {
    interface TrackLookupListener {
        void onResult(TrackInfoResult result);

        /**
         * -1: the host answered with an HTTP error; -2: the host could not be reached; -3: the
         * page could not be read.
         */
        void onStatus(String uri, int code);
    }
}
