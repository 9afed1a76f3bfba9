/*
 * Exercises Playlist navigation, shuffling, identity checks and AudioItem parceling under
 * Robolectric. The playlist helper builds a playlist of N asset tracks named track0.mp3 onwards.
 * walk records the index reached after each next call and fails as soon as one returns false. The
 * tests compare those index sequences with what each play and repeat mode should produce.
 */
package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, int tracks, Playlist.PlayMode playMode, Playlist.RepeatMode repeatMode) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        expander.playMode = playMode;
        expander.repeatMode = repeatMode;
        // The same files array fills three of addTracks' arguments, so track i's uri, as getUri(i)
        // reports it, is track<i>.mp3; zero tracks gives an empty playlist that still carries the
        // id.
        return expander.addTracks(files, files, files, types).build();
    }

    /**
     * A false return fails at once, so callers check the end-of-list case with their own next
     * call.
     */
    private static int[] walk(Playlist playlist, int steps, Playlist.AdvanceCause cause) {
        int[] visited = new int[steps];
        for (int i = 0; i < visited.length; i++) {
            assertTrue(playlist.next(cause));
            visited[i] = playlist.getCurrentIndex();
        }
        return visited;
    }

    @Test
    public void shuffleChangesOnlyThePlayOrder() {
        Playlist playlist = playlist("list", 6, Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.OFF);
        boolean reordered = false;
        for (int round = 0; round < 10; round++) {
            // Each round pins the current track to 3 before reshuffling, because the previous
            // round's walk left it elsewhere.
            playlist.setCurrentIndex(3);
            playlist.shuffle();
            // Shuffling keeps the current track and leaves the stored track order untouched; only
            // the play order changes, as the uri loop confirms.
            assertEquals(3, playlist.getCurrentIndex());
            for (int i = 0; i < playlist.size(); i++) {
                assertEquals("track" + i + ".mp3", playlist.getUri(i));
            }
            // With RepeatMode.OFF the five COMPLETED advances visit every other track once and the
            // sixth reports the end; sorting the visits to 0,1,2,4,5 proves no track repeats or is
            // skipped.
            int[] rest = walk(playlist, 5, Playlist.AdvanceCause.COMPLETED);
            assertFalse(playlist.next(Playlist.AdvanceCause.COMPLETED));
            // 4,5,0,1,2 is what sequential order gives from index 3, so reordered turns true once
            // any of the ten shuffles yields a different order.
            reordered |= !Arrays.equals(new int[] { 4, 5, 0, 1, 2 }, rest);
            Arrays.sort(rest);
            assertTrue(Arrays.equals(new int[] { 0, 1, 2, 4, 5 }, rest));
        }
        assertTrue(reordered);
        assertTrue(playlist.hasSameOrder(playlist));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("list", 3, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A fresh playlist has no current track, so the first next goes to index 0.
        assertTrue(Arrays.equals(new int[] { 0, 1, 2 }, walk(playlist, 3, Playlist.AdvanceCause.COMPLETED)));
        // Without repeat, a COMPLETED advance past the last track fails and stays on 2, while a
        // MANUAL one wraps to 0 and previous wraps back to 2.
        assertFalse(playlist.next(Playlist.AdvanceCause.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceCause.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track on COMPLETED, but MANUAL next at the end and
        // previous at the start do not wrap; MANUAL next still moves forward, here from 0 to 1.
        assertTrue(playlist.next(Playlist.AdvanceCause.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceCause.MANUAL));
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertTrue(playlist.next(Playlist.AdvanceCause.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps completed advances: from 1 the walk runs 2, 0, 1.
        assertTrue(Arrays.equals(new int[] { 2, 0, 1 }, walk(playlist, 3, Playlist.AdvanceCause.COMPLETED)));

        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        playlist.shuffle();
        // The shuffled round starts at the current track, and two advances must cover the other
        // two indices; the fourth advance succeeds because ALL_TRACKS starts a new round.
        int[] round = new int[] { playlist.getCurrentIndex(), 0, 0 };
        for (int i = 1; i < 3; i++) {
            assertTrue(playlist.next(Playlist.AdvanceCause.COMPLETED));
            round[i] = playlist.getCurrentIndex();
        }
        Arrays.sort(round);
        assertTrue(Arrays.equals(new int[] { 0, 1, 2 }, round));
        assertTrue(playlist.next(Playlist.AdvanceCause.COMPLETED));
    }

    @Test
    public void itemsAndIdsCompare() {
        Playlist playlist = playlist("list", 2, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Out-of-range indices give null items, and setting an index past the end leaves the
        // playlist at -1, which isCurrentIndex does not count as a match.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(2));
        assertNull(playlist.getCurrentItem());
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(playlist.isCurrentIndex(-1));

        // isSameAs compares only ids, so an empty playlist with the same id matches and null does
        // not; contentEquals also compares the tracks and fails on a different count.
        assertTrue(playlist.isSameAs(playlist("list", 0, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF)));
        assertFalse(playlist.isSameAs(playlist("other", 2, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF)));
        assertFalse(playlist.isSameAs(null));
        assertTrue(playlist.contentEquals(playlist("list", 2, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF)));
        assertFalse(playlist.contentEquals(playlist("list", 1, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF)));

        // indexOf finds a track by item or by uri string; an empty AudioItem is not the same even
        // as another empty one, so it is never found.
        assertEquals(1, playlist.indexOf(playlist.getItem(1)));
        assertEquals(1, playlist.indexOf("track1.mp3"));
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost:8765/files/alpha.mp3", "Alpha", "first",
                AudioItem.TrackType.URL);
        item.artist = "artist";
        item.album = "album";
        item.year = "2020";
        // The read position must be rewound to 0 after writing, and the parcel is recycled once
        // the copy is read.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertTrue(copy.isSameAs(item));
        assertEquals(Arrays.asList(item.uri, item.title, item.description, item.artist, item.album, item.year),
                Arrays.asList(copy.uri, copy.title, copy.description, copy.artist, copy.album, copy.year));
        // A URL track counts as downloadable and shareable and is not a live stream.
        assertTrue(copy.isDownloadable() && copy.hasShareableUri() && !copy.type.isLiveStream());
    }
}
