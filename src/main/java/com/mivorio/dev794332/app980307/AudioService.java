package com.mivorio.dev794332.app980307;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. The playlist managers hand it the lists they load and expand.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static volatile AudioService runningService;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Called on a playlist manager's worker thread with a list just read from its file.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        adopt(loaded);
    }

    /**
     * Called on a playlist manager's worker thread with the list that was expanded, before the
     * expanded copy replaces it as the manager's current playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    /**
     * The running service takes a fresh copy of the list it plays (same id, and holding tracks),
     * keeping its current track and player state.
     */
    private static void adopt(Playlist copy) {
        AudioService service = runningService;
        if (service != null && copy.size() > 0 && copy.isSameAs(service.playlist) && copy != service.playlist) {
            Playlist playing = service.playlist;
            int index = copy.indexOf(playing.getCurrentItem());
            copy.setCurrentIndex(index != -1 ? index : copy.indexOf(playing.getUri(playing.getCurrentIndex())));
            copy.playerState = playing.playerState;
            service.setPlaylist(copy);
        }
    }
}
