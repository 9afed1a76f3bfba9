/*
 * Runs SetRingtoneService against the local audio host and checks the outcome through Android's
 * settings and media store. Each test builds a service intent and calls onHandleIntent directly on
 * the test thread. It then idles the main looper so local broadcasts reach the receiver registered
 * in setUp. assertSet follows the type's default-sound setting to a media entry and checks its
 * bytes, type flag, folder, name and mime type.
 */
package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.AudioHost;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Action and extra names all start with this prefix; the receiver strips it, so broadcasts
     * holds bare names such as RINGTONE_SET and ERROR.
     */
    private static final String PREFIX = "com.mivorio.dev794332.app980307.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private AudioHost host;

    @Before
    public void setUp() throws IOException {
        // Port 8765 is the port every track URL in these tests points at.
        host = AudioHost.start(8765, new File("stubs/media"));
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stop();
        // Registers null under the cache name the download test uses, so its cache map does not
        // carry over into later tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private void setRingtone(AudioItem item, int ringtoneType) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", (String) null)
                .putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
        // onHandleIntent runs synchronously, so the service's work is done when it returns; the
        // broadcasts it sent reach the receiver only once the main looper idles.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            // Sizes the buffer from available() and expects one read to fill it; the assert fails
            // if the stream hands over its bytes in pieces.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        } finally {
            in.close();
        }
    }

    /**
     * The type's default sound names a new media entry of that type, in that folder, holding the
     * source's bytes.
     */
    private void assertSet(String column, String setting, String folder, String name, byte[] source) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // The setting holds the content URI of the chosen media entry as a string.
        Uri entry = Uri.parse(Settings.System.getString(resolver, setting));
        assertArrayEquals(source, read(resolver.openInputStream(entry)));
        Cursor cursor = resolver.query(entry, new String[] {column, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
        assertTrue(cursor.moveToFirst());
        // Column 0 is the type flag passed in, for example IS_ALARM, and it must be 1.
        assertEquals(1, cursor.getInt(0));
        assertTrue(cursor.getString(1).startsWith(folder));
        assertEquals(name, cursor.getString(2));
        assertEquals("audio/mpeg", cursor.getString(3));
        cursor.close();
    }

    @Test
    public void setsARemoteTrackAndADownloadedTrackAsNotificationAndAlarm() throws IOException {
        String alpha = "http://localhost:8765/files/alpha.mp3";
        // alpha.mp3 is not cached, so its bytes must come from the host and match the file it
        // serves.
        setRingtone(new AudioItem(alpha, "Alpha", "", AudioItem.TrackType.URL), RingtoneManager.TYPE_NOTIFICATION);
        assertSet(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS,
                "alpha.mp3", Files.readAllBytes(new File("stubs/media/alpha.mp3").toPath()));

        String beta = "http://localhost:8765/files/beta.mp3";
        CacheSettings.init(context);
        // beta is written into the cache beforehand with the bell.mp3 asset's bytes, pinned and
        // registered as audio_cache.dat; the expected bytes are then the cached file's, not the
        // host's.
        AudioCacheMap cache = new AudioCacheMap();
        File downloaded = new File(cache.createFilePath(beta));
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), read(context.getAssets().open("bell.mp3")));
        cache.setFilePath(beta, downloaded.getPath());
        cache.setPinned(beta, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        setRingtone(new AudioItem(beta, "Beta", "", AudioItem.TrackType.URL), RingtoneManager.TYPE_ALARM);
        assertSet(MediaStore.Audio.AudioColumns.IS_ALARM, Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS,
                "beta.mp3", Files.readAllBytes(downloaded.toPath()));

        // Both requests must have ended in RINGTONE_SET and nothing else.
        assertEquals(2, broadcasts.size());
        assertTrue(broadcasts.stream().allMatch("RINGTONE_SET"::equals));
    }

    @Test
    public void aTrackThatCannotBeFetchedBroadcastsError() {
        // none.mp3 is not in the served folder, so the host answers 404 and the service must send
        // exactly one ERROR broadcast.
        setRingtone(new AudioItem("http://localhost:8765/files/none.mp3", "None", "", AudioItem.TrackType.URL),
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(1, broadcasts.size());
        assertEquals("ERROR", broadcasts.get(0));
    }
}
