/*
 * Keeps a list of audio tracks with its own play order, current track and shuffle and repeat
 * settings, and builds, saves and restores such lists. Navigation maps a display index to a
 * play-order slot through slotOf and the other way through indexAt, so the items themselves never
 * move. PlaylistExpander collects track entries from string arrays, fetches feed entries as RSS
 * over HTTP and turns the result into a Playlist, shuffling it when asked. cancel() may be called
 * from another thread while build() runs. PlaylistLoader writes a Playlist to a private JSON file
 * with toJson, reads it back with fromJson and keeps the file's modification time.
 */
package com.mivorio.dev794332.app980307;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks in display order, with its own play order (shuffled or not) and current track.
 * Items keep their display index, which the screens use as the track index.
 */
public class Playlist {

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadTrigger { AUTOMATIC }

    public enum AdvanceCause { MANUAL, COMPLETED }

    /**
     * empty() always returns this one instance, so its public fields are shared by every caller
     * that gets it.
     */
    private static final Playlist EMPTY = new Playlist(null, null, new ArrayList<AudioItem>());
    /**
     * One generator is shared by every playlist's permute().
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String folder;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Kept here so the adapter can colour the current row; nothing in this class changes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public LoadTrigger loadTrigger;
    public String ownerClassName;

    /**
     * Display order; this class never reorders or edits it, so an index names the same track for
     * the playlist's whole life.
     */
    private final List<AudioItem> items;
    /**
     * order[slot] is the display index played at that slot. Its length always equals the item
     * count. It starts as the identity 0..n-1 and is only permuted by shuffle() or by next()
     * wrapping in shuffle mode.
     */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex ignores out-of-range values, so apart from
     * fromJson this is -1 or a valid index.
     */
    private int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        order = new int[items.size()];
        // Identity order, so slot i plays track i until something shuffles it.
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public static Playlist empty() {
        return EMPTY;
    }

