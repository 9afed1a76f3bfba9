/*
 * Each test gets a stub audio host on a local port, durations and tags for Robolectric's media
 * shadows, and a Host that stands in for the system's services. After the test these are torn
 * down: screen first, then services, then the stub host. Subclasses supply the screen class, its
 * status reader and when its list counts as shown. The helpers start the screen and poll through
 * Host.runUntil. They also reach the list's adapter and drive clicks, row menus, the options menu
 * and the track-info dialog. The tests check the service's state and the screen's views after each
 * step.
 */
package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.AudioHost;

/**
 * What the player screen tests share: the stub audio host, the services handed in by Host, media
 * info and tags for the tracks, and the screen's own controls, menus and dialogs.
 */
abstract class PlayerScreenHarness<A extends MivorioActivity & PlaylistAdapter.OnTrackClickListener> {
    /**
     * Served by the stub AudioHost started in startHost on the same port, and given media info and
     * tags there so the shadow player can prepare it.
     */
    static final String ALPHA = "http://localhost:8765/files/alpha.mp3";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Some tests stop and restart it to make the host unreachable; stopHost stops whichever
     * instance is current.
     */
    AudioHost audioHost;
    Host host;
    /**
     * Replaced by start() and by tests that recreate the screen; stopHost closes the last one
     * held.
     */
    ActivityController<A> controller;
    A activity;

    abstract Class<A> screen();

    abstract PlaylistStatus status();

    /** Starts the screen and waits until its list shows: Chime, Bell, Alpha, Live stream first. */
    abstract void listShows() throws Exception;

    /** What the screen's track info shows in its last section for the item. */
    String lastSection(AudioItem item) {
        // Reads the item's description; a subclass can override this where its screen shows
        // something else in that section.
        return item.description;
    }

