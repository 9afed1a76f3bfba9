/*
 * Owns a single MediaPlayer and the playlist it plays. Intents choose what to play, startItem
 * builds and asynchronously prepares a new player for each track, and the MediaPlayer callbacks
 * start playback, advance through the playlist or fail. Every state change goes to the playlist
 * and out as a STATE_CHANGED broadcast. Downloaded copies and resume points come from the cache
 * map AudioCacheService keeps under audio_cache.dat. Playlist managers on other threads pass new
 * lists in through the static hooks, which forward them to the main thread.
 */
package com.mivorio.dev794332.app980307;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a Playlist with MediaPlayer. The screens bind it to read its state and start
 * it with PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it reports back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app980307.audio.action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app980307.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev794332.app980307.broadcast.";

    /**
     * The shared cache file the screens make current in AudioCacheService.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * The instance the static playlist hooks hand their playlists to; null while none runs.
     */
    private static volatile AudioService runningService;

    /**
     * Where the next PLAY starts, in ms. Reset to 0 by every setPlaylist and every PLAY.
     */
    public int startPosition = 0;

    private boolean resumeEnabled = true;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; the position and duration getters,
     * seekTo and stop check it before touching the player.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Where onPrepared seeks before starting; 0 means start from the beginning.
     */
    private int preparedSeekPosition;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * The id of the list a PLAY is waiting for, kept with the track to play once takePlaylist
     * receives it; null when nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper so adoptPlaylist can move work from playlist threads onto the
        // thread that runs the player code.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points to this instance, so an older instance's destroy
        // cannot clear a newer one.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY for another list (sent after a download) waits until the playlist manager has
            // loaded or expanded that list and handed it over through onPlaylistLoaded or
            // onPlaylistExpanded.
            if ((playlistId != null) && ((playlist == null) || (!playlistId.equals(playlist.id)))) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                // Without a load intent the PLAY is dropped; if sending fails the wait is
                // cancelled, so a later list with that id is not taken for it.
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = trackIndex;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(trackIndex);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // NEXT and PREVIOUS always start the new current item from 0, ignoring its resume
                // point.
                playlist.next(Playlist.AdvanceCause.MANUAL);
                startItem(playlist.getCurrentItem(), 0);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                startItem(playlist.getCurrentItem(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the item at trackIndex; -1 starts at the beginning of the play order. The paused
     * current item resumes where it was paused. Any other item starts at its stored resume point
     * while resuming is enabled, else at startPosition.
     */
    private void play(int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                playlist.setCurrentIndex(trackIndex);
            } else if (playlist.getCurrentIndex() == -1) {
                playlist.next(Playlist.AdvanceCause.MANUAL);
            }
            AudioItem item = playlist.getCurrentItem();
            // Resuming a paused track just restarts the existing player, keeping its position
            // without preparing again.
            if ((state == PlaybackState.Paused) && AudioItem.areSame(item, currentItem)) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (item != null) {
                int resumePosition = resumeEnabled ? getResumePosition(item.uri) : 0;
                // A stored resume point wins over startPosition. Example: startPosition 30000 with
                // stored progress 12000 starts at 12000; with progress 0 it starts at 30000.
                startItem(item, resumePosition > 0 ? resumePosition : startPosition);
            }
        }
        // Both are one-shot settings for this PLAY, reset even when there was no playlist.
        startPosition = 0;
        resumeEnabled = true;
    }

    private void startItem(AudioItem item, int position) {
        if (item == null) {
            return;
        }
        // Only one player exists at a time; the old one is released before the new one is built.
        releasePlayer();
        // Set before the broadcasts so screens that read the current item on TRACK_CHANGED see the
        // new track.
        currentItem = item;
        preparedSeekPosition = position;
        streaming = false;
        nowPlayingText = item.title;
        sendLocalBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        sendLocalBroadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Asset URIs are relative to the playlist's folder when it has one; for example,
                // folder music and uri a.mp3 give music/a.mp3.
                String path = ((playlist.folder != null) && (playlist.folder.length() > 0)) ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                // From N the descriptor can be passed whole; earlier versions take the descriptor,
                // offset and length separately.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                afd.close();
            } else {
                // A downloaded copy is played from disk when present; otherwise the URI is
                // streamed and streaming is set for isStreaming.
                String cachedPath = getDownloadedFilePath(item.uri);
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            // Preparation finishes later in onPrepared or onError; until then the state stays
            // Preparing.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            // The paused position is saved as the resume point, but only for tracks the cache
            // already has an entry for.
            setResumePosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position is read only from a prepared player; stopping during preparation keeps the
        // old resume point.
        if (prepared) {
            setResumePosition(player.getCurrentPosition());
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Stops first, so the ERROR message is not cleared by the screens' Stopped handling.
     */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendLocalBroadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, currentItem.title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the current playlist's playerState; takePlaylist copies it onto a
            // replacement list.
            playlist.playerState = newState;
        }
        sendLocalBroadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name()));
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek happens before start; onSeekComplete then broadcasts the position reached.
        if (preparedSeekPosition > 0) {
            mp.seekTo(preparedSeekPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on under the playlist's repeat and play modes; at the end with repeat off it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track's resume point goes back to 0 so it starts over next time.
        setResumePosition(0);
        if ((playlist != null) && playlist.next(Playlist.AdvanceCause.COMPLETED)) {
            startItem(playlist.getCurrentItem(), 0);
        } else {
            // A false from next stops the service, as STOP does.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendLocalBroadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                .putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    /**
     * The path of the track's downloaded file, or null when the shared cache does not hold it.
     */
    static String getDownloadedFilePath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if ((cache != null) && cache.isDownloaded(uri)) {
            String path = cache.getFilePath(uri);
            // A pinned entry whose file is gone counts as not downloaded, so startItem streams
            // instead.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * The resume point is the cache record's progress, which AudioCacheService.setPlaybackPosition
     * also resets.
     */
    private int getResumePosition(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        // Only a URI that already has a cache entry has a resume point; others start from 0.
        return (cache != null) && cache.hasEntry(uri) ? cache.getItem(uri).progress : 0;
    }

    private void setResumePosition(int position) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        // Never adds an entry: setProgress would create one, so hasEntry guards it.
        if ((cache != null) && (currentItem != null) && cache.hasEntry(currentItem.uri)) {
            cache.setProgress(currentItem.uri, position);
        }
    }

    /**
     * Called on a playlist manager's worker thread with a list just read from its file.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        adoptPlaylist(loaded);
    }

    /**
     * Called on a playlist manager's worker thread with the expanded list, before it replaces the
     * manager's current playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        adoptPlaylist(expanded);
    }

    /**
     * Hands the copy to the main thread: a PLAY waiting for that list plays now once it holds
     * tracks, and a copy (same id, holding tracks) of the list being played replaces it, keeping
     * its current track (the same row while the copy holds that track there) and player state.
     */
    private static void adoptPlaylist(final Playlist newPlaylist) {
        final AudioService service = runningService;
        if (service != null) {
            // The list arrives on a worker thread; posting runs takePlaylist on the main thread
            // with the player code. A list that arrives while no service runs is dropped.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    private void takePlaylist(Playlist newPlaylist) {
        // An empty list never satisfies a waiting PLAY; the wait lasts until a list with tracks
        // and that id arrives.
        if ((newPlaylist.size() > 0) && (newPlaylist.id != null) && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            play(pendingTrackIndex);
        } else if ((newPlaylist.size() > 0) && newPlaylist.isSameAs(playlist) && (newPlaylist != playlist)) {
            int index = playlist.getCurrentIndex();
            // Example: the current track was at row 2 and the copy has a new track inserted before
            // it. Row 2 of the copy differs, so the track is looked up and found at row 3; if it
            // is not found, its URI is looked up instead.
            if (!AudioItem.areSame(newPlaylist.getItem(index), playlist.getCurrentItem())) {
                index = newPlaylist.indexOf(playlist.getCurrentItem());
                index = index != -1 ? index : newPlaylist.indexOf(playlist.getUri(playlist.getCurrentIndex()));
            }
            newPlaylist.setCurrentIndex(index);
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new list clears startPosition, so a start point set before setPlaylist is lost.
        startPosition = 0;
    }

    public void setResumeEnabled(boolean resumeEnabled) {
        this.resumeEnabled = resumeEnabled;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        // Returns -1 until the player is prepared, including while Preparing.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Seeks requested before onPrepared are ignored.
        if (prepared) {
            player.seekTo(position);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }
}
