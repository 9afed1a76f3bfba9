/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist file, expands
 * the current playlist's tracks from string-array resources, and saves a playlist to a file.
 * Callers send action intents, and onHandleIntent picks the branch by action. Each step records a
 * PlaylistStatus through setStatus, which keeps it in a field and writes it to private shared
 * preferences, so static helpers such as readStatus can query it from other components. Results go
 * out as local broadcasts carrying the filename, the playlist id or the status name. The last
 * loaded or expanded playlist is kept in a static field, and the expand and save actions read it.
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

public class Audioplayer_1583353596_7c7d89890c_PlaylistManager extends IntentService {

    /**
     * Shared prefix for every action and broadcast string here. Extras use their own fixed prefix,
     * so changing this renames actions and broadcasts but not extra keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev794332.app980307.Audioplayer_1583353596_7c7d89890c" + ".PlaylistManager.";
    }

    // Actions
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    /**
     * onStartCommand acts on this at once. IntentService still queues it for onHandleIntent, where
     * its branch does nothing.
     */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without cancellation.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for failures and cancellations of all three actions, with EXTRA_STATUS holding the
     * status at the time of sending.
     */
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // Extras
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev794332.app980307.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev794332.app980307.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long. Zero or a negative value turns off the age check in loadPlaylist, and an
     * absent extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev794332.app980307.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * ACTION_EXPAND needs all four resource ids, since each is passed to getStringArray and the
     * default 0 is not a valid resource id.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev794332.app980307.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev794332.app980307.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev794332.app980307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev794332.app980307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Use with ACTION_EXPAND
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev794332.app980307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev794332.app980307.PlaylistManager.extra.STATUS";

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * It is never reset, so once set it applies to any later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save. A cancel or onDestroy marks it cancelled by writing its
     * state field directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    // Set when a playlist is loaded or expanded
    private static Playlist currentPlaylist;
    /**
     * Last status set on this instance. Broadcasts read it for EXTRA_STATUS, and onDestroy checks
     * it to decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * setStatus writes the status into this preferences file with commit on every change, and
     * readStatus reads it from there.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev794332.app980307.Audioplayer_1583353596_7c7d89890c.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService needs the worker thread name passed to super.
     */
    public Audioplayer_1583353596_7c7d89890c_PlaylistManager() {
        super("Audioplayer_1583353596_7c7d89890c_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives one service instance. The expand and save actions read it,
     * and load and expand replace it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used while status is SAVING is writing a file, so it is left to finish.
        // Otherwise a pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may still be busy, so the flags set here
        // reach the work already in progress.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop. onDestroy then cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loaded = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Published before any work, so isLoadingOrExpanding reports LOADING to other
                // components during the load.
                setStatus(PlaylistStatus.LOADING);
                // Load the specified file and get its playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means one day. createLoadIntent passes 0, which makes
                // loadPlaylist accept a file of any age.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Null and empty names both fail at once with ERROR_LOADING. The error broadcast
                // leaves out the filename when it is null.
                if ((filename != null) && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked before the result, so a playlist returned by
                // loadPlaylist is neither stored nor broadcast here, though loadPlaylist has
                // already passed it to AudioService.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded != null) {
                    if (loaded != null) {
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored so that later ACTION_EXPAND and ACTION_SAVE intents work on this
                        // playlist.
                        currentPlaylist = loaded;
                        msg.putExtra(EXTRA_FILENAME, filename);
                        msg.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING. EXTRA_STATUS tells which.
                    final Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msg);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the static playlist, so a reassignment during expansion does
                // not change which playlist is copied.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    String sourcePlaylistId = source.id;
                    // Copy songs of current playlist into new playlist
                    // and expand from IDs to files, titles, etc.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    // If provided, this will be used to save the playlist
                    // after it is expanded
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A missing extra gives null, which is not equal to the empty string, so the
                    // save flag is still read; savePlaylist then rejects the null name with
                    // ERROR_SAVING. Only an explicit empty name turns saving off.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expanded = null;
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read. The error carries the source id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            final Resources r = getResources();
                            if (r != null) {
                                expander = new Playlist.PlaylistExpander(
                                        source.id,
                                        source.name);
                                if (expander != null) {
                                    // Each id must name a string array. getStringArray throws
                                    // Resources.NotFoundException for an unknown id, and this
                                    // method does not catch it.
                                    final String[] files = r
                                            .getStringArray(filesResId);
                                    final String[] titles = r
                                            .getStringArray(titlesResId);
                                    final String[] descriptions = r
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypes = r
                                            .getStringArray(trackTypesResId);
                                    // Copies the load trigger, play and repeat modes and owner
                                    // class from the source, so the expanded playlist keeps the
                                    // source's settings.
                                    expander.loadTrigger = source.loadTrigger;
                                    expander.playMode = source.playMode;
                                    expander.repeatMode = source.repeatMode;
                                    expander.ownerClassName = source.ownerClassName;
                                    expanded = expander.addTracks(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel sent through onStartCommand during addTracks or build shows up here
                    // as the expander's own cancelled state.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast is sent and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            msg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                        // Save the playlist if requested
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING, with its own broadcast.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // No playlist has been loaded or expanded yet, so there is nothing to expand
                    // and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds. If nothing has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel is currently handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file is fresh. Otherwise returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or still LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename,
            long maxAgeMillisecs) {
        Playlist loaded = null;
        // Kept in the field rather than a local variable, so onStartCommand and onDestroy can
        // cancel it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent loading does not count toward the
                // file's age.
                final long loadStarted = System.currentTimeMillis();
                loader.load(this, filename);
                // Check loader's state to see if it was cancelled
                if (!loader.isCancelled()
                        && !loader.hasFailed()) {
                    // Age is measured against the timestamp the loader read. For example, a start
                    // of 100000 and a timestamp of 40000 give 60000, which is fresh with a limit
                    // of 86400000. A negative age, from a timestamp later than the start, counts
                    // as stale unless maxAgeMillisecs is 0 or less.
                    final long fileAge = loadStarted
                            - loader.timestamp;
                    if ((maxAgeMillisecs <= 0)
                            || ((fileAge >= 0)
                            && (fileAge <= maxAgeMillisecs))) {
                        loaded = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell NOT_FOUND apart from
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Success sends BROADCAST_PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * name, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null)
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the shared field while status is SAVING, which is how onDestroy knows to
            // leave it running.
            loader = new Playlist.PlaylistLoader(
                    playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preference are written together, so readStatus in another component sees
     * the same value the broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Publish state in preferences so UI can pick it up
        saveStatusPref(PREF_STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the value is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored. A stored value is read back with valueOf, so
     * it must be the name of an existing PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * These helpers reflect only the last status written to preferences, not whether the service
     * is currently running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Sets the maximum age to 0, so a load started this way accepts the file whatever its age and
     * never reports STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1583353596_7c7d89890c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Reads the status field at the time of sending, so callers set the status first. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename,
            String playlistId) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }
}
