/*
 * Runs the audio player screen. It shows a playlist in a RecyclerView, drives the bound
 * AudioService by starting it with action intents, and mirrors the service's state from local
 * broadcasts. The list comes from a separate playlist manager service: onCreate, onRestart and the
 * refresh item ask it to load a saved JSON copy or rebuild the list from resource arrays, and
 * PlaylistManagerReceiver adopts the manager's shared playlist when the answer arrives. Both
 * services are bound and all receivers registered in onStart, then released in onStop. Track info,
 * sound setting, sharing and cache actions hang off the per-row context menu and managed dialogs 2
 * and 3, and their pending state is kept in fields and in the bundle across recreation.
 */
package com.mivorio.dev794332.app980307;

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
import android.graphics.Color;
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
 * Audio player screen. It shows the playlist, drives the bound AudioService through intents and
 * gets playlist loading, expanding and saving from a separate playlist manager service whose
 * results come back by local broadcast. It also handles sharing, setting tracks as system sounds
 * and a track info dialog.
 */
public class Audioplayer_1583353636_9ec0833e83 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean logEnabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it whether this
     * activity can reach its parent under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1 and is resolved once through ResourceNames in onCreate. Both share paths pass
     * it to ResourceNames.getName to name this screen when no track text can be built.
     */
    int resourceId = -1;
    /**
     * Marks a ringtone request that is waiting for a permission step. pendingType is 1, 2 or 3
     * (ringtone, notification, alarm) and pendingPosition is the row index. Both are -1 when
     * nothing is waiting, and every path that finishes or abandons a request sets them back to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string to tell a status or error message from the idle placeholder, so updateControls and
     * the Stopped handler leave such a message in place.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * Tint for active controls and for shuffle and repeat when they are on. applyToolbarColor sets
     * it together with secondaryColor, the tint shuffle and repeat use when off.
     */
    private int primaryColor = ThemeUtils.DEFAULT_COLOR;
    /**
     * Last non-white swatch from onToolbarSwatchReady, used as the background of the controls bar.
     */
    private int toolbarSwatch;
    private int secondaryColor = ThemeUtils.DEFAULT_COLOR;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds when either one is set, so a bind still in flight is also released,
     * and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates one context menu entry and its handler in onContextItemSelected. The menu
     * and the handler both test it, so with a flag off the entry is not added and a selection in
     * that group does nothing.
     */
    private boolean contextRingtone = true;
    private boolean contextNotification = true;
    private boolean contextAlarm = true;
    private boolean contextShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Current phase of the blink. The blink runnable shows the time label when this is true, hides
     * it when false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the thread that creates the activity, so runnables posted from fetch callbacks run
     * where views and managed dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Null until onCreateOptionsMenu runs, and it stays null when the list is not manager-backed.
     * The refresh animation methods fall back to refreshPending while it is null.
     */
    private MenuItem refreshItem;
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. cacheBound first receives bindService's return value and
     * is set true again on connect, so onStop unbinds only after a bind that succeeded.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The list this screen shows. It is replaced as a whole when the manager delivers a list and
     * may be swapped for the service's own instance on connect, so a reference taken earlier can
     * go stale.
     */
    private Playlist playlist;
    /**
     * Created in onCreate. The list position is saved from it and restored to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioCacheControl cacheControl;
    /**
     * Request to play the first track once both the list and a service reference exist.
     * rebuildAdapter or onServiceConnected, whichever gets there first, consumes it.
     */
    private boolean shouldAutoStart;
    private boolean refreshPending;
    /**
     * True for a manager-backed list. onCreateOptionsMenu keeps the refresh item only then, and
     * the value is saved in the bundle so a recreated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    private boolean retainingForConfig;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. When it is true, the list
     * goes through the playlist manager: onRestart reloads or re-expands it and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Content view of dialog 2, inflated anew each time onCreateDialog builds that dialog.
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is restored from the bundle,
     * reset to 0 for a fresh result, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 should show filled info. showTrackInfo sets it just before
     * showDialog(2), the dialog's OK button and cancel clear it, and it is saved as
     * ShowingTrackInfo.
     */
    boolean trackInfoShown;
    /**
     * Text for the sections of dialog 2, written by fillTrackInfo and restored from the bundle.
     * onPrepareDialog hides every section whose text is null or empty, except the title.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    /**
     * The fetch started for dialog 3, if any. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and set to null once a result reaches showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is wanted; non-null means a fetch for dialog 3 is wanted or running. It is
     * cleared when a result arrives, when the progress dialog is cancelled, and in onDestroy.
     */
    AudioItem trackInfoItem;
    String infoDescription;
    /**
     * Uri of a live stream whose lookup failed. isNewHtml compares item uris with it, so a
     * matching stream shows empty info at once instead of being fetched again. volatile makes a
     * write from another thread visible here.
     */
    volatile String lastFailedHtml;
    private int lastRotation = -1;
    /**
     * Created each time the cache service connects, then cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, or -1 when there is none.
     * Whichever of rebuildAdapter and onServiceConnected first has both the list and the service
     * consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1583353636_9ec0833e83_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Overridden with an empty body that does not call super, so the superclass's handling of this
     * callback never runs for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters here. The bundle is read before the playlist request because trackInfoShown
     * and trackInfoItem decide the maximum age passed to scheduleLoad, and the controls are tinted
     * last, after the stub has been inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onStart runs, since onStart and onStop register and unregister every receiver
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audioplayer_1583353636_9ec0833e83_activity_title);
        // The controls bar is inflated into the stub. If nothing inflates, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated root with the id it has in its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields. setPlayPauseVisible repeats the same
        // lookup if they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // The other buttons are not kept in fields. Each one is wired to this activity and told
        // apart by view id in onClick.
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler. Unlike the buttons it is used without a null
        // check, and playTrack and updateControls also rely on recyclerView being set.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once. It names this screen in share text when no track text is available.
        if (resourceId == -1) {
            resourceId = ResourceNames.getNameResId(this);
        }
        // Stays false unless the bundle shows the info dialog open or a fetch in progress.
        boolean shouldActivateList = false;
        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog or a fetch in progress lowers the maximum age passed for the
            // saved playlist below.
            shouldActivateList = trackInfoShown;
            // Read whether or not it was null at save time, since onSaveInstanceState always
            // writes this key.
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means dialog 3 was fetching when the state was saved; the re-created
            // dialog's preparation reads it back from this field.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                shouldActivateList = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is absent, which happens when the info dialog was not
            // showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores a spinner that was running. onCreateOptionsMenu starts it once the refresh
            // item exists.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // A recreated screen does not take the launch's track again.
        if ((intent != null) && (savedInstanceState == null)) {
            // -1 means the launch asked for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create; only autoPlayTrack carries a launch request forward.
        shouldAutoStart = false;
        // When the manager is already loading or expanding, no new request is made. The result
        // arrives through PlaylistManagerReceiver, which is registered in onStart.
        if (!Audioplayer_1583353636_9ec0833e83_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1583353636_9ec0833e83_track_types, R.array.Audioplayer_1583353636_9ec0833e83_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved copy may be up to 24 hours old. When track info is being
                // shown or fetched, 0 is passed instead.
                long maxAgeMillis = !trackInfoShown && !shouldActivateList ? DateUtils.DAY_IN_MILLIS : 0L;
                // The manager's answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver, and NOT_LOADED leads on to expandPlaylist.
                scheduleLoad(maxAgeMillis);
            } else {
                // A list that does not need the manager is built here synchronously, with the same
                // id, trigger, modes and owner class that expandPlaylist sets, so both routes
                // describe the list the same way.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1583353636_9ec0833e83/playlist_3";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Audioplayer_1583353636_9ec0833e83_track_files,
                        R.array.Audioplayer_1583353636_9ec0833e83_track_titles,
                        R.array.Audioplayer_1583353636_9ec0833e83_track_descriptions,
                        R.array.Audioplayer_1583353636_9ec0833e83_track_types);
                tracksExpander.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
                tracksExpander.playMode = getPlayMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                // In onCreate audioService is always null, so rebuildAdapter only sets up the
                // adapter and the scroll position, and autoplay waits for onServiceConnected.
                playlist = tracksExpander.build();
                rebuildAdapter();
            }
        } else {
            // After a recreation, the flags restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1583353636_9ec0833e83_track_types, R.array.Audioplayer_1583353636_9ec0833e83_track_files);
                needRefreshAction = playlistExpandable;
            }
            // already loading/expanding
            if (Audioplayer_1583353636_9ec0833e83_PlaylistManager.isExpanding(this)) {
                // Before the options menu exists this only sets refreshPending, and
                // onCreateOptionsMenu starts the spinner when it finds the refresh item.
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // White means "use the theme's toolbar text colour". onToolbarSwatchReady may recolour the
        // controls later.
        this.applyToolbarColor(Color.WHITE);
    }

    /**
     * Tints the playback controls. Color.WHITE selects the theme's toolbar text colour; any other
     * value is used directly. Shuffle and repeat get the secondary colour, which the icon updaters
     * also use for the off state.
     */
    private void applyToolbarColor(int swatchColor) {
        // With a white swatch and no toolbar_theme attribute, primaryColor keeps its previous
        // value, which is DEFAULT_COLOR on the first call.
        if (swatchColor == Color.WHITE) {
            int textThemeId = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
            if (textThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textThemeId));
            }
        } else {
            primaryColor = swatchColor;
        }
        // secondaryColor equals primaryColor unless the toolbar theme supplies a secondary text
        // colour derived from it.
        secondaryColor = primaryColor;
        int textThemeId = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
        if (textThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, textThemeId), primaryColor);
        }
        // Every control is optional, and a missing id is simply skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        titleTextView = (TextView) findViewById(R.id.time_current);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        titleTextView = (TextView) findViewById(R.id.time_total);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
    }

    /**
     * A white swatch leaves the controls background unchanged. The title colour recolours the
     * controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != Color.WHITE) {
            // Stored only for non-white swatches, so a later white swatch leaves the last
            // background in place.
            toolbarSwatch = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatch);
            }
        }
        this.applyToolbarColor(titleColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        // if the audio service isn't already bound, bind it to this activity.
        if ((!serviceBound) && (!serviceBinding)) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed. The connection arrives later in
            // audioConnection, and until then audioService stays as it was.
            Intent serviceIntent = new Intent("com.mivorio.dev794332.app980307.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a bind that fails is tried again on
            // the next start.
            cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // register our broadcast receivers if we haven't already
        if (audioReceiver == null) {
            // These five actions are matched by string in AudioServiceReceiver, and the strings
            // must stay identical in both places.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev794332.app980307.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev794332.app980307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev794332.app980307.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev794332.app980307.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev794332.app980307.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // SetRingtoneService's two result actions, both routed to SetRingtoneReceiver.
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev794332.app980307.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev794332.app980307.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // The manager's result actions. PlaylistManagerReceiver compares against the same
            // strings.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Runs before the service connects and leaves the controls idle until onServiceConnected
        // updates them.
        this.updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists are refreshed on return. EXPANDED status starts a fresh
        // expand; SAVED loads the saved copy if it is no older than 24 hours.
        if (playlistExpandable) {
            AdHelper.reset();
            // readStatus gives the manager's last recorded status. Any status other than EXPANDED
            // or SAVED leaves the current list untouched.
            PlaylistStatus status = Audioplayer_1583353636_9ec0833e83_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                scheduleLoad(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved every time the screen leaves the foreground.
        this.saveListPosition();
        retainingForConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The current list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && (!Audioplayer_1583353636_9ec0833e83_PlaylistManager.isSavingOrExpanding(this))) {
            requestSave();
        }
        // Cancelling makes doInBackground stop at its next per-track isCancelled check and makes
        // onPostExecute skip the list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Also unbinds when only serviceBinding is set, which covers a bind still waiting for its
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Receivers are unregistered and set to null, so the null checks in onStart register fresh
        // ones next time.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again later. Clearing trackTitleView also lets updateControls
        // replace the title with the service's text, and clearing seekBar stops positionUpdater
        // from rescheduling itself.
        trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        // onServiceConnected starts it again on return.
        this.stopBlink();
    }

    @Override
    public void onDestroy() {
        // Stops a running info fetch and drops the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation for a configuration change; onPause clears it again.
        retainingForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is saved only while the info
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Written only while a fetch is wanted. onCreate reads a missing key as null, meaning no
        // fetch.
        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedState.putString("LastBad7Html", lastFailedHtml);
        savedState.putBoolean("ShowingTrackInfo", trackInfoShown);
        if (trackInfoShown && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Taken from the live view at save time, so the restored dialog scrolls back to
                // where it was.
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", infoTitle);
        savedState.putString("TrackInfoAlbum", infoAlbum);
        savedState.putString("TrackInfoArtist", infoArtist);
        savedState.putString("TrackInfoYear", infoYear);
        savedState.putString("TrackInfoShoutcast", infoShoutcast);
        savedState.putString("TrackInfoDescription", infoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards. The expander settings travel through the shared playlist and the resource ids
     * through the intent. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1583353636_9ec0833e83_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1583353636_9ec0833e83/playlist_3";
        expander.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
        expander.playMode = getPlayMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1583353636_9ec0833e83_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent
                .putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1583353636_9ec0833e83_track_files)
                .putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1583353636_9ec0833e83_track_titles)
                .putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1583353636_9ec0833e83_track_descriptions)
                .putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1583353636_9ec0833e83_track_types)
                .putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.FILENAME", "Audioplayer_1583353636_9ec0833e83_playlist.json")
                .putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner stops when PLAYLIST_EXPANDED arrives or when an ERROR broadcast reports
        // ERROR_EXPANDING.
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll position and handles a pending autoplay request. It does nothing before the
     * RecyclerView exists.
     */
    private void rebuildAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed twice, as track click listener and track menu listener,
            // matching the two adapter interfaces it implements.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1583353636_9ec0833e83));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved, each
        // time the list is rebuilt.
        this.restoreListPosition();
        // Autoplay needs both the list and the bound service. If the service connects later,
        // onServiceConnected handles the request instead.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Starts playback only when the service is stopped, or paused on a different list.
                // A service that is already playing, or paused on this same list, is left as it
                // is.
                if (audioService.isStopped() || (audioService.isPaused() && (!sameList))) {
                    playTrack(autoPlayTrack);
                }
                // The one-shot track request from the launch intent is consumed even when playback
                // was not started.
                autoPlayTrack = -1;
            } else if (shouldAutoStart) {
                // Same state rule as the autoplay branch above, but starting at the first track.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!sameList))) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so shouldAutoStart is left untouched.
                return;
            }
            shouldAutoStart = false;
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // A negative index means no row, so the click is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects a track in the activity's list, hands the list to the service and starts playback
     * there. If the adapter has no item at that position or the service is not bound, only the
     * selection changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView must already exist; this lookup has no null check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            // startPosition 0 and resume turned off are set before the play intent is sent, the
            // same preparation the pause, stop and restart context actions use.
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            // Action and class both come from the service instance, so the intent reaches
            // whichever service class is bound.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev794332.app980307.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Cleared so the next updateControls writes the new track's title.
            trackTitleView = null;
            // When not yet bound, binding here lets onServiceConnected refresh the controls.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE. The list position lives in the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev794332.app980307.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Sets a repeat mode on the service and on the activity's list, updates the icon, stores the
     * mode as REPEAT_MODE and shows an optional toast. The preference is written even when neither
     * the service nor the list exists, and since getRepeatMode reads the preference first, it
     * returns this mode from then on.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle setting to both the activity's and the service's playlist. It then
     * updates the icon, persists the mode under PLAYLIST_MODE and shows the optional toast.
     */
    private void applyPlayMode(Playlist.PlayMode mode, String message) {
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                // Shuffling runs every time SHUFFLE is applied, even if shuffle was already on, so
                // each press reorders the list again.
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playMode = mode;
            // The service list is reshuffled only when its order differs from the activity's list.
            // When both refer to the same instance, hasSameOrder is true and the list is shuffled
            // only once.
            if ((mode == Playlist.PlayMode.SHUFFLE) && ((playlist == null) || (!serviceList.hasSameOrder(playlist)))) {
                serviceList.shuffle();
            }
        }
        this.updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Order of sources: the stored preference, then the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // For example, with REPEAT_MODE stored as ALL_TRACKS the playlist's own mode is never
        // consulted. The later branches matter only when getSavedRepeatMode returns null.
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
        return (repeatMode);
    }

    /**
     * Same source order as getRepeatMode: the stored preference, then the playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.PlayMode getPlayMode() {
        Playlist.PlayMode playMode = getSavedPlayMode();
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.playMode;
            } else if (audioService != null) {
                playMode = audioService.getPlayMode();
            } else {
                playMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return (playMode);
    }

    /**
     * With OFF as the default, this returns null only when getPrefs returns null. A stored name
     * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return (repeatMode);
    }

    /**
     * Same rule as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.PlayMode getSavedPlayMode() {
        Playlist.PlayMode playMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playMode = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }
        return (playMode);
    }

    /**
     * Reads listIndex from this activity's own preferences, which gives 0 when it was never saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stored in this activity's own preferences, separate from the file holding the mode settings.
     * NO_POSITION, when no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    // The player state name and the current index are stored only when a list
                    // exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Pins the share item with an explicit icon when sharing is enabled; otherwise the item is
        // taken out of the menu.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when the list can be expanded. A spin requested before the menu
        // existed starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                this.startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the current mode; any play mode other than SEQUENTIAL
        // checks "on".
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlayMode mode = getPlayMode();
                MenuItem checkItem = shuffleMenu
                        .findItem(mode == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkItemId;
                // ONE_TRACK and ALL_TRACKS each map to their own submenu item; OFF and any other
                // value check repeat off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = repeatMenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true. Cases that want the superclass to see the item too set it to false.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop goes through the service only when a service reference exists; otherwise
                // the item is still reported as handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                this.applyPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
                // The mode change is applied and the selection still goes on to the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.applyPlayMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // -1 is the list's no-selection index, so the toast covers both a missing list and
                // a list with no current track.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share: {
                String shareText = "";
                // Share text order of preference: the service's now-playing title plus a shareable
                // uri, then the selected track's description, then this screen's own name.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder does not count as a real title.
                    boolean haveTitle = (trackTitle != null) && (trackTitle.length() > 0)
                            && (!trackTitle.equals(getString(R.string.no_track)));
                    if (haveTitle) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        // For example, title "Song" with a shareable uri gives the listening_to
                        // text for "Song", then a space, then the uri.
                        shareText += trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // describeItem already wraps its text in listening_to, so the screen-name
                    // fallback below runs only if that produces an empty string.
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String textValue = ResourceNames.getName(Audioplayer_1583353636_9ec0833e83.this, resourceId);
                    shareText = getString(R.string.listening_to, textValue);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first so rebuildAdapter can restore it once the
                // expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        // Short-circuit: the superclass sees only items this switch left unhandled.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service reference exists and its list isSameAs the activity's list. Prev,
     * next, seeking, the controls and the broadcast receiver all switch between service and local
     * behaviour on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position produces an empty context menu.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // These group ids must match the cases in onContextItemSelected: 6 is track info,
                // 1 ringtone, 2 notification, 3 alarm and 4 share. The item id is the row
                // position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Without an item there is no info entry, but the sound and share entries are
                // still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device that canSetRingtone accepts.
            if (contextRingtone && canSetRingtone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track index as the item id and the action as the group id. An id
        // of -1 goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 and 6 are added by onCreateTrackContextMenu; groups 11 to 19 are also
        // handled here.
        switch (item.getGroupId()) {
            case 1:
                if (contextRingtone) {
                    // The settings-write check comes first, and requestRingtone then checks
                    // storage permission, so one request can go through both permission flows
                    // before the sound is set.
                    if (canWriteSettings()) {
                        requestRingtone(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (contextNotification) {
                    if (canWriteSettings()) {
                        requestRingtone(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (contextAlarm) {
                    if (canWriteSettings()) {
                        requestRingtone(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (contextShare) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String shareText = describeItem(trackItem);
                            // Same screen-name fallback as the options-menu share.
                            if (shareText.length() == 0) {
                                String textValue = ResourceNames.getName(Audioplayer_1583353636_9ec0833e83.this, resourceId);
                                shareText = getString(R.string.listening_to, textValue);
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // share stays null when the list or the item is missing, and a toast has
                    // already explained why.
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // onPrepareDialog for id 3 reads trackInfoItem to start the fetch, so it
                        // must be set before showDialog.
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams can be downloaded with
                    // autoplay.
                    if ((trackItem != null) && trackItem.isDownloadable() && (!trackItem.type.isLiveStream())) {
                        // Each download gets fresh request codes from IdGenerator. With flags 0,
                        // getService returns an existing matching PendingIntent without updating
                        // its extras, so a reused code could carry an earlier track index into the
                        // autoplay intent.
                        int requestCode = IdGenerator.next();
                        Playlist newPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev794332.app980307.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev794332.app980307.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYER_TYPE", 0);
                        if (newPlaylist != null) {
                            // Besides the track index and player type, the play intent carries the
                            // list id, the manager's action prefix and, below, a PendingIntent
                            // that starts the manager's load of the saved JSON file.
                            playIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYLIST_ID", newPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1583353636_9ec0833e83_PlaylistManager.getActionPrefix());
                        // A null or empty title is left out of the intent.
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev794332.app980307.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audioplayer_1583353636_9ec0833e83_PlaylistManager.createLoadIntent(this, "Audioplayer_1583353636_9ec0833e83_playlist.json");
                        playIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev794332.app980307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if ((trackItem != null) && trackItem.isDownloadable() && (!trackItem.type.isLiveStream())) {
                        // Download without autoplay: through a bound cache service if there is
                        // one, otherwise by a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev794332.app980307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent route for it.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both play the chosen row.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    // Pause, stop and restart act only when this row is the current track of the
                    // list the service is playing; otherwise nothing happens.
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex));
                    if (playingThis) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex));
                    if (playingThis) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Restart resets the saved resume position to 0. For the playing track it also
                // seeks the service to the start; for any other track only the cache record
                // changes, which needs the bound cache service.
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex));
                    if (playingThis) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }
                    }
                    // The whole adapter is redrawn only when a saved position was actually reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // Deletion goes through a bound cache service, or through a DELETE intent
                        // when none is bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev794332.app980307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Menu.NONE and any unlisted group go to the superclass.
            case Menu.NONE:
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as consumed, even when a guard skipped the action.
        return true;
    }

    /**
     * Stores the request in pendingType and pendingPosition because both permission paths finish
     * in a later callback. ringtoneType is 1 for ringtone, 2 for notification and 3 for alarm, and
     * it doubles as the permission request code that onRequestPermissionsResult maps back.
     */
    private void requestRingtone(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingPosition = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // provide an additional rationale to the user
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the ringtone type here, so the request
                                // code is again 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audioplayer_1583353636_9ec0833e83.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale drops the pending request.
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                // The rationale dialog comes first, and the permission request is made only from
                // its positive button.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        positiveListener, cancelListener);
                return;
            }
            // request permission. Result is returned in onRequestPermissionsResult callback.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    ringtoneType);
            return;
        }
        // permission has been granted, continue as usual
        switch (ringtoneType) {
            case 1:
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the direct path so a later permission callback cannot reuse a stale track.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * the back key and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestRingtone, and the saved position decides which
        // track is set. Any other code goes to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is dropped whatever the outcome, so a denied request is not retried
        // automatically.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Sends the user to the system screen for the settings-write permission. The pending type and
     * position are kept until onActivityResult receives request code 50.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingPosition = trackIndex;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page for this app's package.
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app980307"));
                        // Request code 50 is the one onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                positiveListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Below API 23 this permission is granted at install time, so there is no runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the in-progress markers so a new request can start. The dialog switch is posted to
     * the handler, which was created with the activity on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfoResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            Runnable uiFromTask = new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    // Runs on the handler's thread after the progress dialog is removed, so the
                    // fields are filled before showDialog prepares dialog 2.
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    // Must be true before showDialog, because onPrepareDialog fills the view only
                    // when it is set.
                    trackInfoShown = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            };
            handler.post(uiFromTask);
        }
    }

    /**
     * Builds the text for dialog 2 from an item and an optional stream result. The title always
     * starts with the item's title and the description always comes from the item; the result only
     * adds the song line and the server status block.
     */
    private void fillTrackInfo(AudioItem item, TrackInfoResult result) {
        // This is a reference comparison: only null or the exact object returned by
        // TrackInfoResult.empty() counts as no data.
        if ((result != null) && (result != TrackInfoResult.empty())) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // For example, title "Radio" and song "Hit" give "Radio", a blank line, then
                // "Hit".
                infoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                infoTitle = item.title;
            }
            // A non-zero serverStatus shows as online. The five lines are joined with the platform
            // line separator.
            infoShoutcast = getString(result.serverStatus != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            infoTitle = item.title;
            infoShoutcast = "";
        }
        // Cleared so values from a previously shown track do not remain. Empty values hide their
        // section in onPrepareDialog.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * False for a null uri, so a null uri is never fetched. Any other uri counts as new unless it
     * equals lastFailedHtml, which includes every case where lastFailedHtml is null.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastFailedHtml);
    }

    /**
     * Clears the same two fields as the start of showTrackInfo, marking that no fetch is running.
     */
    void resetTrackInfoRequest() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Only resets the dialog scroll offset, so the next info dialog opens at the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Removing dialog 2 makes the next showDialog(2) run onCreateDialog again, which inflates a
     * fresh trackInfoView.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * These are managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown
     * while info is fetched. The activity re-creates managed dialogs after a configuration change,
     * which is why the fetch state is saved in the bundle.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // trackInfoView is replaced each time dialog 2 is created. onPrepareDialog and
                // onSaveInstanceState always read the current one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing clears the flag, so onPrepareDialog stops filling the
                                // view and the dialog is no longer saved as showing.
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShown = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                // Indeterminate, so it shows activity rather than a percentage.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the fetch and removes the
                        // dialog so it is not re-created.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section is shown only when its text is non-empty. Otherwise its heading,
                // divider line and text are all hidden.
                if (trackInfoShown && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title falls back to track_has_no_title. Unlike the other
                        // sections, the title is always visible.
                        if ((infoTitle != null) && (infoTitle.length() > 0)) {
                            titleTextView.setText(infoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when the description section
                            // is visible.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout. trackInfoScrollY comes
                                // from onSaveInstanceState, or is 0 for a fresh result.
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Runs every time dialog 3 is prepared, including when it is re-created after
                // rotation from the saved trackInfoItem, so the fetch starts again.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastFailedHtml is not fetched again;
                        // empty info is shown at once.
                        if (this.isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            ItemFetchTask fetchTask = new ItemFetchTask(new Audioplayer_1583353636_9ec0833e83_TrackLookupListener(this, item));
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfoResult.empty());
                        }
                    } else {
                        // Non-live items take one of two routes: an asset is opened as an
                        // AssetFileDescriptor for AssetInfoTask, and anything else goes by uri to
                        // StreamInfoTask. Both report to the same TrackInfoListener.
                        trackInfoItem = item;

                        TrackInfoListener listener = new Audioplayer_1583353636_9ec0833e83_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String itemFile = item.uri;
                                // A restored dialog may come before the list.
                                String filesFolder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. Folder "audio"
                                // and file "a.mp3" open "audio/a.mp3"; a null or empty folder uses
                                // the file name alone.
                                String itemPath = (filesFolder != null) && (!"".equals(filesFolder)) ?
                                        filesFolder + "/" + itemFile : itemFile;
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(itemPath)});
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the request state, and
                                // then a fallback runnable for the item is posted to the handler.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1583353636_9ec0833e83_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audioplayer_1583353636_9ec0833e83_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; the permission is checked again directly. When it is
        // granted, the stored request continues into requestRingtone, which may still ask for
        // storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingPosition != -1)) {
                    requestRingtone(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        // super always runs, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canSetRingtone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE devices are excluded,
        // which hides the ringtone entry and blocks TYPE_RINGTONE in setAsRingtone.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound. It shows a
     * toast instead when external storage is not mounted, there is no playlist or valid item, the
     * item is a live stream, or a ringtone is requested on a device without a phone.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String errorMsg = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An index of -1 or one out of range gives no item and the could-not-get toast, so
                // a cleared pendingPosition ends here.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        errorMsg = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                    } else {
                        // Notification and alarm sounds are still allowed on such devices.
                        if ((!canSetRingtone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            errorMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev794332.app980307.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev794332.app980307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev794332.app980307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            // SetRingtoneReceiver is registered for this service's RINGTONE_SET
                            // and ERROR broadcasts.
                            this.startService(ringtoneIntent);
                        }
                    }
                } else {
                    errorMsg = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                errorMsg = getString(R.string.error_no_playlist);
            }
        } else {
            errorMsg = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
        }
        if (errorMsg != null) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return (typeName);
    }

    /**
     * Only the fully mounted state counts; read-only media fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Empty strings count as absent for every field, so they add neither text nor separators.
     */
    private String describeItem(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // For example, title "Song", artist "Band" and year "1999" give "Song (Band,
                // 1999)". A shareable uri is appended after a space, and without a title the uri
                // is used alone.
                if (haveArtist || haveAlbum || haveYear) {
                    shareText = trackTitle + " (";
                    if (haveArtist) {
                        shareText += artist;
                        if (haveAlbum) {
                            shareText += ", " + album;
                        }
                        if (haveYear) {
                            shareText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        // Title "Song" with only album "LP" gives "Song (LP)"; album "LP" and year
                        // "2001" with no artist give "Song (LP, 2001)".
                        shareText += album;
                        if (haveYear) {
                            shareText += ", " + year;
                        }
                    } else if (haveYear) {
                        shareText += year;
                    }
                    shareText += ")";
                } else {
                    shareText = trackTitle;
                }
                if (item.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                String fromUri = item.uri;
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    shareText = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to text, including when nothing else was
        // found.
        shareText = getString(R.string.listening_to, shareText);
        return (shareText);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's list to the service and starts at the current index, or at
            // 0 when there is no list.
            if (R.id.play == id) {
                if (audioService != null) {
                    // Play hands over the activity's list even when the service was playing
                    // another one. Unlike playTrack, resume is not turned off here.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A list with no selection sends its current index as is, and that index can
                    // be -1.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev794332.app980307.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev794332.app980307.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (R.id.pause == id) {
                // Pause acts on whatever the service is playing, not only on this list.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (R.id.stop == id) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (R.id.prev == id) {
                // Prev and next go through the service only when it is playing this list.
                // Otherwise the selection moves within the list without starting playback.
                if (this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        // The adapter is redrawn in full so the moved selection shows.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (R.id.next == id) {
                if (this.isPlayingThisPlaylist()) {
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
            } else if (R.id.indicator_shuffle == id) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle always switches to
                // the other state.
                Playlist.PlayMode playMode = getPlayMode();
                if (playMode == Playlist.PlayMode.SEQUENTIAL) {
                    this.applyPlayMode(Playlist.PlayMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.applyPlayMode(Playlist.PlayMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (R.id.indicator_repeat == id) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * If the menu item does not exist yet, the request is remembered in refreshPending and
     * onCreateOptionsMenu starts it. refreshPending also survives recreation through the bundle.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // The progress layout replaces the refresh icon as the item's action view while the
            // manager works.
            refreshItem.setActionView(R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clearing refreshPending also cancels a spin that was requested before the menu existed.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * The controls are live only when the bound service is playing this activity's list. Otherwise
     * the seek bar is disabled, times read 0:00 and the title shows the no-track text.
     */
    private void updateControls() {
        // Looked up again on each call because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (this.isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar range is the service's duration, and progress and seekTo use
                    // that same scale.
                    seekBar.setMax(audioService.getDuration());
                    // Don't overwrite the status message
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int current = audioService.getCurrentPosition();
                    // -1 means the service has no position yet.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormat.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormat.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second positionUpdater while playing.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call. A drag seeks the service only while it
                // plays this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            Audioplayer_1583353636_9ec0833e83.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Pause is shown only while the service reports playing.
                this.setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.setPlayPauseVisible(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.stopBlink();
                // The list is redrawn as well whenever the controls go idle.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Requests a load of the saved list file. maxAgeMillis is passed on unchanged as
     * MAX_AGE_MILLISECS.
     */
    private void scheduleLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager.action.LOAD", null, this, Audioplayer_1583353636_9ec0833e83_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.FILENAME", "Audioplayer_1583353636_9ec0833e83_playlist.json");
        // For example, DAY_IN_MILLIS passes 86,400,000, and a restored info state passes 0.
        loadIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The list is published through setCurrentPlaylist before the service starts, since the SAVE
     * intent carries only the file name.
     */
    private void requestSave() {
        Intent saveIntent = new Intent("com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager.action.SAVE", null, this, Audioplayer_1583353636_9ec0833e83_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.FILENAME", "Audioplayer_1583353636_9ec0833e83_playlist.json");
        Audioplayer_1583353636_9ec0833e83_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Pause is shown only when playing and the service's list is this one.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        // Looked up again if the fields are still null.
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

    private void updateShuffleIcon(Playlist.PlayMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                // In shuffle mode only the tint changes; the icon is kept.
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    // Going back to SEQUENTIAL resets the drawable as well as the tint.
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the plain icon and differ only
     * in tint: primary for on, secondary for off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing several.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time and title views are cached in fields after the first successful lookup.
     */
    private void setTotalTime(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists yet, so onSaveInstanceState still saves
     * the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * If timeCurrent was never looked up, the timer is not stopped either.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (timeCurrent != null)) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started for the Paused state, and when a paused service is found on connect or after a list
     * load.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * False without a bound cache service or a non-empty file name.
     */
    private boolean isCachedFilePresent(String fileName) {
        // Checks on the file system the path the cache service reports. This is disk I/O, and it
        // is called from CacheSyncTask's background work.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Used for the Stopped state. It zeroes the seek bar and the current time but leaves the total
     * time.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads both modes through the preference-first lookups, so the icons follow the saved
     * settings.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getPlayMode());
        updateRepeatIcon(getRepeatMode());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev794332.app980307.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev794332.app980307.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. The loaded or expanded list is handed over through
     * the manager's shared playlist, not inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before playlist is replaced below, because it compares the
                // service's list with the old one. It is true when the service has no list yet or
                // holds this activity's list; a service holding another list is not handed the new
                // one.
                boolean useSharedPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                // Captured first because getRepeatMode and getPlayMode can fall back to reading
                // the current playlist, which is about to be replaced.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlayMode currentPlayMode = getPlayMode();
                // getCurrentPlaylist returns the manager's shared list; when it is null, the
                // broadcast changes nothing.
                Playlist sharedPlaylist = Audioplayer_1583353636_9ec0833e83_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playMode = currentPlayMode;
                    // playlist already refers to the new list here, so the contentEquals test
                    // inside syncServicePlaylist compares the service's list with the loaded one,
                    // not with the list being replaced.
                    syncServicePlaylist(playlist);
                    rebuildAdapter();
                    updateModeIndicators();
                    // The freshly loaded list is written back through the manager straight away.
                    requestSave();
                    // syncServicePlaylist may already have set the same list. This call also
                    // resets startPosition for an eligible service.
                    if (useSharedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A paused service gets its blink back after the list swap.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, with the condition computed before
                // playlist changes.
                boolean useSharedPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlayMode currentPlayMode = getPlayMode();
                Playlist sharedPlaylist = Audioplayer_1583353636_9ec0833e83_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playMode = currentPlayMode;
                    syncServicePlaylist(playlist);
                    rebuildAdapter();
                    updateModeIndicators();
                    if (useSharedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends the spinner started by expandPlaylist whether or not a shared playlist was
                // delivered. Unlike the loaded case, no save is requested here, because the expand
                // request already asked the manager to save after expanding.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev794332.app980307.Audioplayer_1583353636_9ec0833e83.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev794332.app980307.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only a failed expand stops the refresh spinner;
                    // load and save errors change nothing here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
     * Connection for AudioService. On connect it updates the controls, reconciles the service's
     * list with this screen's, and handles a pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // the binder holds a reference to the bound service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // From here both serviceBound and serviceBinding are true until onStop resets them, so
            // onStart does not bind a second time.
            serviceBound = true;
            // updateControls runs before the lists are reconciled, so isPlayingThisPlaylist sees
            // the activity's list as it was before any swap.
            updateControls();
            if ((audioService != null) && (isPlayingThisPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or with an empty one, is given this activity's playlist.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // When the service holds the same list, the activity adopts the service's
                    // instance, so both sides and the adapter share one object.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // The requested track starts as soon as the service connects, whatever the
                // service's current state. Both autoplay markers are then cleared so
                // rebuildAdapter does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoStart = false;
                } else if (shouldAutoStart) {
                    playTrack(0);
                    shouldAutoStart = false;
                }
            }
            // Icons are refreshed last, after any list swap.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Maps AudioService broadcasts onto the controls: state changes, position ticks, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service is unbound or playing a different list, so
            // playback from elsewhere does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev794332.app980307.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app980307.extra.PLAYER_TYPE", 0);
                // valueOf throws on a state name that is not a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows pause at once, before playback starts, and zeroes the
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audioplayer_1583353636_9ec0833e83.this.setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audioplayer_1583353636_9ec0833e83.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateControls picks up the duration and, while the service is playing,
                        // restarts the position updater.
                        Audioplayer_1583353636_9ec0833e83.this.updateControls();
                        Audioplayer_1583353636_9ec0833e83.this.setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts the blink.
                        Audioplayer_1583353636_9ec0833e83.this.setPlayPauseVisible(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetPosition();
                        Audioplayer_1583353636_9ec0833e83.this.setPlayPauseVisible(false);
                        stopBlink();
                        // Don't overwrite the status message
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            Audioplayer_1583353636_9ec0833e83.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app980307.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks are dropped while the seek bar has not been looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app980307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Audioplayer_1583353636_9ec0833e83.this.setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev794332.app980307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message. While stopped with another status already
                // shown, "" is written instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    // don't replace an existing status message while stopped
                    nowPlayingText = "";
                }
                Audioplayer_1583353636_9ec0833e83.this.setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev794332.app980307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev794332.app980307.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Service errors replace the title line.
                    Audioplayer_1583353636_9ec0833e83.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Set in onCreate. All receiver registration in onStart and onStop goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Null whenever not registered. onStart and onStop test these, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Connection for AudioCacheService. On connect it selects the cache files and starts a
     * CacheSyncTask; on disconnect it clears cacheBound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // the binder holds a reference to the bound service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file and this screen's own cache file are set each time the service
            // connects.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1583353636_9ec0833e83_cache.dat");
            // A new sync task starts on every connect, and onStop cancels the current one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1583353636_9ec0833e83.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheControl = null;
        }
    };

    // Moves the given playlist into the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.empty();
                // When the service already holds a list whose content equals the activity's
                // current playlist, the track index is left alone and only the player state is
                // copied below.
                if (!currentPlaylist.contentEquals(playlist)) {
                    // A service that is playing some other playlist keeps that list. This returns
                    // before setPlaylist, so the loaded list is not pushed into the service.
                    if (!currentPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service reports as current. If it is -1 or points elsewhere, the track
                    // is searched for in the loaded list, first by item and then by uri.
                    if ((currentTrackIndex == -1)
                            || (!AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))) {
                        // the track indices differ, find the current track in the loaded playlist
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            // For example, if the service reports item X as current but its index
                            // points at item Y, X is looked up in the loaded list; if it is found
                            // at 4, the loaded list's index becomes 4.
                            currentTrackIndex = loadedPlaylist.indexOf(currentTrackItem);
                            if (currentTrackIndex == -1) {
                                // fall back to matching by uri
                                currentTrackIndex = loadedPlaylist.indexOf(currentTrackItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // If neither search finds the track (index -1), the loaded playlist keeps
                    // whatever current index it already had.
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copied so the adapter shows the service's playing or paused state on the fresh
                // list.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, so the service ends up holding
            // the loaded list unless the early return above fired.
            audioService.setPlaylist(loadedPlaylist);
            // startPosition is reset each time a list is pushed here.
            audioService.startPosition = 0;
        }
    }

    /**
     * Toggles the current-time text on each tick so it flashes while paused. stopBlink forces it
     * visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility, so one visible-and-hidden cycle takes two ticks.
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reconciles each track's cache record with the files on disk and, when an audio service is
     * bound, with what is playing. activity must be set before execute. onPostExecute refreshes
     * the list only when a record changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1583353636_9ec0833e83 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            boolean listChanged = (Boolean) result;
            if ((!isCancelled()) && listChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both cache settings are read once per run, not once per track.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, items are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentPlayingItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    // The loop checks isCancelled before each track, so a cancel from onStop ends
                    // it early.
                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentPlayingItem);
                            // Tracks without a cache record skip these checks but still get the
                            // playing-state update below.
                            if (activity.audioCacheService.hasEntry(trackUrl)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(trackUrl);
                                // A record marked cached whose file is gone, or with caching
                                // disabled, is unmarked. A DOWNLOADED record becomes cached if its
                                // file exists and resets to NONE otherwise.
                                if (item.pinned) {
                                    boolean mediaFileIsThere = cacheEnabled && activity.isCachedFilePresent(item.fileName);
                                    if (!mediaFileIsThere) {
                                        activity.audioCacheService.setPinned(trackUrl, false);
                                        listChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean mediaFileIsThere = cacheEnabled && activity.isCachedFilePresent(item.fileName);
                                    if (mediaFileIsThere) {
                                        activity.audioCacheService.setPinned(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheItemState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheItemState currentState = item.state;
                                // With auto-download on, QUEUED tracks are queued again, except
                                // live streams and items that are not downloadable.
                                if ((cacheAutoDownload) && (currentState == CacheItem.CacheItemState.QUEUED)) {
                                    if (trackItem.isDownloadable() && (!trackItem.type.isLiveStream())) {
                                        activity.audioCacheService.requestDownload(trackItem.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheItemState.PLAYING)
                                        || (currentState == CacheItem.CacheItemState.STREAMING)) {
                                    // PLAYING or STREAMING left on any track other than the one
                                    // playing becomes STOPPED.
                                    if ((!playingThisList) || (!isCurrentItem)) {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheItemState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The playing track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisList && (isCurrentItem)) {
                                // Only playing and paused change the record; a current track in
                                // any other state keeps the state it had.
                                if ((activity.audioService.isPlaying())) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheItemState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheItemState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(trackUrl, CacheItem.CacheItemState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached and downloaded checks run. The
                    // continue statements skip listChanged when nothing changed.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            if (activity.audioCacheService.hasEntry(trackUrl)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(trackUrl);
                                if (item.pinned) {
                                    boolean mediaFileIsThere = cacheEnabled && activity.isCachedFilePresent(item.fileName);
                                    if (!mediaFileIsThere) {
                                        activity.audioCacheService.setPinned(trackUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean mediaFileIsThere = cacheEnabled && activity.isCachedFilePresent(item.fileName);
                                    if (mediaFileIsThere) {
                                        activity.audioCacheService.setPinned(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheItemState.NONE);
                                    }
                                } else continue;
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return listChanged;
        }
    }

    /**
     * Re-posts itself every 1000 ms on the seek bar while playing. It stops once playback pauses
     * or onStop clears seekBar.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getCurrentPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        Audioplayer_1583353636_9ec0833e83.this.setCurrentTime(TimeFormat.format(current));
                    } else {
                        seekBar.setProgress(current);
                        Audioplayer_1583353636_9ec0833e83.this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Cached lookups of the play and pause buttons, filled by onCreate or setPlayPauseVisible.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Looked up by updateControls and resetPosition. While it is null, positionUpdater and
     * position broadcasts do nothing.
     */
    private SeekBar seekBar;

    /**
     * Looked up on first use by setCurrentTime and setTotalTime.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    /**
     * Looked up on first use by setTrackTitle.
     */
    private TextView trackTitleView;
}
