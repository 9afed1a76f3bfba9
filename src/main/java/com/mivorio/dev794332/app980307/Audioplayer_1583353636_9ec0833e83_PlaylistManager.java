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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1583353636_9ec0833e83_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast string starts with this value plus a dot, so a receiver filtering
   * on getActionPrefix() matches all of them.
   */
  private static final String ACTION_BASE =
      "com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager";
  private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
  private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
  private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";

  // Broadcast actions.
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";

  // Keys for load and expand.
  private static final String PLAYLIST_FILENAME = "com.mivorio.dev794332.app980307.PlaylistManager" + ".extra.FILENAME";
  /**
   * Must be put as a long. getLongExtra returns the one-day default (86,400,000 ms) when the extra
   * is absent or has another type.
   */
  private static final String MAX_AGE_MILLISECS = "com.mivorio.dev794332.app980307.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
  /**
   * Each resource ID must name a string array. A missing extra yields 0, which is not a valid
   * resource ID.
   */
  private static final String FILES_RES_ID = "com.mivorio.dev794332.app980307.PlaylistManager" + ".extra.FILES_RES_ID";
  private static final String TITLES_RES_ID = "com.mivorio.dev794332.app980307.PlaylistManager" + ".extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app980307.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app980307.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app980307.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

  // Callbacks to application when loading completed or expanding completed.
  private static final String PLAYLIST_ID = "com.mivorio.dev794332.app980307.PlaylistManager" + ".extra.PLAYLIST_ID";
  private static final String PLAYLIST_STATUS = "com.mivorio.dev794332.app980307.PlaylistManager" + ".extra.STATUS";

  // Preference keys. The static readStatus() will read SharedPreferences to get status set by another process.
  static final String PREFS_NAME = "com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager";
  /**
   * The status is stored under this key as PlaylistStatus.name(), and readStatus() parses it back
   * with valueOf().
   */
  private static final String STATUS_KEY = "STATUS";

  /**
   * This flag is set on the main thread in onStartCommand() and read on the worker thread, hence
   * volatile. Nothing here resets it, so every later request this instance handles is treated as
   * cancelled.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Both fields are replaced per request, so a cancel from the main thread only reaches the
   * current loader or expander.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;

  /**
   * This is static, so it is shared by every instance in the process. Loads and expansions replace
   * it, and expand and save read it.
   */
  private static Playlist currentPlaylist;

  public Audioplayer_1583353636_9ec0833e83_PlaylistManager() {
    super("Audioplayer_1583353636_9ec0833e83_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  // Cancel any loading or expanding in progress.
  @Override
  public void onDestroy() {
    // Cancel any loads in progress unless they are for saving.
    if (status != PlaylistStatus.SAVING) {
      // The loader is also used by savePlaylist(), so the SAVING check above keeps a save from
      // being cancelled.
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
    // onStartCommand() runs on the main thread before the intent is queued. Handling cancel here
    // lets it stop work that the worker thread is already doing.
    if (null != intent) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // If loading in progress cancel it.
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // If expanding in progress cancel it.
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // A cancel intent is still queued and reaches onHandleIntent(), where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Handles the load, expand and save actions on the worker thread.
   *
   * @see IntentService
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored first, so isLoadingOrExpanding() reports true even when the file name
        // is then rejected.
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(PLAYLIST_FILENAME);
        // Get maximum age of playlist in milliseconds, one day by default; 0 accepts a playlist of any age
        final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        // Reject any null or invalid file names
        if (null == fileName || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Read the local playlist file on this thread.
        final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
        // broadcast result unless cancelled.
        if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
          // If loading from local file succeeded
          if (null != loadedPlaylist) {
            // If accepted, no need to expand playlist, just broadcast it.
            broadcastLoaded(fileName, loadedPlaylist);
          } else {
            // Broadcast status following failure to load.
            broadcastNotLoaded(fileName);
          }
        } else {
          // The loaded playlist, if any, is dropped and currentPlaylist keeps its old value.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // currentPlaylist is read once, so a change on another thread does not affect this
        // expansion.
        final Playlist srcPlaylist = currentPlaylist;
        // Nothing has been loaded that could be expanded.
        if (srcPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Id of the playlist being expanded, reported in broadcasts.
        final String playlistId = srcPlaylist.id;

        // Get resource IDs of the string arrays holding the tracks' files, titles, descriptions and types
        final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
        // Also get the file name to which the playlist can be saved after expansion, and indication of whether to save the playlist after expanding
        final String fileName = intent.getStringExtra(PLAYLIST_FILENAME);
        final boolean saveAfterExpanding;
        // A null file name passes this check. A requested save then fails in savePlaylist() with
        // ERROR_SAVING.
        if (!"".equals(fileName)) {
          saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
        } else {
          saveAfterExpanding = false;
        }
        Playlist expandedPlaylist = null;
        // This catches a cancel that arrived while the request was waiting in the queue, before
        // any work is done.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else {
          if (null != srcPlaylist) {
            final Resources resources = getResources();
            if (null != resources) {
              expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
              if (null != expander) {
                final String[] filesToExpand = resources.getStringArray(filesResId);
                final String[] titlesToExpand = resources.getStringArray(titlesResId);
                final String[] descriptionsToExpand = resources.getStringArray(descriptionsResId);
                final String[] trackTypesToExpand = resources.getStringArray(trackTypesResId);

                // Carry the source playlist's settings over to the expanded one.
                expander.loadTrigger = srcPlaylist.loadTrigger;
                expander.playMode = srcPlaylist.playMode;
                expander.repeatMode = srcPlaylist.repeatMode;
                expander.ownerClassName = srcPlaylist.ownerClassName;
                // Use it to build the playlist from resources.
                expandedPlaylist = expander.addTracks(filesToExpand, titlesToExpand, descriptionsToExpand, trackTypesToExpand).build();
              }
            }
          }
        }

        // A cancel during addTracks() or build() wins, even if build() returned a playlist.
        if (expander != null && expander.isCancelled()) {
          // Don't broadcast a playlist whose expansion was cancelled.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastExpanded(expandedPlaylist);
          // If requested, save the expanded playlist afterwards.
          if (saveAfterExpanding) {
            // The expanded playlist is passed directly. The status moves from EXPANDED to SAVING
            // to SAVED or ERROR_SAVING.
            savePlaylist(expandedPlaylist, fileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVING is set before the save starts, so an onDestroy() during the save leaves the
        // loader running.
        setStatus(PlaylistStatus.SAVING);
        final String fileName = intent.getStringExtra(PLAYLIST_FILENAME);
        // If no playlist has been loaded or expanded yet, this broadcasts ERROR_SAVING.
        savePlaylist(currentPlaylist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand().
      }
    }
  }

  // Loads local copy of playlist.
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist loadedPlaylist = null;
    // Create a playlistloader to load the playlist from a local file.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before reading, so the time spent loading does not count toward the
        // age.
        final long startTime = System.currentTimeMillis();
        loader.load(this, filename);

        // Only go on if loading was neither cancelled nor failed.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Check whether the local playlist is recent enough to be accepted.
          final long ageMillisecs = startTime - loader.timestamp;
          // With maxAge 86,400,000 and a timestamp 90,000,000 ms before startTime, the copy is
          // stale. A timestamp after startTime (negative age) is also stale. A maxAge of 0 or less
          // accepts any age.
          if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            // The local copy is too old.
            setStatus(PlaylistStatus.STALE);
          } else {
            // A playlist is created only for a fresh copy, and AudioService is told before
            // anything is broadcast.
            loadedPlaylist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is an IOException, so it must be caught first to report NOT_FOUND
        // rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  // Save a copy of the playlist to local file.
  private void savePlaylist(Playlist srcPlaylist, String filename) {
    // A null playlist, or a null or empty name, falls through to ERROR_SAVING.
    if (srcPlaylist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(srcPlaylist);
      if (null == loader) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        // Returning here skips the error handling below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    // The field feeds the STATUS extra of broadcasts. The preference is what readStatus() sees.
    putStatus(STATUS_KEY, playlistStatus);
  }

  private void putStatus(String statusKey, PlaylistStatus playlistStatus) {
    final SharedPreferences prefs = getSharedPreferences(Audioplayer_1583353636_9ec0833e83_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(statusKey, playlistStatus.name());
        // commit() writes synchronously, so the new status is readable as soon as setStatus()
        // returns.
        editor.commit();
      }
    }
  }

  // Read status set by either another instance of this class or another process.
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(Audioplayer_1583353636_9ec0833e83_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      // The stored string must be a current PlaylistStatus name. valueOf() throws
      // IllegalArgumentException otherwise, for example after a constant is renamed.
      playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * A maximum age of 0 accepts the local copy however old it is. The one-day default applies only
   * when the extra is missing.
   */
  static Intent createLoadIntent(Context packageContext, String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1583353636_9ec0833e83_PlaylistManager.class);
    intent.putExtra(PLAYLIST_FILENAME, filename);
    // A maximum age of 0 accepts the local playlist however old it is.
    intent.putExtra(MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private void broadcastSaved(String filename) {
    // Create an intent to notify application that saving has completed.
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    // IntentFilter matching requires every intent category in the filter, so receivers must
    // declare CATEGORY_DEFAULT.
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra(PLAYLIST_FILENAME, filename);
    // Broadcast it to local components in this application
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      // currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist()
      // gets this playlist.
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      // Keep the playlist for use during this run of the application.
      currentPlaylist = playlist;
      intent.putExtra(PLAYLIST_FILENAME, filename);
      intent.putExtra(PLAYLIST_ID, playlist.id);
      // Broadcast it to local components in this application.
      broadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastNotLoaded(String fileName) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    // The status may be STALE, NOT_FOUND or ERROR_LOADING.
    intent.putExtra(PLAYLIST_STATUS, status.name());
    intent.putExtra(PLAYLIST_FILENAME, fileName);
    // Broadcast it to local components in this application.
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastExpanded(Playlist playlist) {
    if (playlist != null) {
      // Create an intent to notify application that expanding has completed.
      final Intent intent = new Intent();
      // currentPlaylist is replaced before sending, so receivers see the expanded playlist.
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      // Keep the playlist for use during this run of the application.
      currentPlaylist = playlist;
      intent.putExtra(PLAYLIST_ID, playlist.id);
      // Broadcast it to local components in this application.
      broadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastError(String fileName, String playlistId) {
    // Create an intent to notify application that an error occurred.
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    // Broadcast status so it can be told to the application if interested.
    intent.putExtra(PLAYLIST_STATUS, status.name());
    // Null values are left out, so receivers find these extras absent rather than null.
    if (null != fileName) {
      intent.putExtra(PLAYLIST_FILENAME, fileName);
    }
    if (null != playlistId) {
      intent.putExtra(PLAYLIST_ID, playlistId);
    }
    // Broadcast it to local components in this application.
    broadcaster.sendBroadcast(intent);
  }

  /**
   * @return prefix of all broadcast action strings, to allow another class to filter on them.
   */
  public static String getActionPrefix() {
    return ACTION_BASE + ".";
  }
}