    @Before
    public void startHost() throws Exception {
        audioHost = AudioHost.start(8765, new File("stubs/media"));
        AssetFileDescriptor afd = app.getAssets().openFd("chime.mp3");
        // MediaInfo(60000, 0) is a 60 s duration with no preparation delay, so the shadow player
        // prepares the asset at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(60000, 0));
        afd.close();
        afd = app.getAssets().openFd("bell.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(60000, 0));
        afd.close();
        DataSource alpha = DataSource.toDataSource(ALPHA);
        ShadowMediaPlayer.addMediaInfo(alpha, new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Artist and date are keyed on the same data source as the player info;
        // trackInfoThroughTheHelpers reads them back from the dialog.
        ShadowMediaMetadataRetriever.addMetadata(alpha, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Host");
        ShadowMediaMetadataRetriever.addMetadata(alpha, MediaMetadataRetriever.METADATA_KEY_DATE, "2021");
        // Built after the shadows are filled, so services created in Host's constructor already
        // find the media info.
        host = new Host();
    }

    /** Ends the screen and the services, so no receiver stays with LocalBroadcastManager. */
    @After
    public void stopHost() {
        // The screen is closed before the services it binds to are destroyed.
        controller.pause().stop().destroy();
        host.stop();
        audioHost.stop();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    void start() {
        // setup() runs create, start, postCreate, resume and visible, so the screen has already
        // begun binding and loading when this returns.
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
    }

    void run(Callable<Boolean> done) throws Exception {
        // Fails the test when the condition hasn't held within Host's ten-second limit.
        assertTrue(host.runUntil(done));
    }

    static void advance(int ms) {
        // Moves the main looper's clock forward by ms and runs what falls due; Host.runUntil only
        // runs work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    int rows() {
        // Gives 0 while the list has no adapter yet, so polls such as rows() == 6 can start before
        // the screen sets one.
        return adapter() != null ? adapter().getItemCount() : 0;
    }

    String title(int row) {
        return adapter().getItem(row).title;
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        view(id).performClick();
        // run(() -> true) makes exactly one Host round: started services are delivered and the
        // looper idles once.
        run(() -> true);
    }

    /** The row menu's entry: group as the screen's handler reads it, item id = row. */
    void rowMenu(int group, int row) throws Exception {
        // The MenuItem from RoboMenu.add carries the action as group and the row as item id.
        activity.onContextItemSelected(new RoboMenu(activity).add(group, row, 0, ""));
        run(() -> true);
    }

    MenuItem optionsMenu(int id) {
        // The menu is built afresh through the screen's own onCreateOptionsMenu, so each call
        // returns a new item not tied to the activity's menu.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    Intent shared() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** Dialog 2 once the lookup for the row's track has answered. */
    View trackInfo(int row) throws Exception {
        // Group 6 in the row menu starts the info lookup for that row.
        rowMenu(6, row);
        // The dialog appears only once the lookup answers, so this waits for a showing
        // AlertDialog.
        run(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The views are reached through the dialog's scroll view, which holds the title, artist,
        // year, description and shoutcast texts.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void rowTapPlaysThroughTheService_playPauseNextPrevious_shareNamesTheTrack() throws Exception {
        listShows();
        AudioService service = host.get(AudioService.class);
        // Row 0 is Chime in every screen's list, as listShows promises.
        activity.onTrackClick(0);
        run(() -> service.isPlaying());
        assertEquals("Chime", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        click(R.id.pause);
        run(() -> service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // After 600 ms paused the elapsed-time view is invisible, and after 600 ms playing again
        // it is visible.
        advance(600);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        run(() -> service.isPlaying());
        advance(600);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.next);
        // Next and Previous walk rows 0 and 1, Chime to Bell and back.
        run(() -> "Bell".equals(service.getCurrentItem().title));
        click(R.id.prev);
        run(() -> "Chime".equals(service.getCurrentItem().title));

        activity.onTrackClick(2);
        run(() -> service.isPlaying() && service.getCurrentItem().uri.equals(ALPHA));
        String text = shared().getStringExtra(Intent.EXTRA_TEXT);
        // The share text ends with a space and the playing track's uri.
        assertTrue(text, text.endsWith(" " + ALPHA));
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void theListPositionIsKeptAcrossARestart() throws Exception {
        listShows();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The 320 dp square screen leaves rows off screen, so scrolling to row 3 moves the first
        // fully visible row past 0.
        list.scrollToPosition(3);
        advance(100);
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        controller.pause().stop().destroy();
        start();
        // Only four rows are awaited, the ones every screen shows first, before the first visible
        // row is compared.
        run(() -> rows() >= 4);
        advance(100);
        list = activity.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // The feed's alpha (row 4) is the same file as row 2: a relaunch keeps row 4 current.
        AudioService service = host.get(AudioService.class);
        activity.onTrackClick(4);
        run(() -> service.isPlaying() && service.getCurrentItem().uri.equals(ALPHA));
        Playlist played = service.getPlaylist();
        controller.pause().stop().destroy();
        run(() -> status() == PlaylistStatus.SAVED);
        start();
        // A playlist object other than the one played shows the relaunch handed the service a new
        // list; index 4 then shows row 4, not row 2, stayed current though both share the uri.
        run(() -> rows() == 6 && service.getPlaylist() != played);
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        // Row 5's uri is known only from the loaded list, so its media info is registered now to
        // let Next prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(adapter().getItem(5).uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(R.id.next);
        run(() -> "beta".equals(service.getCurrentItem().title));
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheServiceModes() throws Exception {
        listShows();
        AudioService service = host.get(AudioService.class);
        // The first click turns shuffle on and the second off again, so Next afterwards walks the
        // rows in order.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlaylist().playMode);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        activity.onTrackClick(0);
        run(() -> service.isPlaying());
        click(R.id.next);
        run(() -> "Bell".equals(service.getCurrentItem().title));
        click(R.id.next);
        run(() -> "Alpha".equals(service.getCurrentItem().title));
        // Repeat cycles through the modes: the first click gives ONE_TRACK, the second ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void menuShuffleAndRepeat_goToCurrentTrackScrollsToIt_rowMenuSharesTheTrack() throws Exception {
        listShows();
        AudioService service = host.get(AudioService.class);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlaylist().playMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Before anything plays, going to the current track has no target and only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling to the last row first makes the later jump to row 0 visible in the layout
        // manager.
        list.scrollToPosition(5);
        advance(100);
        activity.onTrackClick(0);
        run(() -> service.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        advance(100);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // Row menu group 4 on row 2 shares that row; the text is "Listening to ", the title, a
        // space and the uri.
        rowMenu(4, 2);
        assertEquals("Listening to Alpha " + ALPHA, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Each track's own info, also for the live stream once its unreachable host is back. */
    @Test
    public void trackInfoThroughTheHelpers() throws Exception {
        listShows();
        View info = trackInfo(0);
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals(lastSection(adapter().getItem(0)), text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Recreated while the asset's info is fetched: Android restores and prepares dialog 3
        // before the list is back (Robolectric's shadow keeps no managed dialogs, so as Android).
        activity.onContextItemSelected(new RoboMenu(activity).add(6, 0, 0, ""));
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        run(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Chime", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        // The recreated screen reloads its list; six rows are awaited so later row lookups see the
        // full list.
        run(() -> rows() == 6);

        info = trackInfo(2);
        assertEquals("Alpha", text(info, R.id.title_text));
        assertEquals("Stub Host", text(info, R.id.artist_text));
        assertEquals("2021", text(info, R.id.year_text));
        // The shoutcast line stays hidden for a plain file.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Robolectric prepares a managed dialog only when it creates it; the live-stream path
        // leaves the dialog to onPrepareDialog.
        activity.removeDialog(2);

        // With the stub host stopped the live stream (row 3) can't be reached; the dialog still
        // opens, but without the shoutcast line.
        audioHost.stop();
        info = trackInfo(3);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        activity.removeDialog(2);
        // Restarted on the same port and folder, so the stream answers and the dialog shows its
        // live-stream title and shoutcast line.
        audioHost = AudioHost.start(8765, new File("stubs/media"));
        info = trackInfo(3);
        assertTrue(text(info, R.id.title_text).startsWith("Live stream"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Dialog 3 asked for with no lookup pending ends in the unable-to-get-track-info toast.
        activity.showDialog(3);
        run(() -> true);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** A launch that names a track plays it once: a recreated screen leaves what plays since. */
    @Test
    public void theLaunchTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
        // The AutoPlayTrack extra names row 1, Bell, to play on launch.
        controller = Robolectric.buildActivity(screen(), new Intent(app, screen()).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        AudioService service = host.get(AudioService.class);
        run(() -> service.isPlaying() && "Bell".equals(service.getCurrentItem().title));
        // Switching to Chime before the recreate lets the check afterwards show that the extra
        // isn't acted on a second time.
        activity.onTrackClick(0);
        run(() -> "Chime".equals(service.getCurrentItem().title));
        controller.recreate();
        activity = controller.get();
        run(() -> rows() == 6);
        assertEquals("Chime", service.getCurrentItem().title);
    }

    /** Row menu 11 while another screen's list plays: this screen's saved list plays the cached track. */
    @Test
    public void downloadAndPlayWhileAnotherListPlaysLoadsThisScreensList() throws Exception {
        // Every data source gets 60 s of media info, covering the cached copy whose path isn't
        // known in advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        listShows();
        AudioService service = host.get(AudioService.class);
        // A one-track list from elsewhere goes into the service, so the row menu must bring this
        // screen's list back.
        service.setPlaylist(new Playlist.PlaylistExpander("another screen", null)
                .addTracks(new String[] {ALPHA}, new String[] {"Alpha"}, new String[] {""}, new String[] {"url"}).build());
        rowMenu(11, 2);
        // Six tracks show this screen's list is back; isStreaming false then shows the track plays
        // from a file.
        run(() -> service.isPlaying() && service.getPlaylist().size() == 6);
        assertEquals(ALPHA, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
    }

    @Test
    public void seekBarSeeksThePlayingTrack_menuStopStopsIt() throws Exception {
        listShows();
        AudioService service = host.get(AudioService.class);
        activity.onTrackClick(2);
        run(() -> service.isPlaying());
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The listener is called directly as if the user dragged to 30000 ms, with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run(() -> service.getCurrentPosition() >= 30000);
        shadowOf(activity).clickMenuItem(R.id.stop);
        run(() -> service.isStopped());
    }

    /**
     * Group 1: the write-settings explanation, the system screen (request 50), the storage
     * permission, then SetRingtoneService; groups 2 and 3 then go straight to it.
     */
    @Test
    public void ringtoneStepsEndInSetRingtoneService() throws Exception {
        listShows();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // MODE_ERRORED makes the write-settings check fail, so group 1 shows the explanation
        // dialog first.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        rowMenu(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(() -> true);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The settings result arrives with code 0 and no data once both permissions are held, so
        // the flow goes on to the service.
        shadowOf(activity).receiveResult(settings, 0, null);
        // Groups 2 and 3 on row 1 run with both permissions already held.
        activity.onContextItemSelected(new RoboMenu(activity).add(2, 1, 0, ""));
        activity.onContextItemSelected(new RoboMenu(activity).add(3, 1, 0, ""));

        // Expects one SetRingtoneService intent per group, in the order ringtone, notification,
        // alarm.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Intent ringtone = shadowOf(app).getNextStartedService();
            // Intents for other services are skipped until the next SetRingtoneService one.
            while (!ringtone.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                ringtone = shadowOf(app).getNextStartedService();
            }
            assertEquals(type, ringtone.getIntExtra("com.mivorio.dev794332.app980307.SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals("Bell", ((AudioItem) ringtone.getParcelableExtra("com.mivorio.dev794332.app980307.SetRingtoneService.AUDIO_ITEM")).title);
        }
    }

    @Test
    public void backOnTheScreenTheCacheSyncUnpinsAMissingFile() throws Exception {
        listShows();
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Pinning the alpha uri, whose cached file is missing, gives the sync on return something
        // to undo.
        cache.setPinned(ALPHA, true);
        // Stop and restart, not recreate, bring the same screen back so its restart and resume
        // path runs the sync.
        controller.pause().stop().restart().resume();
        run(() -> !cache.getItem(ALPHA).pinned);
    }
}
