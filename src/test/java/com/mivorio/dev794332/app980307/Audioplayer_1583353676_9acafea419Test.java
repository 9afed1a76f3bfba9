/*
 * Each test starts the stub audio host on port 8765 over stubs/media, makes every shadowed media
 * player report a one-minute track, builds a Host and keeps its AudioService, then launches the
 * screen and waits for six rows. Actions go through views, options items and the row context menu
 * dialog. Results are read back from that same service, shared preferences, toasts, dialogs and
 * the audio_cache.dat cache entry for ALPHA. The Host's runUntil drives asynchronous work, while
 * advance moves the main looper clock for timed UI. tearDown must undo static state so that tests
 * stay independent.
 */
package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.AudioHost;

/**
 * The jobs of the screen Audioplayer_1583353676_9acafea419 as the app joins them: the screen runs
 * with the real services handed in by Host and the stub audio host on localhost:8765.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h640dp")
public class Audioplayer_1583353676_9acafea419Test {
    /**
     * The stub host serves this track: row 2 plays it, the cache map is keyed by it, and share
     * text ends with it.
     */
    private static final String ALPHA = "http://localhost:8765/files/alpha.mp3";

    private AudioHost audioHost;
    private Host host;
    /**
     * This is the same service instance the screen controls, so assertions read playback state
     * directly from it.
     */
    private AudioService player;
    /**
     * start and the recreate-based tests replace what this holds, so screen must be re-read from
     * it after each rebuild.
     */
    private ActivityController<Audioplayer_1583353676_9acafea419> controller;
    private Audioplayer_1583353676_9acafea419 screen;

    @Before
    public void setUp() throws Exception {
        audioHost = AudioHost.start(8765, new File("stubs/media"));
        // Every data source reports 60000 ms, shown as 1:00, and a preparation delay of 0, so
        // playback starts without waiting on the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new Host();
        player = host.get(AudioService.class);
        // start blocks until the list holds six items, so every test begins with the whole list
        // loaded.
        start();
    }

    @After
    public void tearDown() {
        // The activity is taken down first, while the Host services and the stub host it talks to
        // are still running.
        controller.pause().stop().destroy();
        host.stop();
        audioHost.stop();
        // Static state outlives the test instance, so the cache map registration under the name
        // that cacheEntry reads, and DataSource's transforms and keys, are reset here.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        DataSource.reset();
    }

    private void start() throws Exception {
        // setup takes the activity through create, start and resume, but the rows arrive later,
        // which is why the wait follows.
        controller = Robolectric.buildActivity(Audioplayer_1583353676_9acafea419.class).setup();
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // There are six items: Chime, Bell, Alpha and Live stream, then the feed's alpha at 4 and
        // beta at 5.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
    }

    private void restart() throws Exception {
        controller.pause().stop().destroy();
        start();
    }

    /**
     * Unlike runUntil, this ignores the result and its condition is always true, so idle can never
     * fail a test.
     */
    private void idle() throws Exception {
        host.runUntil(() -> true);
    }

    private void runUntil(Callable<Boolean> done) throws Exception {
        // A false result from host.runUntil means the condition was not met, and the test fails
        // here instead of later assertions reporting a confusing state.
        assertTrue(host.runUntil(done));
    }

    private static void advance(int ms) {
        // This moves the main looper clock forward and runs the delayed messages that fall due in
        // that window, such as the elapsed-time updates and blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        // Each click is followed by idle so that the service has acted before the caller asserts.
        screen.findViewById(id).performClick();
        idle();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows that are laid out have a view holder; for the others this returns null and the
        // call throws, which matters in the 320dp-high configurations.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Long-presses the row: the index of the entry in its context menu, or -1.
     */
    private int rowMenuEntry(int position, int titleRes) {
        // A long press opens the row's context menu as an AlertDialog whose list items are
        // MenuItems.
        row(position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their localized title, not by position, because entries come
            // and go with the track's state (pause, download, delete download).
            if (screen.getString(titleRes).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                return i;
            }
        }
        // With no match the result is -1, and the dialog is left open for the caller to dismiss or
        // use.
        return -1;
    }

    private void rowMenu(int position, int titleRes) {
        int entry = rowMenuEntry(position, titleRes);
        // A missing entry fails the test here instead of clicking the wrong item.
        assertTrue(entry >= 0);
        // This clicks the entry in the dialog the lookup just opened, without a second long press.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
    }

    private boolean hasRowMenuEntry(int position, int titleRes) {
        boolean found = rowMenuEntry(position, titleRes) >= 0;
        // The dialog is dismissed so that the next long press opens a fresh menu reflecting the
        // current state.
        ShadowDialog.getLatestDialog().dismiss();
        return found;
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so each call consumes one share,
        // and calls must match share actions one for one.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void trackInfo(int position) throws Exception {
        rowMenu(position, R.string.audio_context_menu_track_info);
        // Track info fills in asynchronously, so the wait ends only once the dialog is showing
        // with its title_text view inflated.
        runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    private TextView infoText(int id) {
        Dialog info = ShadowDialog.getLatestDialog();
        // A dismissed dialog fails here instead of returning stale text.
        assertTrue(info.isShowing());
        return (TextView) info.findViewById(id);
    }

    private CacheItem cacheEntry() {
        // This always looks up the entry for ALPHA, so every cache assertion concerns row 2.
        return AudioCacheService.getCacheMap("audio_cache.dat").getItem(ALPHA);
    }

    private void download() throws Exception {
        rowMenu(2, R.string.audio_context_menu_download);
        // This returns only once the entry is pinned, which is the state the later checks treat as
        // downloaded.
        runUntil(() -> cacheEntry().pinned);
    }

    @Test
    public void theListShowsAndARowTapPlaysThatTrackThroughTheService() throws Exception {
        // Rows 0 to 3 are checked by title; rows 4 and 5 come from the feed.
        String[] titles = {"Chime", "Bell", "Alpha", "Live stream"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }

        // A tap both starts the service on that row and updates the screen: the title changes and
        // pause replaces play.
        row(1).performClick();
        idle();

        assertTrue(player.isPlaying());
        assertEquals("Bell", player.getCurrentItem().title);
        assertEquals("Bell", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playSeekAndPauseFollowTheServiceAndTheElapsedTimeBlinksWhilePaused() throws Exception {
        // Play with no track chosen starts row 0, and the provider's 60000 ms shows as a total of
        // 1:00.
        click(R.id.play);
        assertEquals("Chime", player.getCurrentItem().title);
        advance(3000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // With fromUser true this counts as a user seek; 30000 ms lands mid-track, and the service
        // position must be within 100 ms of it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, player.getCurrentPosition(), 100);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        // While paused, the elapsed label blinks: it is hidden after 500 ms and shown again after
        // 1000 ms.
        advance(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        // Play resumes from the paused position rather than restarting the track.
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(30000, player.getCurrentPosition(), 100);
    }

    @Test
    public void previousAndNextGoThroughTheServiceOnThisListElseOnlyMoveTheSelection() throws Exception {
        // With nothing playing, the first next starts row 0 instead of skipping to row 1.
        click(R.id.next);
        assertEquals("Chime", player.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Bell", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", player.getCurrentItem().title);
        assertTrue(player.isPlaying());

        // Once the service holds another screen's list, next no longer reaches the service: the
        // current item stays Chime and only this screen's selection moves, from 0 to 2, which
        // pause then saves as currentTrack.
        player.setPlaylist(new Playlist.PlaylistExpander("another screen", null)
                .addTracks(new String[]{ALPHA}, new String[]{"Alpha"}, new String[]{""}, new String[]{"url"}).build());
        click(R.id.next);
        click(R.id.next);
        assertEquals("Chime", player.getCurrentItem().title);
        controller.pause();
        assertEquals(2, screen.getPreferences(Activity.MODE_PRIVATE).getInt("currentTrack", -1));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreSavedForEveryScreen() throws Exception {
        // Shuffle and repeat are kept in preferences named after AudioActivity, not after this
        // screen, so every screen reads the same modes.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev794332.app980307.AudioActivity", Activity.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The service's playlist takes the mode at once, not only the preference.
        assertEquals(Playlist.PlayMode.SHUFFLE, player.getPlaylist().playMode);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // With shuffle off again, next walks the rows in order: Chime, Bell, Alpha.
        row(0).performClick();
        click(R.id.next);
        assertEquals("Bell", player.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Alpha", player.getCurrentItem().title);

        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Each press moves repeat one step: OFF to ONE_TRACK, then ALL_TRACKS, then OFF again.
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
        }
        // A fourth press wraps round to ONE_TRACK, checked through the indicator's drawable.
        click(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // The options menu sets the same modes, and after a restart the service's playlist carries
        // both.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        restart();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        assertEquals(Playlist.PlayMode.SHUFFLE, player.getPlaylist().playMode);
    }

    @Test
    public void shareFromTheMenuAndTheRowMenu() throws Exception {
        // With no current track, the share text names only the app.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), shared());

        // The row menu shares that row's title and URL, and once Alpha is playing the options menu
        // shares it too.
        rowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Alpha " + ALPHA, shared());

        row(2).performClick();
        idle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Alpha " + ALPHA, shared());
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void goToCurrentTrackScrollsToItElseToasts_stopFromTheMenu() throws Exception {
        // There is no current track yet, so the menu only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        idle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // After scrolling away to row 5, the menu must bring the playing row 0 back as the first
        // fully visible row; each advance lets the scroll lay out.
        list.scrollToPosition(5);
        advance(100);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        advance(100);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // Stop from the menu resets the elapsed label to 0:00 and shows play again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertTrue(player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void homeFinishesTheScreenWhenNoParentIsReachable() {
        // No up arrow is shown, so home has no parent to go to and only finishes, without starting
        // another activity.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAUrlTracksTagsAndTheLiveStreamsServerStatus() throws Exception {
        // The shadow knows a file descriptor source only by the transform's key, so keying on the
        // asset's start offset makes the key the screen produces for chime.mp3 equal this one.
        AssetFileDescriptor chime = screen.getAssets().openFd("chime.mp3");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource asset = DataSource.toDataSource("asset@" + chime.getStartOffset());
        chime.close();
        // Artist and year go to the asset and album only to the URL track, so each dialog shows
        // some fields and hides the others.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "App Sounds");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        DataSource url = DataSource.toDataSource(ALPHA, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Tones");

        // Row 0 has no album tag, so album_text is gone, and its description comes from the app
        // rather than from the tags.
        trackInfo(0);
        assertEquals("Chime", infoText(R.id.title_text).getText().toString());
        assertEquals("App Sounds", infoText(R.id.artist_text).getText().toString());
        assertEquals("2023", infoText(R.id.year_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.album_text).getVisibility());
        assertEquals("A short chime, bundled with the app", infoText(R.id.description_text).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Recreated while the asset's info is fetched: Android restores and prepares dialog 3
        // before the list is back (Robolectric's shadow keeps no managed dialogs, so as Android).
        rowMenu(0, R.string.audio_context_menu_track_info);
        // recreate builds a new activity, so screen must be re-read before showDialog.
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        // The dialog must still fill in even though the list has not reloaded yet.
        runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Chime", infoText(R.id.title_text).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The rows are needed again for the next long press, so the test waits for all six.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);

        // The URL track shows its album and hides artist, since only album was tagged for it.
        trackInfo(2);
        assertEquals("Alpha", infoText(R.id.title_text).getText().toString());
        assertEquals("Stub Tones", infoText(R.id.album_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.artist_text).getVisibility());
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);

        // The live stream's title text joins its title and a second line with a blank line between
        // them, using the platform line separator, and shoutcast_text reports the stub server's
        // status.
        trackInfo(3);
        String separator = System.getProperty("line.separator");
        assertEquals("Live stream" + separator + separator + "alpha", infoText(R.id.title_text).getText().toString());
        assertEquals("Server online" + separator + "Listeners: 0 (0 unique)" + separator + "Peak listeners: 0"
                + separator + "Max listeners: 32" + separator + "Bitrate: 128 kbps", infoText(R.id.shoutcast_text).getText().toString());
    }

    @Test
    public void theLaunchTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
        // The default launch is taken down so the screen can start again with AutoPlayTrack set to
        // 1.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audioplayer_1583353676_9acafea419.class,
                new Intent(screen, Audioplayer_1583353676_9acafea419.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        // The extra starts row 1, Bell, without any tap.
        runUntil(() -> player.isPlaying() && "Bell".equals(player.getCurrentItem().title));
        // After the user picks Chime, recreate hands the same intent back, and Bell must not play
        // again, so the screen has to treat the extra as already used.
        row(0).performClick();
        runUntil(() -> "Chime".equals(player.getCurrentItem().title));
        controller.recreate();
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        assertEquals("Chime", player.getCurrentItem().title);
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionStepsToSetRingtoneService() throws Exception {
        // Storage is mounted and WRITE_SETTINGS is refused, so setting a ringtone first shows the
        // rationale dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        rowMenu(0, R.string.audio_context_menu_ringtone);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) rationale).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the system write-settings screen and waits for its result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Allowing the op and delivering RESULT_OK moves on to the next step: a request for
        // external storage write access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting that permission and delivering the result lets the ringtone be set, and the
        // wait ends once the default ringtone URI exists.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        // Both permissions are now held, so the notification and alarm sounds for row 1 go through
        // without prompts.
        rowMenu(1, R.string.audio_context_menu_notification_sound);
        rowMenu(1, R.string.audio_context_menu_alarm_sound);
        runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);

        // Row 3 is the live stream, and the screen refuses it with a toast.
        rowMenu(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void theListPositionIsKeptAcrossARestart() throws Exception {
        // At h320dp some rows stay off screen, so scrolling to 3 gives a first fully visible row
        // above 0, which the restart must restore.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(3);
        advance(100);
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        restart();
        advance(100);
        list = screen.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // The feed's alpha (row 4) is the same file as row 2: a relaunch keeps row 4 current.
        screen.onTrackClick(4);
        runUntil(() -> player.isPlaying() && player.getCurrentItem().uri.equals(ALPHA));
        // The current playlist object is kept so that the wait below can tell when the relaunch
        // has installed a new one.
        Playlist played = player.getPlaylist();
        controller.pause().stop().destroy();
        SharedPreferences status = screen.getSharedPreferences("com.mivorio.dev794332.app980307.Audioplayer_1583353676_9acafea419.PlaylistManager", Activity.MODE_PRIVATE);
        // The playlist is saved after destroy, not during it, and waiting for STATUS SAVED in the
        // PlaylistManager preferences makes sure the relaunch reads the saved list.
        runUntil(() -> "SAVED".equals(status.getString("STATUS", null)));
        start();
        runUntil(() -> player.getPlaylist() != played);
        // The index is 4, not 2, although both rows share ALPHA's URI, and next then reaches row
        // 5, beta.
        assertEquals(4, player.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals("beta", player.getCurrentItem().title);
    }

    @Test
    public void theRowMenuPlaysPausesAndStopsTheCurrentTrack() throws Exception {
        // Pause is offered only while the row is playing.
        assertFalse(hasRowMenuEntry(0, R.string.audio_context_menu_pause));
        rowMenu(0, R.string.audio_context_menu_play);
        idle();
        assertTrue(player.isPlaying());
        rowMenu(0, R.string.audio_context_menu_pause);
        idle();
        assertTrue(player.isPaused());
        rowMenu(0, R.string.audio_context_menu_play);
        idle();
        assertTrue(player.isPlaying());
        rowMenu(0, R.string.audio_context_menu_stop);
        idle();
        assertTrue(player.isStopped());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCachedFile() throws Exception {
        // Row 3, the live stream, offers no download.
        assertFalse(hasRowMenuEntry(3, R.string.audio_context_menu_download));
        download();
        // Once the track is downloaded, delete download replaces the download entry.
        assertFalse(hasRowMenuEntry(2, R.string.audio_context_menu_download));
        assertTrue(hasRowMenuEntry(2, R.string.audio_context_menu_delete_download));

        row(2).performClick();
        idle();
        assertTrue(player.isPlaying());
        // isStreaming being false shows that playback comes from the cached file.
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadAndPlayWhileAnotherListIsPlayingPlaysTheTrackFromThisListOnceItIsCached() throws Exception {
        // Another screen's list is set playing its Alpha through the service's play action with
        // TRACK_INDEX 0.
        player.setPlaylist(new Playlist.PlaylistExpander("another screen", null)
                .addTracks(new String[]{ALPHA}, new String[]{"Alpha"}, new String[]{""}, new String[]{"url"}).build());
        screen.startService(new Intent(player.getPlayAction(), null, screen, AudioService.class)
                .putExtra("com.mivorio.dev794332.app980307.extra.TRACK_INDEX", 0));
        runUntil(() -> player.isPlaying());
        // Download and play must switch the service to this screen's six-row list once the file is
        // cached, play Alpha from the file and pin the entry.
        rowMenu(2, R.string.audio_context_menu_download_and_play);
        runUntil(() -> player.isPlaying() && player.getPlaylist().size() == 6);
        assertEquals("Alpha", player.getCurrentItem().title);
        assertFalse(player.isStreaming());
        assertTrue(cacheEntry().pinned);
    }

    @Test
    public void aQueuedDownloadIsCancelledFromTheRowMenu() throws Exception {
        // Pausing the downloader's looper, read through its mServiceLooper field, keeps the
        // download queued so that it can be cancelled before it runs.
        Looper downloads = ReflectionHelpers.getField(host.get(FileDownloader.class), "mServiceLooper");
        shadowOf(downloads).pause();
        rowMenu(2, R.string.audio_context_menu_download);
        // A queued download already replaces the download entry with cancel.
        assertFalse(hasRowMenuEntry(2, R.string.audio_context_menu_download));
        rowMenu(2, R.string.audio_context_menu_cancel_download);
        idle();
        // Once released after the cancel, the queued work must end as CANCELLED and unpinned, with
        // download offered again.
        shadowOf(downloads).unPause();
        runUntil(() -> cacheEntry().state == CacheItem.CacheItemState.CANCELLED);
        assertFalse(cacheEntry().pinned);
        assertTrue(hasRowMenuEntry(2, R.string.audio_context_menu_download));
    }

    @Test
    public void deletingADownloadRemovesTheFile() throws Exception {
        download();
        // The cached file's path is built from the entry's fileName.
        File file = new File(host.get(AudioCacheService.class).getCachedFilePath(cacheEntry().fileName));
        assertTrue(file.exists());
        rowMenu(2, R.string.audio_context_menu_delete_download);
        runUntil(() -> !cacheEntry().pinned);
        assertFalse(file.exists());
    }

    @Test
    public void restartingATrackSetsItsSavedPositionToZero() throws Exception {
        download();
        row(2).performClick();
        idle();
        // Five seconds of play followed by a pause store a progress of about 5000 ms on the cache
        // entry.
        advance(5000);
        rowMenu(2, R.string.audio_context_menu_pause);
        idle();
        assertEquals(5000, cacheEntry().progress, 100);

        // Restart sets both the stored progress and the player position to zero.
        rowMenu(2, R.string.audio_context_menu_restart);
        idle();
        assertEquals(0, cacheEntry().progress);
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void theSyncPassKeepsAPresentDownloadAndUnpinsOneWhoseFileIsGone() throws Exception {
        download();
        // AsyncTasks run inline, so the sync pass started by the restart and resume finishes
        // before the checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.pause().stop().restart().resume();
        idle();
        // The file is still present, so the pass keeps the pin.
        assertTrue(cacheEntry().pinned);

        // With the file deleted outside the cache service, the next pass unpins the entry.
        new File(host.get(AudioCacheService.class).getCachedFilePath(cacheEntry().fileName)).delete();
        controller.pause().stop().restart().resume();
        runUntil(() -> !cacheEntry().pinned);
    }
}