    /**
     * True when any entry of the types array is a feed, which only a playlist manager can expand.
     */
    public static boolean isExpandable(Context context, int typesArrayResId, int filesArrayResId) {
        // Stops at the first entry that parses as FEED.
        for (String type : context.getResources().getStringArray(typesArrayResId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        // Any out-of-range index, including -1, gives null rather than throwing.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int i) {
        // Out-of-range values, -1 included, are ignored, so this can never clear the current
        // track.
        if (isValidIndex(i)) {
            currentIndex = i;
        }
    }

    public boolean isCurrentIndex(int i) {
        // The i >= 0 guard keeps -1 from matching when there is no current track.
        return i >= 0 && i == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with an equal uri wins when uris repeat.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Same id, the same tracks in display order and the same current track.
     */
    public boolean contentEquals(Object other) {
        // Play order, modes and player state are not compared, so two shuffles of one list with
        // the same current track are equal.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || ((Playlist) other).size() != size()
                || ((Playlist) other).currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), ((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same tracks in play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Compares through the stored order arrays whatever playMode is. For example, tracks
        // [a,b,c] with order {2,0,1} match tracks [c,a,b] with order {0,1,2}, since both play c,
        // a, b.
        for (int i = 0; i < order.length; i++) {
            if (!AudioItem.areSame(items.get(order[i]), other.items.get(other.order[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * New play order with the current track first; display order and indices stay.
     */
    public void shuffle() {
        // Example: the permutation gives {2,0,1} and currentIndex is 1, so slot 2 takes order[0]=2
        // and slot 0 takes 1, giving {1,0,2}.
        permute();
        int slot = slotOf(currentIndex);
        // slot is -1 with no current track, or 0 when the current track already leads; either way
        // the new permutation stays as it is.
        if (slot > 0) {
            order[slot] = order[0];
            order[0] = currentIndex;
        }
    }

    private void permute() {
        // Fisher–Yates: each slot from the end swaps with a random slot at or before it, so every
        // permutation is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swapped = order[i];
            order[i] = order[j];
            order[j] = swapped;
        }
    }

    private int slotOf(int index) {
        // Outside SHUFFLE the slot is the display index itself, so -1 stays -1.
        if (playMode != PlayMode.SHUFFLE) {
            return index;
        }
        for (int slot = 0; slot < order.length; slot++) {
            if (order[slot] == index) {
                return slot;
            }
        }
        // Reached for an index not in the order, which covers -1.
        return -1;
    }

    /**
     * The track at the slot of the play order, which is the list's own order unless shuffled.
     */
    private int indexAt(int slot) {
        return playMode == PlayMode.SHUFFLE ? order[slot] : slot;
    }

    /**
     * Moves to the next track in play order. ONE_TRACK repeats unless the user skips; at the end
     * ALL_TRACKS starts over (in a new order when shuffled), OFF starts over only for the user.
     * Returns false when there is no next track.
     */
    public boolean next(AdvanceCause cause) {
        // ONE_TRACK keeps the current track on completion; with no current track it falls through
        // so playback can start.
        if (repeatMode == RepeatMode.ONE_TRACK && cause != AdvanceCause.MANUAL && currentIndex >= 0) {
            return true;
        }
        // With no current track slotOf gives -1, so slot 0 is chosen. Example: three tracks,
        // sequential, currentIndex 2, COMPLETED with OFF gives slot 3, which is past the end;
        // neither ALL_TRACKS nor MANUAL applies, so the result is false.
        int slot = slotOf(currentIndex) + 1;
        if (slot >= order.length) {
            if (order.length == 0 || !(repeatMode == RepeatMode.ALL_TRACKS
                    || (repeatMode == RepeatMode.OFF && cause == AdvanceCause.MANUAL))) {
                return false;
            }
            // Each pass in shuffle mode gets a fresh permutation, and the track just played may
            // come first again.
            if (playMode == PlayMode.SHUFFLE) {
                permute();
            }
            slot = 0;
        }
        currentIndex = indexAt(slot);
        return true;
    }

    public boolean previous() {
        // Wraps to the last slot unless ONE_TRACK; OFF wraps here too, unlike next() on
        // completion. With no current track the slot is -2, so the last slot is chosen.
        int slot = slotOf(currentIndex) - 1;
        if (slot < 0) {
            if (order.length == 0 || repeatMode == RepeatMode.ONE_TRACK) {
                return false;
            }
            slot = order.length - 1;
        }
        currentIndex = indexAt(slot);
        return true;
    }

    /**
     * The order array is written as it is even when not shuffled, so fromJson restores the same
     * permutation.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        JSONArray slots = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            tracks.put(items.get(i).toJson());
            slots.put(order[i]);
        }
        return new JSONObject().put("id", orNull(id)).put("name", orNull(name))
                .put("ownerClassName", orNull(ownerClassName)).put("loadTrigger", orNull(loadTrigger))
                .put("playMode", playMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("order", slots).put("tracks", tracks);
    }

    private static Object orNull(Object value) {
        // Writes JSONObject.NULL instead of leaving the key out; enums are stored by name.
        return value != null ? value.toString() : JSONObject.NULL;
    }

    private static String optString(JSONObject json, String key) throws JSONException {
        // isNull is true both for a missing key and for JSON null, so either one reads back as
        // null.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        // The constructor sizes an identity order to the tracks; the saved slots overwrite it
        // below.
        Playlist playlist = new Playlist(optString(json, "id"), optString(json, "name"), items);
        playlist.ownerClassName = optString(json, "ownerClassName");
        String trigger = optString(json, "loadTrigger");
        playlist.loadTrigger = trigger != null ? LoadTrigger.valueOf(trigger) : null;
        playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // Taken as stored, without a range check.
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray slots = json.getJSONArray("order");
        // One slot is read per track; an order array shorter than the track list makes getInt
        // throw JSONException.
        for (int i = 0; i < playlist.order.length; i++) {
            playlist.order[i] = slots.getInt(i);
        }
        return playlist;
    }

    /**
     * Builds a playlist from the track arrays. Feed entries are fetched and replaced by their
     * episodes, so a list with feeds is built on a worker thread and build() can be cancelled.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until build() starts; FINISHED after success or a failed feed; CANCELLED is set
         * only by cancel().
         */
        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Matches the first standalone run of four digits, which becomes the item's year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

        public String id;
        public String name;
        public LoadTrigger loadTrigger;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * Each entry is {file, title, description, type}, kept in the order added, which build()
         * follows.
         */
        private final List<String[]> entries = new ArrayList<String[]>();
        /**
         * volatile because cancel() runs on a different thread from build().
         */
        private volatile State state = State.PENDING;
        /**
         * Published so that cancel() can disconnect a feed fetch in progress.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            return addTracks(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files decides the count; the other arrays must be at least as long.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
            }
            return this;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
            // Read once into a local so a concurrent reassignment can't slip between the null
            // check and the disconnect.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        /**
         * Returns null when a feed can't be fetched or read, or when cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            // A feed entry is replaced at its own position by its episodes, so they sit between
            // the neighbouring entries.
            for (String[] entry : entries) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(entry[3]);
                if (type != AudioItem.TrackType.FEED) {
                    items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                } else if (!addFeed(entry[0], items)) {
                    if (!isCancelled()) {
                        state = State.FINISHED;
                    }
                    return null;
                }
            }
            // cancel() may have arrived after the last feed was read.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.loadTrigger = loadTrigger;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // currentIndex is still -1 here, so shuffle() only permutes.
            if (playMode == PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = State.FINISHED;
            return playlist;
        }

        /**
         * Adds one "url" item per RSS 2.0 item that has an audio enclosure.
         */
        private boolean addFeed(String feedUrl, List<AudioItem> items) {
            try {
                // Stored in the field before anything is read so cancel() can reach it; the check
                // just after covers a cancel that came before this assignment.
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                if (isCancelled()) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect it from the document.
                    parser.setInput(in, null);
                    String album = null;
                    AudioItem item = null;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        // Checked on every parse event so a cancel stops a long feed promptly.
                        if (isCancelled()) {
                            return false;
                        }
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            if ("item".equals(tag)) {
                                item = new AudioItem(null, "", "", AudioItem.TrackType.URL);
                                item.album = album != null ? album : "";
                            } else if ("title".equals(tag) && item == null && album == null) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag.
                                album = parser.nextText();
                            } else if (item != null && "title".equals(tag)) {
                                item.title = parser.nextText();
                            } else if (item != null && "description".equals(tag)) {
                                item.description = parser.nextText();
                            } else if (item != null && "pubDate".equals(tag)) {
                                Matcher year = YEAR.matcher(parser.nextText());
                                item.year = year.find() ? year.group() : "";
                            } else if (item != null && "enclosure".equals(tag)) {
                                String type = parser.getAttributeValue(null, "type");
                                // Only audio enclosures set the uri; others leave it null.
                                if (type != null && type.startsWith("audio/")) {
                                    item.uri = parser.getAttributeValue(null, "url");
                                }
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            // Items that never got an audio enclosure still have a null uri and
                            // are dropped.
                            if (item.uri != null) {
                                items.add(item);
                            }
                            item = null;
                        }
                    }
                    return true;
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // cancel() disconnects from another thread, which can break a connect in progress
                return false;
            } finally {
                // Runs on success, failure and cancel alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder.
     */
    public static class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Package-visible and volatile; load() checks for CANCELLED between reads, so it can be
         * set from another thread.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * lastModified of the file last read, in milliseconds; stays 0 until a load gets past
         * reading.
         */
        long timestamp;
        /**
         * Set by the constructor or by a successful load(); null until one of them provides it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; a file that is not a playlist
         * leaves the state FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    // Stops at end of stream or once cancelled; a cancelled load then returns
                    // below without touching state or playlist.
                    for (int n = in.read(buffer); n > 0 && !isCancelled(); n = in.read(buffer)) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            timestamp = context.getFileStreamPath(fileName).lastModified();
            try {
                // Decoded as UTF-8 to match save(); a JSON error leaves any earlier playlist in
                // place.
                playlist = fromJson(new JSONObject(text.toString("UTF-8")));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        public Playlist createPlaylist(Context context) {
            // The same instance every time, or null when neither the constructor nor a load set
            // one.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The JSON is built before the file is opened, so a JSONException leaves an
                // existing file untouched.
                byte[] json = playlist.toJson().toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier contents of the file.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json);
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException | IOException e) {
                // Both kinds of failure reach the caller as IOException, with the cause kept.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
