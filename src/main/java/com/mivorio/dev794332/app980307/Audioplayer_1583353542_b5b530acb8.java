/*
 * Shows a list of audio tracks with a transport bar (play, pause, previous, next, shuffle, repeat,
 * seek bar), and binds to AudioService for playback and to AudioCacheService for downloaded copies
 * of tracks. The playlist is either built straight from resource arrays or loaded and expanded by
 * the playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; the resulting playlist is then handed to the audio service. Player
 * state reaches the screen through AudioServiceReceiver broadcasts plus a runnable that polls the
 * position once per second. onStart binds both services and registers the receivers, and onStop
 * saves the playlist and releases all of them. Long-pressing a track can set it as a ringtone,
 * notification or alarm sound (after write-settings and storage permission steps), share it, show
 * a track info dialog, or manage its cached file, while shuffle and repeat modes persist in shared
 * preferences.
 */
package com.mivorio.dev794332.app980307;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev794332.app980307.AudioService.PlaybackState;
import com.mivorio.dev794332.app980307.CacheItem.CacheItemState;
import com.mivorio.dev794332.app980307.Playlist.LoadTrigger;
import com.mivorio.dev794332.app980307.Playlist.PlayMode;
import com.mivorio.dev794332.app980307.Playlist.PlaylistExpander;
import com.mivorio.dev794332.app980307.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's track-click and
 * context-menu listener. Taps on playlist rows therefore arrive in onTrackClick and
 * onCreateTrackContextMenu below.
 */
public class Audioplayer_1583353542_b5b530acb8 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackMenuListener {

	private static boolean defaultEnabled = true;
	/* Static members */
	private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

	/* Instance members */
	private int toolbarColor;

	/**
	 * -1 means the station name resource has not been resolved yet. onCreate fills it from
	 * ResourceNames, and both share paths use it to name the station when no other share text is
	 * available.
	 */
	int stationIndex = -1;

	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy. The bind finishes
	 * asynchronously after onStart, so the methods that use it check it for null first.
	 */
	private AudioService audioService = null;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return value in onStart and again when the connection arrives; onStop
	 * uses it to decide whether to unbind.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService = null;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task is created each time the cache service connects; onStop cancels and drops it.
	 */
	private CacheRefreshTask cacheRefreshTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view, saved in onSaveInstanceState and
	 * re-applied in onPrepareDialog so the text keeps its place across recreation.
	 */
	int trackInfoScrollY;
	/**
	 * These strings fill the track info dialog. They are saved to and restored from the instance
	 * state bundle so the dialog can be rebuilt after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is non-null while the progress dialog (id 3) is up and
	 * is saved under "GettingTrackInfo", which lets onCreate tell that a fetch was in progress.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared with a live stream's uri by isNewBadHtml; when they match, onPrepareDialog skips
	 * the network fetch and shows the dialog with empty server details.
	 */
	volatile String lastFailedHtml;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. It
	 * decides whether onCreate loads through the manager, whether onStop saves, and whether
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Held only while the options menu shows the refresh action; when it is null,
	 * startRefreshAnimation records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner that was made before the menu item existed;
	 * onCreateOptionsMenu acts on it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in the instance
	 * state so a recreated screen keeps the same menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is on screen. It is saved so the dialog's content is filled
	 * in again after recreation and cleared by the dialog's OK and cancel listeners.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheControl cacheStatus;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Ring type (1 ringtone, 2 notification, 3 alarm) and track position carried through the
	 * asynchronous permission steps; -1 means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one already
	 * showing.
	 */
	private Toast toast = null;
	/**
	 * The primary colour tints the main controls and active mode indicators, and the secondary
	 * colour tints inactive shuffle and repeat indicators; applyThemeColors sets both.
	 */
	private int primaryColor = ThemeUtils.DEFAULT_COLOR;
	private int secondaryColor = ThemeUtils.DEFAULT_COLOR;

	/**
	 * serviceBinding is set before bindService is called and serviceBound when the connection
	 * arrives. onStart checks both so it does not bind twice, and onStop unbinds if either is set,
	 * because a bind can be outstanding before the callback.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Toggled by blinkTimer on each tick to flip the current-time text between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted by showTrackInfo and onPrepareDialog run on
	 * the thread that created the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * The last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * "no track" string to decide when the title may be overwritten or cleared.
	 */
	private String statusText;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means none. It is
	 * consumed once, by onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService binding. It syncs the service's playlist with this screen's
	 * playlist and then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder is cast to the app's ServiceBinder to reach the service object directly;
			// the steps below check audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Run before the playlist sync, so isCurrentPlaylistActive compares against whatever
			// playlist the service held at connection time.
			refreshPlaybackUi();

			// If player is paused and current track matches this playlist, start blinking
			if (audioService != null && isCurrentPlaylistActive()) {
				// A paused player on this playlist is shown by blinking the current-time text.
				if (audioService.getState() == PlaybackState.Paused)
					if (blinkTimer != null) blinkTimer.start();
			}

