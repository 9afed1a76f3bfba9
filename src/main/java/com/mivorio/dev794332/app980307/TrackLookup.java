package com.mivorio.dev794332.app980307;

interface TrackLookup {
    interface TrackLookupListener {
        void onResult(TrackInfoResult result);

        /**
         * -1: the page could not be fetched; -3: it could not be read.
         */
        void onStatus(String uri, int code);
    }
}
