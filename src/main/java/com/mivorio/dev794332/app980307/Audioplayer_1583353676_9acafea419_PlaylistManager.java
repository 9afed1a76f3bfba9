/*
 * Loads, expands and saves playlists on the IntentService's single worker thread, one queued
 * Intent at a time, and reports each outcome as a local broadcast. Each step records its progress
 * in the volatile status field and also writes it to a private SharedPreferences file, so the
 * static status helpers can read it from other components. The loaded or expanded playlist lives
 * in a static field shared across service instances, and expanding works on whatever that field
 * holds, so a load or setCurrentPlaylist call must come first. Cancel requests are handled in
 * onStartCommand on the main thread: they set a flag and cancel the active loader or expander, and
 * the worker checks these after each step.
 */
package com.mivorio.dev794332.app980307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it queues Intents, handles them one after another in onHandleIntent, and
 * stops itself once the queue is empty.
 */
public class Audioplayer_1583353676_9acafea419_PlaylistManager extends IntentService
{
        // Actions
    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager.";
    /**
     * Every action and broadcast name is built on ACTION_PREFIX, which getActionPrefix exposes so
     * receivers can match them.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
        // Broadcast actions
    private static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

        // Name of the shared preferences file that holds the status
    private static final String PREFS_NAME = "com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager";
 
    /**
     * Each service instance starts at UNKNOWN. The field is volatile because the worker thread
     * writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 
    // Extras for Intents
    private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app980307.PlaylistManager.";
    /**
     * Extra keys use EXTRA_PREFIX rather than ACTION_PREFIX, so senders and receivers must use
     * these exact constants.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Only the load action reads this. A value of 0 or less turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * The field is static so the playlist outlives each service instance, which is destroyed
     * whenever its queue drains.
     */
    private static Playlist currentPlaylist;  // The current playlist is kept in a static field

    private LocalBroadcastManager broadcaster;

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    
    public Audioplayer_1583353676_9acafea419_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1583353676_9acafea419_PlaylistManager.class.getSimpleName());
    }
    
    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // This is set here so it exists before the first onHandleIntent call sends a broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone during SAVING because savePlaylist reuses the playlistLoader field,
     * so a save in progress is not cut off. The expander is cancelled in any status.
     */
    @Override
    public void onDestroy()
    {
            // Make sure that any I/O-related cancellable operation is stopped
        if (status != PlaylistStatus.SAVING)
            if (playlistLoader != null)
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null)
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the Intent is queued, so a cancel takes effect at
        // once instead of waiting behind the current job. The cancel Intent is still passed to
        // super and queued, and onHandleIntent does nothing with it.
        if (intent != null)
        {
            final String action = intent.getAction();        
            if (ACTION_CANCEL.equals(action))
            {
                    // Set flag so the operation in progress will stop processing while still in the IntentService thread
                cancelled = true;
                    // Make sure that any I/O-related cancellable operation is stopped
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day, 24*60*60*1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60*60*1000L);  // i.e. 1 day if no age parameter was provided
                
                // A null or empty name ends with ERROR_LOADING and an error broadcast carrying
                // whatever name was given.
                if (playlistFile == null || "".equals(playlistFile))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
                else
                {
                    Playlist listOfTracks = loadPlaylist(playlistFile, maxAge);
                    // The result is used only if no cancel came from the flag, the loader or the
                    // expander. Otherwise CANCELLED_LOADING replaces whatever status loadPlaylist
                    // set.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if (listOfTracks == null)
                        {
                            // A null result is reported with the status set by loadPlaylist, such
                            // as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        else    // Set the playlist as the currently loaded one, then notify any subscribers that it has been loaded
                        {
                            if (listOfTracks != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is replaced before the broadcast, so a receiver
                                // calling getCurrentPlaylist gets the new list.
                                currentPlaylist = listOfTracks;
                                broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, listOfTracks.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                        return;
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                
                // The static field is read once into a local, so a setCurrentPlaylist call during
                // expansion does not change which list is expanded.
                final Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String errorPlaylistId = null;
                if (originalPlaylist != null)
                    errorPlaylistId = originalPlaylist.id;
                if (originalPlaylist == null)
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }                
                // Each id falls back to 0 when missing, so callers must supply all four array
                // resource ids for getStringArray to succeed.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only if a file name is given and the extra is true. A missing
                // extra counts as false.
                boolean saveAfterExpand = !"".equals(playlistFile) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false; // Assume not saving if no file name was given 
                    // If cancelled then skip expanding
                if (cancelled)
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else if (originalPlaylist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (playlistExpander != null)
                        {                            
                            String[] tracks = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions =  res.getStringArray(descriptionsResId);
                            String[] trackTypes =  res.getStringArray(trackTypesResId);
                            
                            playlistExpander.loadTrigger = originalPlaylist.loadTrigger;
                            playlistExpander.playMode = originalPlaylist.playMode;
                            playlistExpander.repeatMode = originalPlaylist.repeatMode;
                            playlistExpander.ownerClassName = originalPlaylist.ownerClassName;
                            expandedPlaylist = playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This check after the build catches a cancel from onStartCommand or onDestroy
                // that arrived while addTracks was running.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, errorPlaylistId);
                    return;
                }
                else
                {
                    if (expandedPlaylist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService is given the expanded playlist before it replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the static field is swapped before broadcasting so
                            // receivers see the expanded list.
                            currentPlaylist = expandedPlaylist; 
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        
                        // The save runs on the same worker thread, moving status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand)
                            savePlaylist(expandedPlaylist, playlistFile);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                        return;
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {       
                // SAVING is recorded here even though savePlaylist records it again, so a null
                // playlist or name still passes through SAVING before ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                
                // This saves whatever the static field holds at this moment. If it is null, the
                // result is ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFile);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh. Every other path
     * returns null with a status that says why.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
    {
        Playlist listOfTracks = null;
        long start = 0L;

        playlistLoader = new Playlist.PlaylistLoader(); 
        if (playlistLoader != null)
        {
            try
            {
                // The start time is taken before loading, so age is measured against when the
                // request began, not when the read finished.
                start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before start,
                    // age exceeds maxAge and gives STALE. A timestamp after start makes age
                    // negative and also gives STALE.
                    long age = start - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        listOfTracks = playlistLoader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService gets the list before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(listOfTracks);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return listOfTracks; // null -> Did not load or load failed
    }
    
    /**
     * A non-null list and a non-empty name are required. Any other input, or an IOException, falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist listofTracks, final String filename)
    {
        if (listofTracks != null && filename != null && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
            
            // Assigning to playlistLoader lets onStartCommand reach this loader, while onDestroy
            // skips it because status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(listofTracks); 
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the shared failure path below, which every unsuccessful
                    // branch reaches.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is written through to preferences, so getStatus works even after this
     * instance is destroyed.
     */
    private void updateStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(final String key, final PlaylistStatus playlistStatus)
    {
        SharedPreferences sPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sPrefs != null)
        {
            SharedPreferences.Editor sPrefsEditor = sPrefs.edit();
            if (sPrefsEditor != null)
            {
                sPrefsEditor.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // this returns sees the new value.
                sPrefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has ever been stored. A stored string that names no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
 
        SharedPreferences sPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (sPrefs != null && sPrefs.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(sPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both checks read one snapshot of the stored status, so the result is consistent with itself.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age is set to 0, which turns off the staleness check, so any readable saved playlist
     * loads regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583353676_9acafea419_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status name carries the failure reason. The file name and playlist id are added only
     * when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