			// Check if playlist is new, if so update audioService
			if (playlist != null && audioService != null) {
				// If the service already holds a non-empty playlist that isSameAs ours, this
				// screen adopts the service's instance, so both share one current index and order.
				// A different non-empty playlist is left in the service; an empty or missing one
				// is replaced with ours.
				Playlist pl = audioService.getPlaylist();
				if (pl != null && pl.size() != 0) {
					if (playlist.isSameAs(pl)) {
						// Update current playlist and adapter
						playlist = pl;
						// startPosition is set to 0 and resume is disabled, the same reset
						// playTrackAt applies before handing over a playlist.
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeEnabled(false);
				}

				// A launch index takes priority over the generic pending flag, which plays track
				// 0. Both are cleared so the play happens once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn from the stored modes now that the service is available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service binding, points it at its data files and starts a background scan
	 * of the playlist against the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Switches the service to the shared cache file and merges this screen's own cache
			// file into it before the scan reads entries.
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audioplayer_1583353542_b5b530acb8_cache.dat");
			// activity must be set before execute, because doInBackground reads every field
			// through it.
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audioplayer_1583353542_b5b530acb8.this;
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStatus = null;
		}

	};

	/**
	 * Reconciles the cache entries of the playlist's tracks with the files on disk and with the
	 * player's current state. It returns true when any entry was changed, and onPostExecute then
	 * redraws the list on the UI thread.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		Audioplayer_1583353542_b5b530acb8 activity;

		CacheRefreshTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Becomes true on any pin or state change, so the list is redrawn only when needed.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Settings are read once per scan rather than once per track.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the player bound, the scan also syncs playing, streaming and paused states;
				// without it, the else branch checks cached files only.
				if (activity.audioService != null) {
					// When the service plays a different playlist, currentItem is
					// AudioItem.empty(), and isCurrent is additionally gated by isCurrentPlaylist
					// below.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked on every track, so the cancel in onStop ends a long scan early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							// Cache entries are keyed by the track's uri.
							String filename = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
								boolean hasCachedFile;
								// A pinned entry stays pinned only while caching is enabled and
								// its file still exists on disk; otherwise it is unpinned. For
								// example, a deleted file or caching switched off both unpin it.
								if (cacheItem.pinned) {
									// Check the cached file still exists
									hasCachedFile = cachingEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();

									if (!hasCachedFile) {
										activity.audioCacheService.setPinned(filename, false);
										changed = true;
									}
								} else {
									// An unpinned DOWNLOADED entry is pinned if its file exists
									// and reset to NONE if not; either way the entry changed.
									if (cacheItem.state == CacheItemState.DOWNLOADED) {
										// Check the cached file still exists
										hasCachedFile = cachingEnabled &&
												activity.audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();

										if (hasCachedFile) {
											activity.audioCacheService.setPinned(filename, true);
										} else {
											activity.audioCacheService.setState(filename, CacheItemState.NONE);
										}
										changed = true;
									}
								}

								// If item is queued and auto-download is selected, get the file
								CacheItemState currentItemState = cacheItem.state;
								// Queued tracks are downloaded here only with auto-download on and
								// only when they are downloadable and not live streams. A row
								// still marked PLAYING or STREAMING is set to STOPPED unless it is
								// the service's current track in this playlist.
								if (autoDownload && currentItemState == CacheItemState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((currentItemState == CacheItemState.PLAYING || currentItemState == CacheItemState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrent)) {
									// This stops a stale marker from showing on a track the player
									// has moved away from.
									activity.audioCacheService.setState(filename, CacheItemState.STOPPED);
									changed = true;
								}
							}

							// The service's current track mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped player leaves the
							// entry as it is.
							if (isCurrentPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(filename, CacheItemState.STREAMING);
									} else {
										activity.audioCacheService.setState(filename, CacheItemState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(filename, CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Nothing being played; only check the cached files
					int count = activity.playlist.size();
					// Same file checks as above, without touching playing states, because no
					// player is bound.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String filePath = track.uri;
							if (activity.audioCacheService.hasEntry(filePath)) {
								CacheItem item = activity.audioCacheService.getCacheItem(filePath);
								boolean fileFound;
								if (item.pinned) {
									fileFound = cachingEnabled &&
											activity.audioCacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachedFilePath(item.fileName)).exists();

									// A pinned entry whose file is still present needs no change.
									if (fileFound) {
										continue;
									}
									activity.audioCacheService.setPinned(filePath, false);
									changed = true;
								}
								else {
									// As in the bound branch, a DOWNLOADED entry becomes pinned or
									// resets to NONE depending on whether its file exists.
									if (item.state == CacheItemState.DOWNLOADED) {
										fileFound = cachingEnabled &&
												activity.audioCacheService != null &&
												item.fileName != null &&
												item.fileName.length() > 0 &&
												new File(activity.audioCacheService.getCachedFilePath(item.fileName)).exists();

										if (fileFound) {
											activity.audioCacheService.setPinned(filePath, true);
										} else {
											activity.audioCacheService.setState(filePath, CacheItemState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService acs = activity.audioCacheService;
				}
			}
			// Nothing changes when either the playlist or the cache service is missing, so false
			// is returned.
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task leaves the list alone. A completed scan redraws every row only when
			// something changed.
			if (isCancelled()) {
				// NOP
			} else {
				if (result) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	};

	/**
	 * Each tick applies blinkVisible to the time text and then flips it. Starting from false, the
	 * first tick hides the text and the second shows it, marking a paused player.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the player's position once per second. It reschedules itself through
	 * seekBar.postDelayed only while the player is playing, so a pause, a stop, or the seek bar
	 * being dropped in onStop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Delegates to the shared ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	/**
	 * Candidate parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The analytics title and type come from the activity title string and the fixed type "Audio".
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1583353542_b5b530acb8_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
        return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * These overrides answer base-class questions with fixed values: no custom window colour
	 * handling, not a detail screen, and the toolbar shown.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the view, restores saved state, then obtains the playlist either through the manager
	 * service or directly from resources.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1583353542_b5b530acb8_activity_title);

		// Inflates the control bar into the stub. NO_ID lets the inflated view keep the id its own
		// layout gives it, and the stub is hidden if nothing inflates.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View parent = viewStub.inflate();
			if (parent == null)
				viewStub.setVisibility(View.GONE);
		}

		// The buttons are cached in fields; setPlayPauseVisible looks them up again if they are
		// still null.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

        imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because restoreListPosition, saveListState and "go
        // to current track" scroll through it.
        recyclerView.setLayoutManager(layoutManager);

		// Resolved only when unset, so a value already present is kept.
		if (stationIndex == -1) {
			stationIndex = ResourceNames.getNameResId(this);
		}

		// True when a restored bundle shows an info fetch was in flight; it forces a maxAge of 0
		// for the playlist load below.
		boolean isGettingTrackInfo = false;
		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");

			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				isGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the restored title back; setTrackTitle finds the view lazily.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		// A recreated screen does not take the launch's track again.
		if (activityIntent != null && savedInstanceState == null) {
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		// The manager reports whether it is still loading from an earlier screen; if it is, this
		// screen waits for its broadcast instead of starting a new request.
		autoPlayPending = false;
		if (!Audioplayer_1583353542_b5b530acb8_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1583353542_b5b530acb8_track_types,
					R.array.Audioplayer_1583353542_b5b530acb8_track_files);
			// Expandable playlists go through the manager, whose answer arrives later as
			// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 0 when the info dialog is pending or shown, and otherwise 24 × 60 × 60
				// × 1000 = 86,400,000 ms, one day.
				long maxAge = isGettingTrackInfo || showingTrackInfo ? 0 : 24L * 60L * 60L * 1000L;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built straight from the resource arrays. Its id
				// must equal the one in expandPlaylist, because isSameAs is how this screen
				// recognises its own playlist in the service.
				PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audioplayer_1583353542_b5b530acb8/playlist_1";
				expander = expander.addTracks(this, R.array.Audioplayer_1583353542_b5b530acb8_track_files, R.array.Audioplayer_1583353542_b5b530acb8_track_titles,
						R.array.Audioplayer_1583353542_b5b530acb8_track_descriptions, R.array.Audioplayer_1583353542_b5b530acb8_track_types);
				// Stored shuffle and repeat modes are applied when the playlist is built, so it
				// starts in the user's last mode.
				expander.loadTrigger = LoadTrigger.AUTOMATIC;
				expander.playMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// If we are loading, update status
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these; after recreation, the values restored from
				// the bundle stand.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1583353542_b5b530acb8_track_types,
						R.array.Audioplayer_1583353542_b5b530acb8_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner while an expansion from an earlier screen is still running.
			if (Audioplayer_1583353542_b5b530acb8_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads an ad into the content ad layout; onDelayedAdLoad repeats this for the same
		// layout.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// The display rotation is recorded here.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take its colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * With -1, the primary colour is the toolbar theme's text colour, and it stays unchanged if
	 * there is no toolbar theme; any other value is used directly. The secondary colour starts
	 * equal to the primary and is then derived from the theme when one exists.
	 */
	private void applyThemeColors(int colorPrimary) {
		if (colorPrimary == -1) {
			int toolbarThemeId = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			primaryColor = colorPrimary;
		}
		// The secondary colour falls back to the primary colour when no toolbar theme is set.
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}

