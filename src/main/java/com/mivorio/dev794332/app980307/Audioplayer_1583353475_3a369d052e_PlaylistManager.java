/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file,
 * expanding the shared playlist with tracks from string-array resources, and saving the shared
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static helpers without binding.
 * Results go out as local broadcasts. A loaded or expanded playlist is placed in the static shared
 * slot before its broadcast is sent, so receivers fetch it with getSharedPlaylist. Cancel requests
 * are handled in onStartCommand on the main thread, which flags the service and cancels the
 * current loader or expander.
 */
package com.mivorio.dev794332.app980307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583353475_3a369d052e_PlaylistManager extends
        IntentService {

    /**
     * The action and broadcast names use a longer prefix than the extras, so receivers must build
     * extra keys from EXTRA_PREFIX, not ACTION_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app980307.Audioplayer_1583353475_3a369d052e.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app980307.PlaylistManager.";
    private static final String STATUS_PREFERENCES_NAME = "com.mivorio.dev794332.app980307.Audioplayer_1583353475_3a369d052e.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Actions accepted by onHandleIntent; actionCancel is also intercepted earlier in
     * onStartCommand.
     */
    private static final String actionLoad = ACTION_PREFIX + "action.LOAD";
    private static final String actionExpand = ACTION_PREFIX + "action.EXPAND";
    private static final String actionSave = ACTION_PREFIX + "action.SAVE";
    private static final String actionCancel = ACTION_PREFIX + "action.CANCEL";

    /**
     * Outgoing broadcast actions, all sent with CATEGORY_DEFAULT through the local broadcast
     * manager only.
     */
    private static final String broadcastPlaylistLoaded = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String broadcastPlaylistNotLoaded = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcastPlaylistSaved = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String broadcastPlaylistExpanded = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String broadcastError = ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String extraFileName = EXTRA_PREFIX + "extra.FILENAME";
    private static final String extraMaxAgeMillis = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String extraFilesResId = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String extraTitlesResId = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String extraDescriptionsResId = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String extraSaveAfterExpanding = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String extraPlaylistId = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String extraStatus = EXTRA_PREFIX + "extra.STATUS";
    
    /**
     * Written on the main thread by a cancel request and read on the worker thread, hence
     * volatile. Only a cancel sets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * cancel whichever job the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; broadcastError and broadcastPlaylistNotLoaded read it to
     * report why a job ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast method can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Lets receivers build the full broadcast action strings to register for.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Hand-off slot shared across instances: the load and expand broadcasts write it, and the
     * expand and save actions read it.
     */
    private static Playlist sharedPlaylist;
    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1583353475_3a369d052e_PlaylistManager() {
        super("Audioplayer_1583353475_3a369d052e_PlaylistManager");
    }
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (actionCancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
       return super.onStartCommand(intent, flags, startId);
   }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (actionLoad.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(extraFileName);
            // Defaults to one day when the extra is absent; intents from createLoadIntent always
            // pass 0.
            long maxAgeMillis = intent.getLongExtra(extraMaxAgeMillis,
                    DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // On a stale, missing or failed file this returns null, and the reason is left in
            // status for the not-loaded broadcast.
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

            // Cancellation is checked three ways: the service flag, the loader's own state, and an
            // expander cancelled from an earlier expand. Any of them turns the result into
            // CANCELLED_LOADING, even if a playlist was read.
            if (!cancelled && !(loader != null && loader.isCancelled())
                    && !(expander != null && expander.isCancelled())) {
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, fileName);
                } else {
                    broadcastPlaylistNotLoaded(fileName);
                }
            }
            else
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            }
            
        } else if (actionExpand.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so a concurrent broadcast replacing the static slot cannot change
            // the base playlist mid-expand.
            Playlist basePlaylist = sharedPlaylist;
            
            if (basePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept for the error broadcast after the expander has run.
            String basePlaylistId = basePlaylist.id;

            // All four resource ids must be supplied: the default 0 is not a valid resource id,
            // and getStringArray would throw for it.
            int filesResId = intent.getIntExtra(extraFilesResId, 0);
            int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
            int descriptionsResId = intent.getIntExtra(extraDescriptionsResId,
                    0);
            int trackTypesResId = intent
                    .getIntExtra(extraTrackTypesResId, 0);

            String fileName = intent.getStringExtra(extraFileName);

            // An empty file name turns saving off even when the extra asks for it. A null name
            // leaves the extra in force, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(fileName) ? false : intent
                    .getBooleanExtra(extraSaveAfterExpanding, false);

            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else {
                if (basePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Assigned to the field before the tracks are added so a cancel arriving
                        // mid-build can reach it.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res
                                    .getStringArray(titlesResId);
                            String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = res
                                    .getStringArray(trackTypesResId);
                            
                            // The expander takes the base playlist's settings before addTracks()
                            // receives the resource arrays.
                            expander.loadTrigger = basePlaylist.loadTrigger;
                            expander.playMode = basePlaylist.playMode;
                            expander.repeatMode = basePlaylist.repeatMode;
                            expander.ownerClassName = basePlaylist.ownerClassName;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            
            // Cancellation wins over a built result: a cancelled expander reports
            // CANCELLED_EXPANDING even if build() returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast. The broadcast also replaces the
                // shared playlist, so a later save action writes the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    broadcastPlaylistExpanded(playlist);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylist.id);
            }
        } else if (actionSave.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Writes whatever was last loaded or expanded; if nothing has been, savePlaylist
            // reports ERROR_SAVING.
            Playlist playlist = sharedPlaylist;
            String fileName = intent.getStringExtra(extraFileName);
            savePlaylist(playlist, fileName);
        } else if (actionCancel.equals(action)) {
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcastPlaylistLoaded);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared slot is filled before sending so a receiver handling this broadcast already
        // finds the new playlist.
        setSharedPlaylist(playlist);
        broadcast.putExtra(extraFileName, fileName);
        broadcast.putExtra(extraPlaylistId, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
        
    }

    private void broadcastPlaylistNotLoaded(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcastPlaylistNotLoaded);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason loadPlaylist left behind, such as STALE or NOT_FOUND.
        broadcast.putExtra(extraStatus, status.name());
        broadcast.putExtra(extraFileName, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                // A loader that was cancelled but did not fail leaves the status at LOADING and
                // returns null; the caller then sees loader.isCancelled().
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = currentTimeMillis
                            - loader.timestamp;
                    if (maxAgeMillis > 0
                            && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService
                                .onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;

    }

    
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }
    
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(
                STATUS_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    static PlaylistStatus loadStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                STATUS_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, status.name()));
            }
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return PlaylistStatus.EXPANDING == loadStatus(context);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = loadStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = loadStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }
    
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(actionLoad, null, context, Audioplayer_1583353475_3a369d052e_PlaylistManager.class);
        intent.putExtra(extraFileName, fileName);
        // A max age of 0 accepts a playlist of any age.
        intent.putExtra(extraMaxAgeMillis, 0L); 
        return intent;
    }
    
    private void broadcastSaved(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcastPlaylistSaved);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extraFileName, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcastError);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extraStatus, status.name());
        if (fileName != null) broadcast.putExtra(extraFileName, fileName);
        if (playlistId != null) broadcast.putExtra(extraPlaylistId, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcastPlaylistExpanded);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        setSharedPlaylist(playlist);
        broadcast.putExtra(extraPlaylistId, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }
}
