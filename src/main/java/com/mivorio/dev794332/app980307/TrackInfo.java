/*
 * Mutable tag holder whose fields start as empty strings, not null.
 */
package com.mivorio.dev794332.app980307;

/**
 * A file's own tags; "" where a tag is missing.
 */
final class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