		// Play, pause, previous, next and the time and title texts are tinted with the primary
		// colour.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

        // The shuffle and repeat indicators get the secondary colour here; updateShuffleIcon and
        // updateRepeatIcon switch an active mode to the primary colour.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

	}

	/**
	 * Called with colours taken from the toolbar: the control bar gets the primary swatch as its
	 * background and the controls are re-tinted with the accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 leaves the bar's background unchanged.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlsButtons = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsButtons != null) {
				controlsButtons.setBackgroundColor(toolbarColor);
			}
		}
		// An accent of -1 makes applyThemeColors fall back to the toolbar theme's text colour.
		applyThemeColors(accentColor);
	}

	/**
	 * For example, "Audio" lower-cased gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds both services and registers the three local receivers, each only if not already done;
	 * onStop undoes all of it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Player mode is re-read on every start, so a change made elsewhere takes effect on
		// return.
		playerMode = PodcastPreferences.getPlayerMode(this);

		// Bind player service if it was not already
		if (!serviceBound && !serviceBinding) {
			// Set before bindService, so a second bind attempt (from playTrackAt or another
			// onStart) is skipped until the connection arrives.
			serviceBinding = true;
			Intent playIntent = new Intent("com.mivorio.dev794332.app980307.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound records whether the bind request was accepted, so onStop unbinds only a
		// request that was made.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register local broadcast manager receivers
		if (audioServiceReceiver == null) {
			// Player broadcasts cover state, now-playing text, position, track change and error;
			// AudioServiceReceiver handles each.
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980307.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev794332.app980307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev794332.app980307.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev794332.app980307.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev794332.app980307.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980307.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev794332.app980307.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980307.Audioplayer_1583353542_b5b530acb8.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev794332.app980307.Audioplayer_1583353542_b5b530acb8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev794332.app980307.Audioplayer_1583353542_b5b530acb8.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev794332.app980307.Audioplayer_1583353542_b5b530acb8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev794332.app980307.Audioplayer_1583353542_b5b530acb8.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Until the service connects, this shows the stopped, "no track" state.
		refreshPlaybackUi();
	}

	/**
	 * After returning from the stopped state, an expandable playlist is refreshed according to the
	 * manager's stored status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus storedPlaylistStatus = Audioplayer_1583353542_b5b530acb8_PlaylistManager.getStoredStatus(this);
			// EXPANDED leads to a fresh expansion, and SAVED to a load that accepts a saved copy
			// up to one day old.
			if (storedPlaylistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (storedPlaylistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position and player state on every pause, so restoreListPosition can return
	 * to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();

        // Cleared here after onRetainCustomNonConfigurationInstance may have set it.
        configChanging = false;
	}

	/**
	 * Retries the ad load into the same content layout.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, adLayout);
    }

	/**
	 * Saves the playlist, stops the cache scan, unbinds both services and unregisters all
	 * receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// No save is started while the manager is already saving.
		if (playlistExpandable &&
				!Audioplayer_1583353542_b5b530acb8_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// doInBackground checks isCancelled on each track, so the scan stops soon after this.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbind audio service if it's no longer required
		if (serviceBound || serviceBinding) {
			// Unbinds even if the connection has not arrived yet, since bindService was already
			// called.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister local broadcast manager
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views makes refreshPlaybackUi and setTrackTitle look them up again. It
		// also ends progressUpdater, whose seekBar check then fails.
		trackTitleView = null;
		seekBar = null;

		// The spinner is stopped before leaving; startProgressWhenReady is cleared with it.
		stopRefreshAnimation();
		// onServiceConnected starts it again on return.
		stopBlinking();
	}

	/**
	 * Cancels any info fetch still running and drops the service reference before the base class
	 * tears down.
	 */
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Marks that the activity is being kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The in-flight item is saved so onCreate can tell a fetch was interrupted.
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays. The shell playlist
	 * it gets carries the same id and modes as the one onCreate builds, so isSameAs still matches
	 * the service's copy. SAVE_AFTER_EXPANDING makes the manager write the result to the JSON
	 * file, and the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev794332.app980307.Audioplayer_1583353542_b5b530acb8.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1583353542_b5b530acb8_PlaylistManager.class);
		// The shell carries only id, trigger, modes and owner class; the manager fills in the
		// tracks.
		PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audioplayer_1583353542_b5b530acb8/playlist_1";
		expander.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
		expander.playMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The manager reads this playlist from its static slot, so it must be set before the
		// service is started.
		Playlist currentPlaylist = expander.build();
		Audioplayer_1583353542_b5b530acb8_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		// Resource ids of the files, titles, descriptions and types arrays the manager expands
		// from.
		expandIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1583353542_b5b530acb8_track_files);
		expandIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1583353542_b5b530acb8_track_titles);
		expandIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1583353542_b5b530acb8_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1583353542_b5b530acb8_track_types);

		expandIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.FILENAME", "Audioplayer_1583353542_b5b530acb8_playlist.json");

		expandIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist in the list, then runs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter; later calls only swap its playlist.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1583353542_b5b530acb8));
        } else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Scrolls back to the position saved by saveListState.
		restoreListPosition();

		// Auto-play needs both a playlist and a connected service; otherwise onServiceConnected
		// handles it later.
		if (playlist!= null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Plays only when the player is stopped, or paused on another playlist. A player
				// running or paused on this playlist is left alone. The launch index is consumed
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending there is nothing to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Row taps are forwarded to playTrackAt.
	 */
	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track current in this playlist, hands the whole playlist to the service and asks
	 * it to play that index.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item is resolved through the adapter, so position is an adapter position.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		// Without an item or a connected service, only the playlist's current index changes.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeEnabled(false);
			// A started-service command makes the service play the given index; the binding alone
			// does not.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.mivorio.dev794332.app980307.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Nulling the view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// If the binding was lost, re-bind with the same intent; otherwise the UI is refreshed
			// right away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the track position, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Invalid positions get no menu entries at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone type other than none.
			if (ringtoneEnabled && hasVoiceCapability()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateTrackContextMenu. The item id is the track
	 * position, and an id of -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			// Groups 11–19 cover cache and playback actions: 11 download then play, 12 download,
			// 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind to start, 19 delete
			// the cached file.
			switch (item.getGroupId()) {
                // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
                // fetch.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
				// Sound types first need permission to write system settings (API 23+);
				// requestWriteSettings resumes through onActivityResult with code 50, which then
				// moves on to the storage permission step.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					break;
				// Shares the track's text through the system chooser; if the built text is empty,
				// the station name is used instead.
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(position);
							if (shareItem != null) {
								String shareText = buildShareText(shareItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ResourceNames.getName(this, stationIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Starts a download whose completion plays the track: a PendingIntent for the play
				// action rides along and is handed to the cache service.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Unique request code for the play pending intent
								final int brRequestCode = IdGenerator.next();

								// The playlist and title are captured now for the pending play
								// intent.
								final Playlist currentPlaylist = playlist;
								final String trackName = audioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev794332.app980307.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev794332.app980307.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								// Pass reference to the current PlaylistManager for future download broadcast
								String prefix = Audioplayer_1583353542_b5b530acb8_PlaylistManager.getActionPrefix();
								// The manager's action prefix and a nested load intent let the
								// service reload this playlist from its JSON file when the
								// download finishes.
								playIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYLIST_MANAGER_PREFIX", prefix);
								if (trackName != null && !trackName.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev794332.app980307.extra.TITLE", trackName);
								}

								// The load intent gets its own request code from IdGenerator, so
								// it is not merged with the play intent or with earlier requests.
								Intent loadIntent = Audioplayer_1583353542_b5b530acb8_PlaylistManager.createLoadIntent(
										this, "Audioplayer_1583353542_b5b530acb8_playlist.json");
								PendingIntent pLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
								playIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYLIST_LOAD_INTENT", pLoadIntent);

								PendingIntent pPlayIntent = PendingIntent.getService(this, brRequestCode, playIntent, 0);

								// If no PendingIntent was created, the user is told that the audio
								// service could not be started.
								if (pPlayIntent != null) {
									// With the cache service bound the call is direct; otherwise a
									// DOWNLOAD command with AUTOPLAY set starts it.
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.uri, false, true, pPlayIntent);
									} else {
										Intent cacheIntent = new Intent("com.mivorio.dev794332.app980307.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY_INTENT", pPlayIntent);
										startService(cacheIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Download without playing: requestDownload when bound, or a DOWNLOAD command with
				// AUTOPLAY false when not.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.requestDownload(audioItem.uri);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev794332.app980307.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				// Cancel needs the bound cache service; there is no command fallback here.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the chosen track.
				case 14: {
						playTrackAt(position);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case 15: {
						playTrackAt(position);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				// Pause acts only when the row is the service's current track in this playlist.
				case 16:
					if (audioService != null && playlist != null) {
						// Only apply to the current playlist if the track is in the current
						// playlist
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isSamePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setResumeEnabled(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				// Stop follows the same rule as pause.
				case 17:
					if (audioService != null && playlist != null) {
						// Only apply to the current playlist if the track is in the current
						// playlist
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isSamePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setResumeEnabled(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				// Rewinds the chosen track to its start.
				case 18:
					if (audioService != null) {
						boolean playlistChanged = false;
						if (playlist != null) {
							// Only apply to the current playlist if the track is in the current
							// playlist
							boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
							// For the service's current track, the player seeks to 0 and the
							// cache's stored position is cleared. For any other track only the
							// stored position is cleared, which needs the cache service.
							if (isSamePlaylist && playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setResumeEnabled(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
								}
								playlistChanged = true;
							} else if (audioCacheService != null) {
								audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
								playlistChanged = true;
							}

							// Rows are redrawn so position markers update.
							if (playlistChanged) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes the track's cached file, directly or through a DELETE command.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev794332.app980307.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev794332.app980307.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored; a null preferences object returns null so
	 * getRepeatMode can use its own fallbacks.
	 */
	private RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Defaults to SEQUENTIAL when nothing is stored, with the same null fallback as
	 * loadRepeatMode.
	 */
	private PlayMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Applies the mode to the service and this playlist, redraws the indicator, stores it, and
	 * shows the toast if one is given.
	 */
	private void setRepeatMode(RepeatMode mode, String showToastString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		// commit writes synchronously, so the next getRepeatMode reads the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (showToastString != null && showToastString.length() > 0) {
			showToast(showToastString);
		}
	}

	/**
	 * Applies the mode to this playlist and the service's playlist, redraws, stores, and shows the
	 * toast if given.
	 */
	private void setShuffleMode(PlayMode mode, String showToastString) {
		if (playlist != null) {
			playlist.playMode = mode;
			if (mode == PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service may hold a different playlist; it gets the mode too.
		Playlist pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}
		if (pl != null) {
			pl.playMode = mode;
			if (mode == PlayMode.SHUFFLE) {
				// The service's playlist is reshuffled only if its order differs from ours after
				// our shuffle, which avoids shuffling the same order twice.
				boolean isequal = playlist != null && pl.hasSameOrder(playlist);
				if (!isequal) {
					pl.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (showToastString != null && showToastString.length() > 0) {
			showToast(showToastString);
		}
	}

	/**
	 * The stored preference wins; the playlist, then the service, then OFF are used only when no
	 * preferences are available.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same fallback order as getRepeatMode, ending in SEQUENTIAL.
	 */
	private PlayMode getShuffleMode() {
		PlayMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playMode;
			} else if (audioService != null) {
				mode = audioService.getPlayMode();
			} else {
				mode = PlayMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Reads the activity's own preferences, the same file saveListState writes.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// 0, the top of the list, when nothing is saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Records the first fully visible row, plus the playlist's player state and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example on an empty list, and is stored as 0.
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPosition == -1) scrollPosition = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					editor.putInt("listIndex", scrollPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is shown as an action when enabled; the refresh item is kept only when
	 * needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A spinner requested before the menu existed starts now that the item is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int itemId = 0;
				PlayMode shuffleMode = getShuffleMode();
				if (shuffleMode == PlayMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem item = shuffleMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				// Starts at "off", so any other repeat mode leaves "off" checked.
				int itemId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu; shuffle entries leave handled false, so the base class also sees
	 * them.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The scroll position is saved before the list is rebuilt by the expansion.
			case R.id.refresh:
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			// With a prepared player, the share text is its now-playing text plus the current
			// track's uri if shareable. Otherwise it is built from this playlist's current item,
			// and the station name is the last resort.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					// A shareable uri is appended after a space, or stands alone if there is no
					// text before it.
					AudioItem trackMetadata = audioService.getCurrentItem();
					if (trackMetadata != null) {
						if (trackMetadata.hasShareableUri()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += trackMetadata.uri;
						}
					}
				} else {
					// -1 means no current track, so no text is built from the playlist.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildShareText(playlist.getCurrentItem());
					}
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, ResourceNames.getName(this, stationIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;

			// Repeat changes need a playlist; without one, the base class handles the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Shuffle changes do not need a playlist.
			case R.id.shuffle_mode_off:
				setShuffleMode(PlayMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(PlayMode.SHUFFLE, null);
				break;

			// Scrolls to the current track, or says there is none.
			case R.id.goto_current_track:
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			// Sends the stop action when the service is connected.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service is connected and holds this screen's playlist; it gates broadcasts,
	 * transport buttons and the seek bar.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * pendingType and pendingPosition hold the ring type and position across the asynchronous
	 * permission flow. Every exit path resets them to -1. The request code equals the ring type,
	 * matching cases 1–3 in onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int ringType, int position) {
		pendingType = ringType;
		pendingPosition = position;
		// Write access to external storage is needed before a sound can be set.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			boolean shouldList = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When the system advises a rationale, a dialog explains first, and its OK button
			// starts the request.
			if (shouldList) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The request code is the pending ring type, so
								// onRequestPermissionsResult can dispatch on it.
								ActivityCompat.requestPermissions(
										Audioplayer_1583353542_b5b530acb8.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingPosition = -1;
							}
						};

				showPermissionRationale(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				// No rationale is needed, so the permission is requested directly.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringType);
			}
		} else {
			// Permission is already held, so the sound is set at once and the pending state is
			// cleared.
			switch(ringType) {
				case 1:
					setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionRationale(String rationale,
										  DialogInterface.OnClickListener clickListener,
										  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1–3 are the ring types from requestStoragePermission; others go to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array, as when the request is interrupted, counts as
				// denied.
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after any result, granted or not.
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Shows a rationale and then opens the system screen for write-settings access; the pending
	 * type and position wait for onActivityResult.
	 */
	private void requestWriteSettings(int ringType, int position) {
		pendingType = ringType;
		pendingPosition = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						// The data uri names this package so the settings screen opens on its own
						// entry; the result returns with request code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev794332.app980307"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};

		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Before API 23 there is no runtime check, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Fills the track info fields from the item and the fetch result, then shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfoResult result) {
		// The fetch is over, so the task and pending item are cleared at once.
		currentTask = null;
		pendingAudioItem = null;
		// UI work is posted to the handler so it runs on the thread that created the activity.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes the progress dialog first.
					removeDialog(3);
					if (result != null && result != TrackInfoResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String songTitle = result.getSongTitle();
						// A non-empty song title is added after a blank line, for example
						// "Station" + separator + separator + "Song".
						if (songTitle.length() > 0) {
							trackInfoTitle = item.title + lineSeparator +
									lineSeparator + songTitle;
						} else {
							trackInfoTitle = item.title;
						}
						// Server details are shown one per line: online or offline (serverStatus
						// non-zero means online), current and unique listeners, peak, maximum, and
						// bitrate.
						trackInfoShoutcast = getString(
								result.serverStatus != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline) +
								lineSeparator +
								getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners,
										result.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners,
										result.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						// Without a usable result, only the title shows and the server section is
						// hidden.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Empty strings hide the artist, album and year sections in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog fills the dialog from the fields just set.
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the uri is non-null and differs from the last failed one; a null uri gives false.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastFailedHtml);
	}

	/**
	 * Clears the fetch reference and the pending item.
	 */
	void resetTrackInfoRequest() {
		currentTask = null;
		pendingAudioItem = null;
	}

	/**
	 * Sends the next display of the dialog back to the top.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Removing the dialog makes the next showDialog(2) build it anew through onCreateDialog.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 2:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			// Cancelling the progress dialog stops the running fetch and discards it.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For id 2 it fills the dialog's sections; for id 3 it starts the fetch that suits the track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2:
				// The dialog is filled only while showingTrackInfo is set.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						View artistHeading;
						View artistLine;
						TextView artistText;
						View albumHeading;
						View albumLine;
						TextView albumText;
						View yearHeading;
						View yearLine;
						TextView yearText;
						View shoutcastHeading;
						View shoutcastLine;
						TextView shoutcastText;
						View descriptionHeading;
						View descriptionLine;
						TextView descriptionText;

						// An empty title shows the "no title" string instead.
						TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								textView.setText(trackInfoTitle);
							} else {
								textView.setText(getString(R.string.track_has_no_title));
							}
						}

						// Look up views
						artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						artistLine = trackInfoView.findViewById(R.id.artist_line);
						artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
						// Each section's heading, divider and text are shown together when its
						// field is non-empty and hidden together otherwise; album, year, server
						// and description follow the same pattern.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}


						// Look up views
						albumHeading = trackInfoView.findViewById(R.id.album_heading);
						albumLine = trackInfoView.findViewById(R.id.album_line);
						albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}

						// Look up views
						yearHeading = trackInfoView.findViewById(R.id.year_heading);
						yearLine = trackInfoView.findViewById(R.id.year_line);
						yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}

						// Look up views
						shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}

						// Look up views
						descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						descriptionLine = trackInfoView.findViewById(R.id.description_line);
						descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView)
										trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after layout, when the
									// restored offset can be reached.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			// Starts the info fetch for pendingAudioItem, chosen by track type.
			case 3:
				final AudioItem item = pendingAudioItem;
				if (item != null) {
					// A live stream is queried over the network unless its uri is the last one
					// that failed, in which case empty info is shown at once.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingAudioItem = item;
							ItemFetchTask fetchTask = new ItemFetchTask(new Audioplayer_1583353542_b5b530acb8_TrackLookupListener(this, item));
							currentTask = fetchTask;
							fetchTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackInfoResult.empty());
						}
					} else {
						pendingAudioItem = item;
						final TrackInfoListener listener = new Audioplayer_1583353542_b5b530acb8_TrackInfoListener(this, item);
						// Assets are read from the APK through a file descriptor; other tracks go
						// to StreamInfoTask with their uri.
						if (item.isAsset()) {
							// Local file
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							// The task is recorded before it starts so the progress dialog's
							// cancel can reach it.
							currentTask = assetTask;
							try {
								String fileName = item.uri;
								// Asset paths are relative to the playlist's folder when it has
								// one; for example, folder "music" and file "a.mp3" give
								// "music/a.mp3".
								// A restored dialog may come before the list.
								String subFolder = playlist != null ? playlist.folder : null;
								if (subFolder != null && !"".equals(subFolder)) {
									fileName = subFolder + "/" + fileName;
								}
								// openFd throws IOException when the asset is missing, or when it
								// is stored compressed.
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// On failure the fetch state is cleared and a fallback runnable is
								// posted for the item.
								e.printStackTrace();
								currentTask = null;
								pendingAudioItem = null;
								if (handler != null) {
									handler.post(new Audioplayer_1583353542_b5b530acb8_TrackInfoFallbackRunnable(this, item));
								}
							}
						} else {
							// Stream
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							// The stream task is recorded as current for the same reason.
							currentTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, for example after a restore, an error runnable is
					// posted.
					if (handler != null) {
						handler.post(new Audioplayer_1583353542_b5b530acb8_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Code 50 is the return from the write-settings screen opened by requestWriteSettings.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				boolean hasPermission = canWriteSettings();
				if (hasPermission) {
					// Continues to the storage permission step only when a type and position are
					// both pending.
					if (pendingType != -1 && pendingPosition != -1) {
						requestStoragePermission(pendingType, pendingPosition);
					}
				} else {
					pendingType = -1;
					pendingPosition = -1;
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * True when the device has a phone type; a missing TelephonyManager is also treated as
	 * capable.
	 */
	private boolean hasVoiceCapability() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String getRingtoneTypeName(int ringType) {
		switch (ringType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringType);
		}
	}

	/**
	 * Sends the track to SetRingtoneService as the chosen sound type once storage, playlist,
	 * position and track type all pass.
	 */
	private void setRingtoneOrSound(int position, int ringType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					// Live streams cannot be set as sounds; the toast names the sound type.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasVoiceCapability() && ringType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist's folder and the type; it
						// reports back with RINGTONE_SET or ERROR broadcasts.
						Intent ringIntent = new Intent(this, SetRingtoneService.class);
						ringIntent.putExtra("com.mivorio.dev794332.app980307.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringIntent.putExtra("com.mivorio.dev794332.app980307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringIntent.putExtra("com.mivorio.dev794332.app980307.SetRingtoneService.RINGTONE_TYPE", ringType);
						startService(ringIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the share text as the title, then the artist, album and year in brackets, then a
	 * shareable uri, all wrapped in the "listening to" string.
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				// For example, title "Song" with artist "A", no album and year "1999" gives "Song
				// (A, 1999)", followed by " uri" when the uri is shareable.
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				shareText = title;
			} else {
				// Without a title, the uri alone is used if present.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					shareText = item.uri;
				}
			}
		}
		// A null item or one with neither title nor uri yields the "listening to" string with an
		// empty argument.
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Handles the transport buttons and mode indicators.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Hands this playlist to the service and plays its current index.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);

					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// 0 is used when there is no playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.mivorio.dev794332.app980307.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it holds this playlist. Otherwise only
				// this list's selection moves and the rows are redrawn.
				if (isCurrentPlaylistActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceCause.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between sequential and shuffle.
				PlayMode shuffleMode = getShuffleMode();
				if (shuffleMode == PlayMode.SEQUENTIAL) {
					setShuffleMode(PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Shows the progress view on the refresh item if it exists; otherwise it remembers the request
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the spinner and any pending request for it.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes this screen
	 * expand instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev794332.app980307.Audioplayer_1583353542_b5b530acb8.PlaylistManager.action.LOAD", null, this,
				Audioplayer_1583353542_b5b530acb8_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.FILENAME", "Audioplayer_1583353542_b5b530acb8_playlist.json");
		// Age limit in milliseconds for a saved copy to be accepted.
		loadIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Asks the manager to write the current playlist to the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev794332.app980307.Audioplayer_1583353542_b5b530acb8.PlaylistManager.action.SAVE", null, this,
				Audioplayer_1583353542_b5b530acb8_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.FILENAME", "Audioplayer_1583353542_b5b530acb8_playlist.json");
		// The manager reads the playlist from this static slot, so it is set before the service
		// starts.
		Audioplayer_1583353542_b5b530acb8_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the player, or resets them to
	 * the stopped state.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call, because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only when the service holds this screen's playlist.
			if (audioService != null && isCurrentPlaylistActive()) {
				seekBar.setEnabled(true);
				// Before the player is prepared, only the bar is reset; duration and position are
				// not read.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when there is no view yet or it shows nothing or
					// "no track", so an error message set by a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update position
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Update duration
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-per-second position polling.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this playlist is still the service's; the
				// time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistActive()) {
								audioService.seekTo(position);
							}
							setCurrentTimeText(TimeFormat.format(position));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The pause button shows while playing and the play button otherwise.
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				// Another playlist or no service: everything resets to the stopped, "no track"
				// state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Rows are redrawn so no track appears active.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause; pause appears only when playing and this playlist is
	 * the service's.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		boolean showPause = isPlaying && isCurrentPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary colour; other modes set the
	 * shuffle drawable in the secondary colour.
	 */
	private void updateShuffleIcon(PlayMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in the
	 * primary colour; OFF uses the plain drawable in the secondary colour.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and later comparisons
	 * still see the value.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The view is looked up on first use and cached.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Same lazy lookup for the current-time text.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * The time text is made visible as blinking stops, so it is always left in a shown state.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the given playlist to the audio service, keeping the playing track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a connected service or a new playlist, nothing happens.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// If the service has no playlist, the new one is handed over as is.
			if (servicePlaylist != null) {
				Playlist.empty();
				// Both callers pass the playlist field, so this compares the service's playlist
				// with the same object. Equal content needs no index work.
				if (!servicePlaylist.contentEquals(playlist)) {
					// A different playlist in the service is left alone and nothing is handed
					// over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept unless it is -1 or no longer points at the
					// playing item.
					int index = servicePlaylist.getCurrentIndex();
					// For example, if the service's index is 3 but the playing item now sits at 5
					// in the new list, indexOf finds 5; if the item is not found, the uri is
					// searched next.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found (-1) leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the player's current state before being handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Turns player broadcasts into UI updates, but only while the service holds this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistActive()) {
				// This is not the active playlist; ignore the broadcast
				return;
			}
			// Updates the buttons, blinking and title for the new state, then redraws the rows.
			if ("com.mivorio.dev794332.app980307.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app980307.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {
					// Paused: the play button shows and the time text starts blinking.
					case Paused:
						setPlayPauseVisible(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Playing: a full refresh sets the duration and starts the position polling.
					case Playing:
						refreshPlaybackUi();
						setPlayPauseVisible(true);
						stopBlinking();
						break;
					// Preparing: the title comes from the service and the position resets to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped: everything resets, and a real title is cleared to an empty string.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						setPlayPauseVisible(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Row markers follow every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev794332.app980307.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and time text to the broadcast position, with a default of 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app980307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev794332.app980307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track". While stopped with a real title showing, a
				// non-empty text clears the title instead.
				if (!(text == null || text.length() == 0)) {
					if (audioService != null &&
							audioService.getState() == PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
            } else if ("com.mivorio.dev794332.app980307.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes
			} else if ("com.mivorio.dev794332.app980307.broadcast.ERROR".equals(action)) {
				// Error messages replace the title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlist manager results to this screen and the audio service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app980307.Audioplayer_1583353542_b5b530acb8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced: the service gets the new playlist only if
				// it had none or held the old one.
				boolean pushChangesToAudioService = false;
				if (audioService != null) {
					Playlist pl = audioService.getPlaylist();
					if (pl == null || pl.isSameAs(playlist)) {
						pushChangesToAudioService = true;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				PlayMode playMode = getShuffleMode();
				// The manager's result is read from its static slot, and the stored modes are
				// applied to it.
				Playlist pl = Audioplayer_1583353542_b5b530acb8_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;

					// Update audio service to the updated playlist
					syncServicePlaylist(playlist);

					// The list, icons and playback UI are refreshed after the sync, so they
					// reflect the service's current index.
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A loaded playlist is written back through the manager.
					savePlaylist();

					// The service takes the new playlist object only under the condition decided
					// above.
					if (pushChangesToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// The refresh may show a paused player on this playlist, which the next check
					// turns into blinking.
					refreshPlaybackUi();

					// If player is paused and current track matches this playlist, start blinking
					if (audioService != null && isCurrentPlaylistActive()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev794332.app980307.Audioplayer_1583353542_b5b530acb8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be loaded, so the playlist is built by expansion instead.
				expandPlaylist();
			} else if ("com.mivorio.dev794332.app980307.Audioplayer_1583353542_b5b530acb8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except the manager has already saved the result.
				boolean pushChangesToAudioService = false;
				if (audioService != null) {
					Playlist pl = audioService.getPlaylist();
					if (pl == null || pl.isSameAs(playlist)) {
						pushChangesToAudioService = true;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				PlayMode playMode = getShuffleMode();
				Playlist pl = Audioplayer_1583353542_b5b530acb8_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;

					// Update audio service to the updated playlist
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (pushChangesToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Playlist saved already
				stopRefreshAnimation();
			} else if ("com.mivorio.dev794332.app980307.Audioplayer_1583353542_b5b530acb8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// NOP
			} else if ("com.mivorio.dev794332.app980307.Audioplayer_1583353542_b5b530acb8.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error changes anything here: it stops the spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							// NOP
							break;
						case ERROR_EXPANDING: {
								stopRefreshAnimation();
							}
							break;
						case ERROR_SAVING:
							// NOP
							break;
						default:
							break;
					}
				}

			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app980307.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// NOP
			} else if ("com.mivorio.dev794332.app980307.SetRingtoneService.ERROR".equals(action)) {
				// NOP
			}
		}
	}
}
