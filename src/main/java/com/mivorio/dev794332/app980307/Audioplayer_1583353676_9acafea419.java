/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus transport controls, driven by a
 * bound AudioService for playback and a bound AudioCacheService for per-track download state. The
 * playlist is either built in onCreate from four parallel resource arrays or, when it is
 * expandable, requested from the playlist manager service; that service replies through local
 * broadcasts, and PlaylistManagerReceiver swaps the result in and hands it to the player. onStart
 * binds both services and registers three receivers, and onStop undoes each of these, so the two
 * methods must stay paired. Player broadcasts then drive the seek bar, time labels, play and pause
 * buttons, and a blinking elapsed time while paused. Ringtone, notification and alarm actions pass
 * a write-settings check and then a storage-permission check, with the pending request held in two
 * fields across those asynchronous steps.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for its own transport buttons and as both PlaylistAdapter callbacks, so
 * row taps and row context menus built by the adapter are routed back into this activity.
 */
public class Audioplayer_1583353676_9acafea419 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean featureEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text given to setTrackTitleText. It is saved under "StatusText", and comparing it with
     * the no_track string decides whether the title must be fetched again or cleared.
     */
    private String statusText;
    /**
     * Filled from the binder's serviceRef in onServiceConnected and cleared in onDestroy. It is
     * null until the first connection, so nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from bindService until onStop. Together with serviceBound, it keeps onStart from
     * binding a second time and lets onStop unbind a connection that has not reported yet.
     */
    private boolean serviceBinding = false;
    /**
     * Set when cacheConnection connects. Context actions fall back to starting the cache service
     * with an intent while this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reconciliation task started by cacheConnection. onStop cancels it so it stops walking the
     * playlist after the screen is gone.
     */
    private Audioplayer_1583353676_9acafea419.PlaylistCacheTask cacheUpdateTask;
    /**
     * Root of the track info dialog, inflated anew in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved and restored so a rotated
     * dialog reopens at the same spot, and it is reset to 0 for each new info result.
     */
    int trackInfoScrollY;
    /**
     * The six texts shown in the info dialog's sections. They round-trip through the saved state
     * bundle so the dialog can be rebuilt with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while the progress dialog is up, and it is
     * saved as "GettingTrackInfo" so a recreated screen restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for the info dialog. It is cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewTrackInfo treats a live-stream uri equal to this value as having nothing new, so no
     * fetch is made for it. The value survives recreation under the "LastBad7Html" key.
     */
    volatile String lastFailedHtml;
    /**
     * When true, the track list comes from the playlist manager (load, expand, save) rather than
     * being built directly in onCreate. It also decides whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0. refreshTrackList and onServiceConnected act on it only
     * when no explicit autoPlayTrackIndex is waiting, then clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, kept only when needRefreshAction is set, so that
     * startRefreshSpin can swap in a progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
     * it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item stays in the menu. It is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. OK and cancel clear it, and onSaveInstanceState uses it
     * to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be replaced by the service's own instance or by the
     * playlist manager's, so references to an older one must not be kept.
     */
    private Playlist playlist;
    private AudioCacheControl cacheControl;
    private SeekBar seekBar;
    private TextView elapsedTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not chosen yet, and onCreate fills in the app name's string id.
     */
    int shareNameResId = -1;
    /**
     * Request type (one of the three PERMISSION_REQUEST constants) and track position waiting on
     * an asynchronous permission step. -1 in either field means nothing is pending, and every exit
     * path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST = 50;


    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * A single Toast that is reused, so rapid mode toggles replace the shown text instead of
     * queuing several toasts.
     */
    private Toast statusToast = null;
    /**
     * Ids for the managed dialogs. They are shared by showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Background colour of the music controls bar, taken from the toolbar swatch when one arrives.
     */
    private int toolbarBackgroundColor;
    /**
     * Tint for controls and time texts and for shuffle and repeat icons when their mode is on.
     * applyThemeColors replaces it.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Softer tint that shuffle and repeat icons use when their mode is off. It is derived from the
     * toolbar overlay colour in applyThemeColors.
     */
    private int toolbarAccentColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * Holds the return value of bindService, so a failed bind stays false and onStop will not try
     * to unbind it.
     */
    private boolean cacheServiceBound;
    /**
     * Switches for the four context menu entries. onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility phase of the elapsed time label, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * The no-argument constructor binds to the looper of the thread building the activity, the
     * main thread. Runnables posted from the track info callbacks therefore touch dialogs on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 meaning none. It is consumed once by
     * refreshTrackList or onServiceConnected, whichever first sees both a playlist and the
     * service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Used both as permission request codes and as the stored pendingPermissionRequest value.
     * handleStoragePermission and onRequestPermissionsResult map them to RingtoneManager types.
     */
    private static final int PERMISSION_REQUEST_WRITE_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_FOR_ALARM = 3;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1583353676_9acafea419_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker whether the "material" parent can be reached from this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Setup order matters: the control views and the recycler must exist before the playlist path
     * runs, because the non-expandable branch calls refreshTrackList, which attaches the adapter
     * at once. Saved state is read before that branch because the restored dialog flags choose the
     * load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1583353676_9acafea419_activity_title);
        // Inflates the transport controls into the stub. If inflation yields no view, the stub is
        // hidden so it takes no space.
        ViewStub musicControlsStub  = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root.
            musicControlsStub.setInflatedId(View.NO_ID);
            View v = musicControlsStub.inflate();
            if (v == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached. setPlayButtonsVisible repeats the lookup lazily
        // if these stay null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // A fixed size lets the recycler skip relayout of itself when rows change. The layout
        // manager is kept in a field because list position save and restore go through it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the restored state shows the info dialog was open or its fetch was in flight.
        // It forces a load age of 0 below.
        boolean trackInfoPending = false;

        // -1 is replaced once with the app name's resource id, which the share actions use as
        // fallback text.
        if (shareNameResId == -1) {
            shareNameResId = ResourceNames.getNameResId(this);
        }

        Intent intent = null;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight fetch counts as pending even if the info dialog itself was not
            // showing.
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is pushed to the view at once so the bar is not blank until the
            // service reports.
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // A recreated screen does not take the launch's track again.
        if (intent != null && savedInstanceState == null) {
            // -1 as default means that a launch without the extra auto-plays nothing.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;


        // When the manager is idle, this decides between a manager-backed list and a list built
        // from resources now. When it is busy, its result will arrive as a broadcast, so only the
        // flags are set and the spinner is shown.
        if (!Audioplayer_1583353676_9acafea419_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1583353676_9acafea419_track_types,
                    R.array.Audioplayer_1583353676_9acafea419_track_files);

            // An expandable list offers the refresh action, and the list itself is asked for
            // through loadSavedPlaylist; the reply comes to PlaylistManagerReceiver.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved copy may be up to 24 hours old. 0 is passed instead while track info
                // is showing or about to be restored.
                loadSavedPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable path: tracks come straight from the four parallel resource
                // arrays, with modes from saved preferences, and the list is shown at once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id, so lists built on either path carry one
                // identity.
                playlistBuilder.id = "Audioplayer_1583353676_9acafea419/playlist_4";
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Audioplayer_1583353676_9acafea419_track_files,
                        R.array.Audioplayer_1583353676_9acafea419_track_titles,
                        R.array.Audioplayer_1583353676_9acafea419_track_descriptions,
                        R.array.Audioplayer_1583353676_9acafea419_track_types);
                playlistBuilder.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
                playlistBuilder.playMode = getPlaylistModeOrDefault();
                playlistBuilder.repeatMode = getRepeatModeOrDefault();
                playlistBuilder.ownerClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshTrackList();
            }
        } else {
            // On recreation, the restored playlistExpandable and needRefreshAction are kept. Only
            // a fresh start recomputes them from the resources.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1583353676_9acafea419_track_types,
                        R.array.Audioplayer_1583353676_9acafea419_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // The manager is mid-expansion, so the refresh spinner shows until PLAYLIST_EXPANDED
            // or ERROR_EXPANDING arrives.
            if (Audioplayer_1583353676_9acafea419_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume keys then adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);

        WindowManager wnm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wnm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1, the tint becomes the contrast colour of the toolbar_theme style's toolbar colour,
     * and it stays unchanged when that attribute resolves to 0. Any other value is used as the
     * tint directly. The accent is then mixed from the overlay colour and the tint, falling back
     * to the tint itself. Transport icons and time texts get the tint, and shuffle and repeat get
     * the accent.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeStyle = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                toolbarColor = ThemeUtils.getToolbarColor(this, themeStyle);
                this.toolbarColor = ThemeUtils.getContrastColor(toolbarColor);
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        toolbarAccentColor = this.toolbarColor;
        int themeStyle = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            int overlayColor = ThemeUtils.getToolbarColor(this, themeStyle);
            toolbarAccentColor = ThemeUtils.getAccentColor(overlayColor, this.toolbarColor);
        }

        // Every view is null-checked because the controls layout may be absent when the stub was
        // hidden.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
    }

    /**
     * The background is applied only for a real swatch colour. The second value goes to
     * applyThemeColors as the tint, where -1 again means the colour is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int volumeControlColor) {
        if (toolbarColor != -1) {
            toolbarBackgroundColor = toolbarColor;
            LinearLayout lv = (LinearLayout)findViewById(R.id.music_controls);
            if (lv != null) {
                lv.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(volumeControlColor);
    }

    /**
     * "Audio".toLowerCase() is "audio", so this returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services and registers three local receivers. Each step is
     * guarded, so a second onStart without onStop neither binds twice nor registers a receiver
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with PLAYER_TYPE 0 goes to AudioService. BIND_AUTO_CREATE creates
            // the service if it is not running; the binder arrives later in playerConnection.
            Intent intent = new Intent("com.mivorio.dev794332.app980307.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The bind result is stored so that onStop unbinds only a bind that was accepted.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the five player broadcasts: state, now-playing text, position, track change
        // and error. AudioServiceReceiver acts on them only while the service holds this screen's
        // playlist.
        if (audioServiceReceiver == null) {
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

        // Receives RINGTONE_SET and ERROR from SetRingtoneService after a set-as-ringtone request.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app980307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the manager's load, save, expand and error results for this player's playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null, so this shows the idle "no track" state
        // until playerConnection refreshes again.
        refreshPlaybackUi();
    }

    /**
     * After coming back from the stopped state, an expandable list is fetched again according to
     * the manager's status: EXPANDED rebuilds it from resources, and SAVED reloads a copy up to
     * one day (86,400,000 ms) old. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1583353676_9acafea419_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Stores the first fully visible row so restoreListPosition can return to it, and clears
     * retainingInstance, which is set only during a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Loads the ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);
    }

    /**
     * Undoes onStart in the same groups. It saves an expandable list unless the manager is already
     * saving or expanding, cancels the cache task, unbinds both services, and unregisters the
     * three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1583353676_9acafea419_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }

        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }

        // A bind still in flight is also unbound, which cancels the pending connection, so the
        // next onStart can bind afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these references makes refreshPlaybackUi look the views up again. A null
        // trackTitleView also makes it ask the service for the now-playing text on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
        // onServiceConnected starts it again on return.
        stopBlinking();
    }

    /**
     * The info fetch is cancelled before super.onDestroy so its callbacks do not open dialogs on a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called by the framework only when the activity is being recreated for a configuration
     * change. The flag records that, and onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. The scroll offset is taken from the
     * live ScrollView only while the info dialog is showing; otherwise the key is absent and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registers a builder-made playlist carrying this screen's id and saved modes as the manager's
     * current list, without adding tracks here. The four resource array ids travel in the EXPAND
     * intent instead. SAVE_AFTER_EXPANDING asks the manager to write the result to the json file,
     * and the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent playlistExpanderIntent = new Intent("com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1583353676_9acafea419_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audioplayer_1583353676_9acafea419/playlist_4";
        playlistBuilder.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
        playlistBuilder.playMode = getPlaylistModeOrDefault();
        playlistBuilder.repeatMode = getRepeatModeOrDefault();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audioplayer_1583353676_9acafea419_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistExpanderIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1583353676_9acafea419_track_files);
        playlistExpanderIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1583353676_9acafea419_track_titles);
        playlistExpanderIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1583353676_9acafea419_track_descriptions);
        playlistExpanderIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1583353676_9acafea419_track_types);
        playlistExpanderIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.FILENAME", "Audioplayer_1583353676_9acafea419_playlist.json");
        playlistExpanderIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpanderIntent);
        startRefreshSpin();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the saved row. Pending auto-play is handled only once both the list and the service are
     * present; otherwise the requests stay for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1583353676_9acafea419));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && this.audioService != null) {
            // The explicit index wins over autoPlayPending. Playback starts only if the service is
            // stopped, or paused on a different list. Example: with index 3 and the service paused
            // on this same list, nothing plays, and the index is still reset to -1.
            if (this.autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
                return;
            }
            if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, then reads the track through the adapter. The
     * whole list goes to the service with start position 0 and resume off, so playback begins at
     * the track's start. With no track or no service nothing is sent, but the current index has
     * already moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        final AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeEnabled(false);
            Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            play.putExtra("com.mivorio.dev794332.app980307.extra.TRACK_INDEX", position);
            startService(play);
            this.trackTitleView = null; //Force new request to get text from service
            // If the service is not bound yet, the same intent binds it, and onServiceConnected
            // refreshes the UI. Otherwise the UI is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * per-activity getPreferences file that stores the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app980307.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service, to this screen's playlist, to the icon and to preferences.
     * commit writes synchronously. Menu callers pass null, so only the repeat button shows a
     * toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String statusTextOnChange) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusTextOnChange != null && statusTextOnChange.length() > 0) {
            showStatusToast(statusTextOnChange);
        }
    }

    /**
     * The local list is reshuffled whenever SHUFFLE is applied. The service's list is shuffled
     * only when hasSameOrder reports it differs from the local order, which avoids a second
     * shuffle after the first one already took effect. The choice is stored under PLAYLIST_MODE.
     */
    private void applyPlaylistMode(Playlist.PlayMode playMode, String statusTextOnChange) {
        Playlist currentPlaylist = null;
        if (this.playlist != null) {
            this.playlist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                boolean shuffled;
                if (this.playlist == null) {
                    shuffled = false;
                } else {
                    shuffled = currentPlaylist.hasSameOrder(this.playlist);
                }
                if (!shuffled) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }
        if (statusTextOnChange != null && statusTextOnChange.length() > 0) {
            showStatusToast(statusTextOnChange);
        }
    }


    /**
     * The saved preference wins. Because getSavedRepeatMode returns OFF for a missing key and null
     * only when no preferences object exists, the playlist and service fallbacks apply only in
     * that last case.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatModeOrDefault: saved preference, then playlist, then service,
     * then SEQUENTIAL. The later steps are reached only without a preferences object.
     */
    private Playlist.PlayMode getPlaylistModeOrDefault() {
        Playlist.PlayMode playMode = getSavedPlaylistMode();
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.playMode;
            } else if (audioService != null) {
                playMode = audioService.getPlayMode();
            } else {
                playMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * The stored string must name a RepeatMode constant, since valueOf throws otherwise.
     * applyRepeatMode writes mode.name(), so values saved here round-trip.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * Same rule as getSavedRepeatMode: the stored PLAYLIST_MODE string must be a PlayMode constant
     * name, and a missing key yields SEQUENTIAL.
     */
    private Playlist.PlayMode getSavedPlaylistMode() {
        Playlist.PlayMode playlistMode = Playlist.PlayMode.SEQUENTIAL;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            playlistMode = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        } else {
            playlistMode = null;
        }
        return playlistMode;
    }

    /**
     * Scrolls to the "listIndex" row that saveListPosition stored, or to row 0 when nothing was
     * stored.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible. Player state and
     * current track are written only when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Share is pinned to the action bar with its icon, or removed when hidden. Refresh is kept
     * only when needRefreshAction is set, and its item is stored so that a spin requested earlier
     * through startProgressWhenReady can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries follow the
     * current saved modes. Any play mode other than SEQUENTIAL checks "on", and any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.PlayMode playListMode = getPlaylistModeOrDefault();
                int shuffleModeId = R.id.shuffle_mode_on;
                if (playListMode == Playlist.PlayMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleModeItem = shuffleSubmenu.findItem(shuffleModeId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubmenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and otherwise defers to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // An index of -1 means no current track, so a toast is shown instead of scrolling.
                if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The row position is saved first so the rebuilt list can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices are taken only when a playlist exists. Otherwise handled stays false
            // and the superclass gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // While the service has a prepared track, the text is listening_to with the
                // now-playing title, skipped when it equals no_track, followed by a space and the
                // uri if the item has a shareable one. Otherwise it is built from the local
                // current item. An empty result falls back to the app name.
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ResourceNames.getName(this, this.shareNameResId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            // These two cases leave handled false, so the result comes from the superclass call
            // after the mode has been applied.
            case R.id.shuffle_mode_off:
                applyPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds a playlist that isSameAs this screen's. It does not look at
     * playback state, so it is also true while paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry's group id encodes the action and its item id carries the row position, which
     * onContextItemSelected decodes. The ringtone entry appears only on devices with a phone
     * radio, and an invalid position adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (isPhoneDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        boolean handled = false;

        // Context items carry the track position as their item id and the action as their group
        // id, as added in onCreateTrackContextMenu. -1 is not a position and goes to the superclass.
        position = item.getItemId();
        // Context items not built with a position, whose item id is -1, go to the superclass.
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            handled = false;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one flow. Without the write-settings
                // grant the user is sent to ask for it first, and onActivityResult resumes with
                // the storage-permission step; with it, the storage step runs at once.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_FOR_RINGTONE, position);
                        } else {
                            handleStoragePermission(PERMISSION_REQUEST_WRITE_FOR_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION, position);
                        } else {
                            handleStoragePermission(PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_FOR_ALARM, position);
                        } else {
                            handleStoragePermission(PERMISSION_REQUEST_WRITE_FOR_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                // Shares the chosen row's text as plain text. A missing item or playlist shows an
                // error toast and no chooser.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);

                            if (track != null) {
                                String text = buildShareText(track);
                                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ResourceNames.getName(this, this.shareNameResId)) : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so other rows never interrupt playback.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeEnabled(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
                // Resets the saved position of the row to 0. For the current track the player also
                // seeks to 0; for another track only the cache service's stored position is
                // cleared. Rows are redrawn only when a reset happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            //Reset the saved position even if the track is not playing
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Records the row and opens the progress dialog. onPrepareDialog then starts the
                // matching fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }

                    handled = true;
                    break;
                // Download-then-play for a non-live track. Two PendingIntents are built with fresh
                // request codes from IdGenerator so they do not overwrite each other. The play
                // intent carries index, player type, playlist id, manager prefix, title, and a
                // pending intent that reloads the saved playlist.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable()) {
                            if (!track.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist curPlaylist = playlist;
                                String trackTitle = track.title;
                                Intent audioIntent = new Intent("com.mivorio.dev794332.app980307.audio.action.PLAY", null,this, AudioService.class);
                                audioIntent.putExtra("com.mivorio.dev794332.app980307.extra.TRACK_INDEX", position);
                                audioIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYER_TYPE", 0);

                                if (curPlaylist != null) {
                                    audioIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYLIST_ID", curPlaylist.id);
                                }

                                audioIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1583353676_9acafea419_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    audioIntent.putExtra("com.mivorio.dev794332.app980307.extra.TITLE", trackTitle);
                                }
                                final Intent getPlaylistIntent = Audioplayer_1583353676_9acafea419_PlaylistManager.createLoadIntent(this, "Audioplayer_1583353676_9acafea419_playlist.json");
                                audioIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), getPlaylistIntent, 0));

                                PendingIntent intent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                                if (intent != null) {
                                    // With the cache service bound, the download is requested
                                    // directly. Otherwise the service is started with a DOWNLOAD
                                    // intent carrying the uri, AUTOPLAY true and the play intent.
                                    if (this.cacheService != null) {
                                        cacheService.startDownload(track.uri, false, true, intent);
                                    } else {
                                        Intent begin = new Intent("com.mivorio.dev794332.app980307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        begin.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", track.uri);
                                        begin.putExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY", true);
                                        begin.putExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY_INTENT", intent);
                                        startService(begin);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same download path as the previous case, but without a play intent and with
                // AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable()) {
                            if (!track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(track.uri);
                                } else {
                                    Intent begin = new Intent("com.mivorio.dev794332.app980307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    begin.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", track.uri);
                                    begin.putExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY", false);
                                    startService(begin);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; without it the item is only marked
                // handled.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Both entries start playback of the row through playTrackAt.
                case 14:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Deletes the cached file, directly when bound or through a DELETE intent to the
                // cache service otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent begin = new Intent("com.mivorio.dev794332.app980307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                begin.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", track.uri);
                                startService(begin);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * The pending fields are set before the check so that the rationale dialog and
     * onRequestPermissionsResult can find the request later. When storage write is already granted
     * the ringtone is set at once and both fields are cleared. Otherwise a rationale is shown if
     * the system asks for one, or the permission is requested directly.
     */
    private void handleStoragePermission(int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionArg = position;
        int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case PERMISSION_REQUEST_WRITE_FOR_RINGTONE:
                    setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION:
                    setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_FOR_ALARM:
                    setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermissionRequest as the request code, so the result
                                // is dispatched to the matching case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audioplayer_1583353676_9acafea419.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                };

                showPermissionRationale(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The result carries no track position, so the position is taken from pendingPermissionArg. An
     * empty grantResults array, as after an interrupted request, counts as denied. Both pending
     * fields are cleared for every request code, including the superclass's.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_WRITE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Explains the need, then opens the system screen for changing system settings for this
     * package. The answer comes back through onActivityResult with
     * MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST, while the request stays in the pending fields.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionArg = position;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app980307"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        };

        showPermissionRationale(message, listener, cancelListener);
    }

    /**
     * Before API 23 this permission is granted at install, so the check reports true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Both clears run right away so a second info request can start. The dialog work is posted to
     * the UI handler. With a real result the title becomes the item title, two line separators and
     * the song title (for example "A", blank line, "B"), and the stream section lists status,
     * listeners, peak, maximum and bitrate. A null or empty() result keeps only the item title.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfoResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    if (result != null && result != TrackInfoResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString((result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)))
                                .append(separator)
                                .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastFailedHtml.
     */
    private boolean hasNewTrackInfo(String audioItemUri) {
        return audioItemUri != null && !audioItemUri.equals(lastFailedHtml);
    }

    /**
     * Clears in-flight fetch state without touching the dialogs.
     */
    void resetTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * removeDialog drops the cached dialog instance, so the next showDialog builds a fresh one
     * through onCreateDialog.
     */
    void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Builds managed dialogs once per id until removeDialog. The progress dialog's cancel stops
     * the fetch and removes the dialog so the next request starts clean. The info dialog inflates
     * a new trackInfoView each time it is built, and OK or cancel clears showingTrackInfo so it is
     * not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final ProgressDialog progressDialog;
        if (id != TRACK_INFO_DIALOG_ID) {
            if (id != GETTING_TRACK_INFO_DIALOG_ID) {
                dialog = super.onCreateDialog(id);
            } else {
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
            }
        } else {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including the framework's redisplay of managed dialogs after
     * recreation, which is how a restored pendingTrackItem restarts its fetch. The progress dialog
     * starts one task by track kind, and the info dialog copies the stored texts into its views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != TRACK_INFO_DIALOG_ID) {
            if (id != GETTING_TRACK_INFO_DIALOG_ID) {
                return;
            }
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams are fetched by ItemFetchTask only when hasNewTrackInfo allows it.
                // Otherwise the empty result is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewTrackInfo(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        ItemFetchTask itemFetchTask = new ItemFetchTask(new TrackLookupListenerImpl(this, audioItem));
                        trackInfoTask = itemFetchTask;
                        itemFetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfoResult.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                final TrackInfoListener listener = new TrackInfoListenerImpl(this, audioItem);
                // Bundled assets are read through a file descriptor. openFd throws IOException for
                // a missing or compressed asset, and the catch clears the request and posts the
                // fallback runnable.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileUri = audioItem.uri;
                        // A restored dialog may come before the list.
                        String folderName = playlist != null ? playlist.folder : null;
                        // A folder of "music" and a uri of "a.mp3" open "music/a.mp3". A null or
                        // empty folder leaves the uri as is.
                        if (folderName != null && !"".equals(folderName)) {
                            fileUri = folderName + "/" + fileUri;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                            return;
                        }
                        return;
                    }
                }
                // Any other non-live track is read from its uri by StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            } else if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
                return;
            } else {
                return;
            }
        } else {
            // Fills the title with a fallback text when it is empty. Each of the five sections
            // (artist, album, year, stream, description) shows heading, divider line and text only
            // when its value is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lv = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lv = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lv = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lv = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lv = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the view has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Checks canWriteSettings itself rather than trusting resultCode. A grant continues into the
     * storage-permission step, but only when both pending fields are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST:
                if(canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                        handleStoragePermission(pendingPermissionRequest, pendingPermissionArg);
                    }
                } else {
                    // Write settings permission was not granted; drop the pending request.
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no TelephonyManager is available. PHONE_TYPE_NONE marks a device
     * without a voice radio.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * not the ringtone type on a non-phone device. Only then does it hand the item, the playlist
     * folder and the type to SetRingtoneService. Each failure shows its own toast.
     */
    private void setItemAsRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev794332.app980307.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev794332.app980307.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev794332.app980307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws for any other. The callers in this
     * class pass only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + String.valueOf(ringtoneType));
        }
        return label;
    }

    /**
     * Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY and every other state return false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A titled item gets its artist, album and year in parentheses, for example title "T" with
     * artist "A" and year "Y" gives "T (A, Y)", followed by the uri when it is shareable. An
     * untitled item falls back to its uri alone, and a null item to an empty title. The text is
     * always wrapped in listening_to.
     */
    private String buildShareText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                trackTitle = "";
                if (item.uri != null && item.uri.length() > 0) {
                    trackTitle = item.uri;
                }
            } else {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += item.artist;
                        if (hasAlbum) {
                            trackTitle += ", " + item.album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += item.album;
                        if (hasYear) {
                            trackTitle += ", " + item.year;
                        }
                    } else if (hasYear) {
                        trackTitle += item.year;
                    }
                    trackTitle += ")";
                }
                if (item.hasShareableUri()) {
                    trackTitle += (trackTitle.length() > 0 ? " " : "") + item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, trackTitle);
    }

    /**
     * Play sends the current index, or 0 without a playlist. Prev and next go through the service
     * only while it holds this list; otherwise they just move the local index and redraw the rows.
     * Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev794332.app980307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                Playlist.PlayMode playlistMode = getPlaylistModeOrDefault();
                if (playlistMode == Playlist.PlayMode.SEQUENTIAL) {
                    applyPlaylistMode(Playlist.PlayMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    applyPlaylistMode(Playlist.PlayMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev794332.app980307.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev794332.app980307.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved modes and carry the service's position into it; LOADED also saves it
     * back and refreshes playback UI. NOT_LOADED falls back to expanding from resources, and only
     * ERROR_EXPANDING changes the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no list or holds the list
                // this screen showed, meaning the service should follow the new one.
                boolean resetPosition = false;
                if (audioService != null) {
                    resetPosition = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.PlayMode playMode = getPlaylistModeOrDefault();
                Playlist curPlaylist = Audioplayer_1583353676_9acafea419_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    // Carry the service's current track and state over to the loaded playlist
                    transfer: {
                        Playlist oldPlaylist;
                        if (audioService != null && curPlaylist != null) {
                            oldPlaylist = audioService.getPlaylist();
                            if (oldPlaylist != null) {
                                Playlist.empty();
                                if (!oldPlaylist.contentEquals(playlist)) {
                                    if (!oldPlaylist.isSameAs(curPlaylist)) {
                                        // The service is playing an unrelated list, so it is left
                                        // alone: its state is not copied and the new list is not
                                        // handed to it.
                                        break transfer;
                                    }
                                    // The old index is kept when the item there is still the
                                    // service's current item. Otherwise the item is looked up in
                                    // the new list, first as an object and then by uri. Example:
                                    // an item moved from row 2 to row 5 gives 5; an item not found
                                    // gives -1, and the index is left as is.
                                    int newIndex = oldPlaylist.getCurrentIndex();
                                    if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                                        AudioItem track = audioService.getCurrentItem();
                                        if (track != null) {
                                            newIndex = curPlaylist.indexOf(track);
                                            if (newIndex == -1) {
                                                newIndex = curPlaylist.indexOf(track.uri);
                                            }
                                        } else {
                                            newIndex = -1;
                                        }
                                    }
                                    if (curPlaylist.isValidIndex(newIndex)) {
                                        curPlaylist.setCurrentIndex(newIndex);
                                    }
                                }
                                // Player state is copied whenever the service holds a list,
                                // including when contentEquals matched and the index mapping was
                                // skipped.
                                curPlaylist.playerState = audioService.getState();
                            }
                            // The service now plays from the new list, starting at position 0.
                            audioService.setPlaylist(curPlaylist);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshTrackList();
                    updateShuffleIcon(getPlaylistModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    // Saving right after loading writes back the list with the saved modes
                    // applied.
                    savePlaylistToService();
                    // resetPosition can only be true when audioService was non-null on entry, and
                    // nothing in between clears it.
                    if (resetPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // The elapsed time blinks when the service holds this list in the paused
                    // state.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy came back, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, except that the manager saves the list itself and
                // playback UI is not refreshed here. The spinner stops even when no playlist came
                // back.
                boolean resetPosition = false;
                if (audioService != null) {
                    resetPosition = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.PlayMode playMode = getPlaylistModeOrDefault();
                Playlist curPlaylist = Audioplayer_1583353676_9acafea419_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;

                    // Carry the service's current track and state over to the expanded playlist
                    transfer: {
                        Playlist oldPlaylist;
                        if (audioService != null && curPlaylist != null) {
                            oldPlaylist = audioService.getPlaylist();
                            if (oldPlaylist != null) {
                                Playlist.empty();
                                if (!oldPlaylist.contentEquals(playlist)) {
                                    if (!oldPlaylist.isSameAs(curPlaylist)) {
                                        break transfer;
                                    }
                                    int newIndex = oldPlaylist.getCurrentIndex();
                                    if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                                        AudioItem track = audioService.getCurrentItem();
                                        if (track != null) {
                                            newIndex = curPlaylist.indexOf(track);
                                            if (newIndex == -1) {
                                                newIndex = curPlaylist.indexOf(track.uri);
                                            }
                                        } else {
                                            newIndex = -1;
                                        }
                                    }
                                    if (curPlaylist.isValidIndex(newIndex)) {
                                        curPlaylist.setCurrentIndex(newIndex);
                                    }
                                }
                                curPlaylist.playerState = audioService.getState();
                            }
                            audioService.setPlaylist(curPlaylist);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshTrackList();
                    updateShuffleIcon(getPlaylistModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    if (resetPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpin();
            } else if ("com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise. Only ERROR_EXPANDING changes the UI, by stopping the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this screen's playlist, so playback of
     * another list never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev794332.app980307.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app980307.extra.PLAYER_TYPE", 0);

                // STATE must name a PlaybackState constant, since valueOf throws otherwise.
                // Preparing resets the progress and shows the pause button. Playing refreshes
                // everything. Paused shows play and starts blinking. Stopped resets progress and
                // clears the title unless it already reads no_track.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so per-row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app980307.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is missing. The position is
                // formatted with TimeFormat for the elapsed time label.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev794332.app980307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setElapsedTimeText(TimeFormat.format(newPosition));
                }
            } else if ("com.mivorio.dev794332.app980307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While stopped, a real title replaces a status that
                // is not no_track with a blank, so the bar does not show a stale name.
                String text = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped) && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev794332.app980307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev794332.app980307.broadcast.ERROR".equals(action)) {
                // Player errors replace the title text. A missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track entries with files on disk and with the player's
     * state, off the UI thread. It returns whether anything changed, so the rows are redrawn only
     * then. The activity field must be set before execute; cacheConnection does so.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audioplayer_1583353676_9acafea419 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only for an uncancelled run that changed something and a recycler
            // that still exists.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * With the player bound, each track is reconciled for pin and file, auto-downloads queued
         * tracks, demotes stale PLAYING or STREAMING entries to STOPPED, and marks the current
         * track. Without the player, only the pin and file step runs. Cancellation is checked
         * before each track.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            Playlist list = activity.playlist;
            if (list != null && activity.cacheService != null) {
                boolean cacheSettingsEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheWhenStreaming = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentPlaylist = list.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so trackIsCurrent is meant to stay false for every row.
                    AudioItem currentTrack = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    int i;

                    for (i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackIsCurrent = item.isSameAs(currentTrack);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // A file counts as cached only when caching is enabled, the
                                    // entry has a non-empty file name, and that file exists in the
                                    // cache folder. With caching disabled every pinned entry is
                                    // therefore unpinned.
                                    boolean cached = cacheSettingsEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean cached = cacheSettingsEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        // A DOWNLOADED entry whose file exists becomes pinned; one
                                        // whose file is gone drops to NONE. Either outcome counts
                                        // as a change.
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheItemState trackCacheState = cacheItem.state;
                                // Queued tracks start downloading only with auto-download on, and
                                // only when they are downloadable and not live streams.
                                if (    autoCacheWhenStreaming &&
                                        (trackCacheState == CacheItem.CacheItemState.QUEUED)) {
                                    // Auto-download if queued
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if (trackCacheState == CacheItem.CacheItemState.PLAYING ||
                                        trackCacheState == CacheItem.CacheItemState.STREAMING) {
                                    // Reset items marked as playing that are not the current track
                                    if (!currentPlaylist || !trackIsCurrent) {
                                        activity.cacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If this item corresponds to the item that
                            // is currently playing
                            if (currentPlaylist && trackIsCurrent) {
                                // The current track's entry mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped player
                                // leaves it as is.
                                if (activity.audioService.isPlaying()) {
                                    // If audio is playing, set state to playing or streaming
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    // If audio is paused, set state to paused
                                    activity.cacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = list.size();
                    int i = 0;

                    // i is advanced right after fetching the item, so the continue for an
                    // already-cached pinned entry still moves to the next track.
                    while (true) {
                        if (i >= count || isCancelled()) {
                            break;
                        }

                        AudioItem item = list.getItem(i);
                        ++i;
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cached = cacheSettingsEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        continue;
                                    }

                                    activity.cacheService.setPinned(uri, false);
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean cached =     cacheSettingsEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }
    }

    /**
     * Before the menu exists the request is stored in startProgressWhenReady, and
     * onCreateOptionsMenu starts it later. Otherwise the refresh item's action view becomes the
     * progress layout.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the stored request, so a menu created later does not start a spinner that was
     * already stopped.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. While the service holds
     * this list the bar is enabled, and a prepared track sets the maximum, position, times and, if
     * needed, the title. Otherwise every control is reset to the idle "no track" state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched again when the view was dropped, nothing was shown yet,
                    // or it still reads no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitleText(text);
                    }

                    int time = audioService.getCurrentPosition();
                    // -1 from the service means the position is unknown, shown as 0 and "0:00".
                    if (time != -1) {
                        seekBar.setProgress(time);
                        String elapsedTime = TimeFormat.format(time);
                        setElapsedTimeText(elapsedTime);
                    } else {
                        seekBar.setProgress(0);
                        setElapsedTimeText("0:00");
                    }
                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormat.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressUpdater then polls the position once per second and stops
                        // rescheduling itself when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list.
                        // Progress set from code never seeks.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String elapsedTime = TimeFormat.format(progress);
                                setElapsedTimeText(elapsedTime);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setElapsedTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
     * PlaylistManagerReceiver. The age limit is passed through unchanged.
     */
    private void loadSavedPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1583353676_9acafea419_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.FILENAME", "Audioplayer_1583353676_9acafea419_playlist.json");
        loadIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The manager's current playlist is set before the intent is sent, so the SAVE action writes
     * this screen's list to the json file.
     */
    private void savePlaylistToService() {
        Intent saveIntent = new Intent("com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1583353676_9acafea419_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.FILENAME", "Audioplayer_1583353676_9acafea419_playlist.json");
        Audioplayer_1583353676_9acafea419_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Shows the pause button while playing this activity's playlist, otherwise the play button
    private void setPlayButtonsVisible(boolean playing) {
        // Exactly one of the two buttons is visible. Pause needs both a playing flag and the
        // service holding this list.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connect, the UI is refreshed and the two playlists are reconciled. An empty or missing
     * service list receives this one. An equal list is adopted from the service, so both share one
     * instance with its index and state. A different non-empty list is left playing. Pending
     * auto-play runs afterwards.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) (((ServiceBinder) service).serviceRef.get());

            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist curPlaylist = audioService.getPlaylist();
                boolean sameList = false;
                if (curPlaylist != null) {
                    // A list of size 0 is treated like no list, so it is replaced instead of being
                    // compared.
                    if (curPlaylist.size() != 0) {
                        sameList = playlist.isSameAs(curPlaylist);
                    }
                }

                if (curPlaylist == null || curPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else if (sameList) {
                    playlist = curPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(curPlaylist);
                    }
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getPlaylistModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The cache file is switched and this player's cache data merged in before the reconciliation
     * task starts, so the task sees the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) (((ServiceBinder) service).serviceRef.get());
            cacheServiceBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audioplayer_1583353676_9acafea419_cache.dat");
            cacheUpdateTask = new PlaylistCacheTask();
            cacheUpdateTask.activity = Audioplayer_1583353676_9acafea419.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheControl = null;
        }
    };

    /**
     * Off (SEQUENTIAL) uses the accent tint and on (SHUFFLE) the full tint. Only the off states
     * reset the drawable.
     */
    private void updateShuffleIcon(Playlist.PlayMode playMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. Both repeating modes use the full tint, and OFF
     * uses the accent tint, so on and off can be told apart.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast so each new message replaces the one shown. Null or empty text shows
     * nothing.
     */
    private void showStatusToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached. A missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setElapsedTimeText(String text) {
        if (elapsedTimeView == null) {
            elapsedTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedTimeView != null) {
            elapsedTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so saved state and the no_track checks
     * still see the last title.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Each tick flips the elapsed time label between visible and invisible. It is started when
     * playback pauses and ended by stopBlinking, which leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (elapsedTimeView != null) {
                if (blinkOn) {
                    elapsedTimeView.setVisibility(View.VISIBLE);
                } else {
                    elapsedTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the player's position into the seek bar and elapsed label, and posts itself again
     * after 1000 ms only while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        String elapsedTime = TimeFormat.format(time);
                        setElapsedTimeText(elapsedTime);
                    } else {
                        seekBar.setProgress(time);
                        setElapsedTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Needs the elapsed label to have been looked up; without it the blinker is left running.
     */
    private void stopBlinking() {
        if (blinker != null && elapsedTimeView != null) {
            blinker.stop();
            elapsedTimeView.setVisibility(View.VISIBLE);
        }
    }

}
