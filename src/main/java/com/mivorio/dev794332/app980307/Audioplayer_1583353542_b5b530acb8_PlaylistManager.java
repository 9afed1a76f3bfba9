/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once from onStartCommand on the main thread. Each request
 * moves a status that is kept both in a volatile field and in private SharedPreferences, so other
 * components can read progress through the static getStoredStatus helpers. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The playlist from a successful
 * load or expansion is held in a static field and is read back as the parent for expanding and the
 * source for saving.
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

public class Audioplayer_1583353542_b5b530acb8_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by all instances of the service and by callers of the package-level
	 * getter and setter; onHandleIntent sets it only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never reset, so after this instance sees a cancel, any later
	 * load or expand it handles reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	// Sends broadcasts within the app
	private LocalBroadcastManager broadcastManager;
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audioplayer_1583353542_b5b530acb8_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1583353542_b5b530acb8_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Done here rather than in a field initializer because the service has no base context
		// while it is being constructed.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loader or expander
		if(status != PlaylistStatus.SAVING && loader != null && 
				(loader.isRunning() || loader.isPending())) {
			// The SAVING check leaves a save's loader untouched when the service is destroyed;
			// otherwise a running or pending loader is marked cancelled by setting its state
			// directly.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && 
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel here (outside of the Handler) so that we don't have to wait
		// for another task to finish before handling a cancel.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onHandleIntent checks this flag before expanding and after loading, so a task
				// already running on the worker thread sees the cancel when it returns.
				cancelled = true;
				
				// Cancel any loader or expander
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				
				// stopSelf without a start id stops the service even if other intents are still
				// queued.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, so it reaches onHandleIntent, where the
		// CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is DAY_IN_MILLIS (24 h). createLoadIntent
				// passes 0, which disables the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING; the error broadcast
				// carries the filename only when it is not null.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else {
					Playlist aPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation outranks the load result: even a playlist that loaded is
					// dropped and reported as CANCELLED_LOADING, although loadPlaylist has then
					// already passed it to AudioService.onPlaylistLoaded.
					if(cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if(aPlaylist != null) {
						// Send a broadcast that the playlist was loaded successfully
						if(aPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The shared playlist is replaced before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist sees the new one.
							setCurrentPlaylist(aPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Let handlers know that the playlist was not loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// status holds the reason set by loadPlaylist. It is STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expands the current playlist from the given string-array resources.
				// If a filename is specified, then the playlist is saved after expansion.

				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a playlist that was loaded or expanded before; without one it
				// ends in ERROR_EXPANDING with an error broadcast carrying neither filename nor
				// id.
				final Playlist parentPlaylist = 
					Audioplayer_1583353542_b5b530acb8_PlaylistManager.getCurrentPlaylist();
				if(parentPlaylist != null) {
					final String parentPlaylistId = parentPlaylist.id;
					
					// A missing resource id is read as 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename 
						= intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveFile = !("".equals(filename)) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion began skips building entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, parentPlaylist.id);
						return;
					}
					else if(parentPlaylist != null) {
						final Resources res = getResources();
						if(res != null) {
							// The new expander is stored in the field so a cancel from
							// onStartCommand or onDestroy can reach it while addTracks runs.
							this.expander = new Playlist.PlaylistExpander(
										parentPlaylist.id, parentPlaylist.name);
							if(this.expander != null) {
								// The four arrays are read from the ids given in the intent and
								// passed together to addTracks.
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
			
								// The expanded playlist inherits the parent's settings.
								expander.loadTrigger = parentPlaylist.loadTrigger;
								expander.playMode = parentPlaylist.playMode;
								expander.repeatMode = parentPlaylist.repeatMode;
								expander.ownerClassName = parentPlaylist.ownerClassName;
								
								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building, so a cancel that arrived during expansion discards
					// the result.
					if((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, parentPlaylistId);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist, before it replaces the
						// current playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Send a broadcast that the playlist was expanded successfully
						if(expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the expanded broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING, and a saved or error broadcast follows.
						if(saveFile) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						// Reached when getResources returned null or the builder produced no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, parentPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the loaded playlist or null and leaves the reason in status: FRESH on success,
	 * STALE, NOT_FOUND or ERROR_LOADING on failure, and LOADING unchanged when the loader was
	 * cancelled. The loader is kept in the field so it can be cancelled while load runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist aPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load, so the time spent loading is not counted in the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves status at LOADING; the caller decides what to broadcast.
				// A failed one is ERROR_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					aPlaylist = null;
				}
				else {
					final long age = now - loader.timestamp;
					// Example: with maxAgeMillis of one day (86,400,000) and a cached timestamp
					// 90,000,000 ms old, age exceeds the limit and the result is STALE; a negative
					// age, from a timestamp in the future, is also STALE. A maxAgeMillis of 0
					// skips the check.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Playlist in cache is too old.
						setStatus(PlaylistStatus.STALE);
						aPlaylist = null;
					}
					else {
						aPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent makes the playlist current
						// and broadcasts it.
						AudioService.onPlaylistLoaded(aPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				aPlaylist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				aPlaylist = null;
			}
		}
		
		return aPlaylist;
	}
	
	/**
	 * Writes the playlist through a loader built around it, ending in SAVED with a saved broadcast
	 * or ERROR_SAVING with an error broadcast. The new loader replaces the field, so the SAVING
	 * check in onDestroy applies to it.
	 */
	private void savePlaylist(Playlist aPlaylist, String filename) {
		if(aPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(aPlaylist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	/**
	 * Each change goes to the field, which the broadcasts read, and to SharedPreferences, which
	 * other components read.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		persistStatus(STATUS_KEY, aStatus);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
				getSharedPreferences(PACKAGE_NAME+".PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStoredStatus call made right after returns
				// the new value.
				editor.commit();
			}
		}
	}	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences(PACKAGE_NAME+".PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status; 
	}	
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, as it also counts as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus aStatus = getStoredStatus(context);
		return (aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus aStatus = getStoredStatus(context);
		return (aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds a load request with a maximum age of 0, so onHandleIntent accepts a cached playlist
	 * of any age; the caller still has to start the service with it.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		Intent anIntent = new Intent(ACTION_LOAD, null, 
				context, Audioplayer_1583353542_b5b530acb8_PlaylistManager.class);
		anIntent.putExtra(EXTRA_FILENAME, filename);
		anIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// No maximum age
		
		return anIntent;
	}
	
	private void sendSavedBroadcast(String filename) {
		// Broadcast that the file has been saved.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		// Broadcast that an operation has failed.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so setStatus must be called before this to send
		// the right reason.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
		
	/**
	 * Prefix for the action and broadcast names and for the SharedPreferences file name.
	 */
	private final static String PACKAGE_NAME = "com.mivorio.dev794332.app980307.Audioplayer_1583353542_b5b530acb8";
	public static String getActionPrefix() {
		return PACKAGE_NAME+".PlaylistManager.";
	}
	
	/**
	 * These static initializers call getActionPrefix, which reads PACKAGE_NAME; that is a
	 * compile-time constant, so its value is ready even though it is declared in the same class.
	 */
	public final static String ACTION_LOAD 		= getActionPrefix()+"action.LOAD";
	public final static String ACTION_EXPAND 	= getActionPrefix()+"action.EXPAND";
	public final static String ACTION_SAVE 		= getActionPrefix()+"action.SAVE";
	public final static String ACTION_CANCEL 	= getActionPrefix()+"action.CANCEL";
	
	public final static String BROADCAST_PLAYLIST_LOADED 	= 
			getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = 
			getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED 	= 
			getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED 	= 
			getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR 	= 
			getActionPrefix()+"broadcast.ERROR";
	
	/**
	 * Extra keys use their own fixed prefix, not the one from getActionPrefix.
	 */
	public final static String EXTRA_FILENAME 	= "com.mivorio.dev794332.app980307.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app980307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app980307.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.mivorio.dev794332.app980307.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILES_RES_ID 	= "com.mivorio.dev794332.app980307.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID 	= "com.mivorio.dev794332.app980307.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app980307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app980307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app980307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under which setStatus stores the latest status name in the preferences file.
	 */
	private final static String STATUS_KEY = "STATUS";	
}
