/*
 * Holds an ordered list of AudioItem tracks, plus the current index and the modes that decide how
 * previous and next move. Moves go through playOrder, which is either the identity order or a
 * cached shuffled permutation, and through move, which finds the current index in that order and
 * steps one place. PlaylistBuilder collects tracks from resource arrays or fetched M3U lists and
 * copies them into a new Playlist in build, and PlaylistLoader writes a playlist as one JSON
 * object to a private file and rebuilds one from it through open and then read.
 */
package com.dralerio.lagudangdutreggae;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the shuffle order and the repeat and shuffle
 * modes. Built by PlaylistBuilder from the screen's four resource arrays, and saved and read
 * back as JSON by PlaylistLoader.
 */
public class Playlist {

    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum ExpandMode {AUTOMATIC}

    enum AdvanceReason {MANUAL}

    private static final Random RANDOM = new Random();

    String id;
    String title;
    /** Asset files of the playlist live in this assets folder. */
    String folder = "audio";
    /** Class name of the screen that shows the playlist. */
    String creator;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * playerState is neither written nor read by PlaylistLoader, so a loaded playlist starts
     * Stopped.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    String description, author, category, version, imageUrl, language;
    String groupId, groupType, groupTitle, groupDescription;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; getCurrentItem then gives null, and move treats it as lying
     * before the first track or after the last.
     */
    private int currentIndex = -1;
    /** Shuffled play order of the item indexes; null until shuffle() runs. */
    private int[] order;

    static void checkState() {
    }

    /**
     * True when one of the screen's tracks is a remote list ("list"), which only the manager's
     * EXPAND turns into tracks.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Walks only as far as the shorter array, so a type with no matching file entry is
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("list".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isSamePlaylist(Playlist other) {
        // Identity is the id alone, and two null ids also count as the same playlist.
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * Equal lists: the same playlist with the same tracks and the same current track.
     */
    boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) other;
        // The cheap checks come first, so items are only compared once id, size and current index
        // already agree.
        if (!isSamePlaylist(p) || p.size() != size() || p.currentIndex != currentIndex) {
            return false;
        }
        // Compares by index, not by play order, so the shuffle order plays no part here.
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), p.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inside-out Fisher–Yates: each index i goes to a random slot j ≤ i, and the value that was
     * there moves to slot i. For three tracks with j = 0, 0, 1 the order grows [0], then [1,0],
     * then [1,2,0]. An empty list gives an empty order.
     */
    void shuffle() {
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = RANDOM.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
    }

    /**
     * True when both lists play the same tracks in the same order.
     */
    boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Each side is read through its own play order, so a shuffled list matches a sequential
        // one when its shuffle visits the same tracks in turn; the call may shuffle either list if
        // its order is missing or stale.
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            if (!AudioItem.areSame(items.get(mine[i]), other.items.get(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Linear search for the first track with this uri; -1 when there is none, and a null uri
     * matches a track whose uri is null.
     */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    String getSource(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves back one track in play order, under ONE_TRACK too. ALL_TRACKS wraps from the first to
     * the last; otherwise the first track has no previous and null comes back.
     */
    AudioItem previous() {
        return move(-1);
    }

    /**
     * Moves on one track in play order. ALL_TRACKS wraps from the last to the first; otherwise the
     * last track has no next and null comes back. ONE_TRACK is the player's, at the end of a track.
     */
    AudioItem next(AdvanceReason reason) {
        return move(1);
    }

    private AudioItem move(int step) {
        if (items.isEmpty()) {
            return null;
        }
        // In shuffle mode this may reshuffle first, when no order exists or the number of tracks
        // changed.
        int[] playOrder = playOrder();
        // The current index is looked up by value in the order; if it is -1 or not found, position
        // stays -1.
        int position = -1;
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                position = i;
                break;
            }
        }
        // With no current track, next starts at the first track and previous at the last.
        position = (position == -1 && step < 0 ? playOrder.length : position) + step;
        // With four tracks in sequence, next from index 3 gives position 4, which wraps to 0 under
        // ALL_TRACKS and otherwise returns null. With no current track, previous gives 4 - 1 = 3,
        // the last track.
        if (position < 0 || position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            // Adding the length before the modulo stops -1 from staying negative: (-1 + 4) % 4 =
            // 3.
            position = (position + playOrder.length) % playOrder.length;
        }
        // currentIndex changes only when the move succeeds, so a null return leaves the current
        // track as it was.
        currentIndex = playOrder[position];
        return getCurrentItem();
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The cached order is kept across calls, so next and previous walk one fixed
            // permutation; a different track count forces a new one.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // Sequential mode builds a fresh identity array on each call and never touches order.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Builds a playlist from a screen's four arrays: file (asset name or URL), title, description
     * and type ("asset", "remote", "stream" or "list"). fromResources leaves "list" entries out;
     * addTracks, run by a playlist manager off the main thread, fetches each list (M3U over HTTP)
     * and puts its tracks in its place.
     */
    static class PlaylistBuilder {
        String id;
        String title;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String creator;
        String description, author, category, version, imageUrl, language;
        String groupId, groupType, groupTitle, groupDescription;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile so that a cancel from the main thread, and flag reads from
         * another thread, are seen while addTracks runs on a worker.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set when any list fails to fetch; the remaining entries are still added, but build then
         * returns null.
         */
        private boolean failed;

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources res = context.getResources();
            add(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes), false);
            return this;
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started spans the whole call, every list fetch included, and the finally block
            // clears it even when add throws.
            started = true;
            try {
                add(files, titles, descriptions, types, true);
            } finally {
                started = false;
            }
            return this;
        }

        /**
         * The title, description and type arrays must be at least as long as files, since each of
         * them is indexed by the same i.
         */
        private void add(String[] files, String[] titles, String[] descriptions, String[] types,
                boolean expand) {
            // Checking cancelled before each entry stops the walk between entries, and the tracks
            // added so far stay.
            for (int i = 0; i < files.length && !cancelled; i++) {
                if (!"list".equals(types[i])) {
                    // Types are upper-cased with Locale.US so the enum name does not depend on the
                    // device language; an unknown type throws IllegalArgumentException from
                    // valueOf.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.US))));
                } else if (expand) {
                    try {
                        // The list's own description is given to every track the list holds.
                        addList(files[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            }
        }

        /**
         * Adds the tracks of the M3U list at url, each a remote file titled by its #EXTINF line,
         * else by its file name.
         */
        private void addList(String url, String description) throws IOException {
            // running covers only the network read of one list, while started covers the whole
            // addTracks call.
            running = true;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String trackTitle = null;
                // cancelled is tested before each line is read, and a cancel keeps the tracks
                // already added.
                for (String line; !cancelled && (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Everything after the first comma becomes the title: "#EXTINF:215,Artist
                        // - Song" gives "Artist - Song". With no comma, indexOf gives -1 and the
                        // whole line, prefix included, becomes the title.
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the list's URL, so "b.mp3" in a list at
                        // a/list.m3u points to a/b.mp3; absolute entries are kept as they are.
                        String uri = new URL(new URL(url), line).toString();
                        if (trackTitle == null || trackTitle.length() == 0) {
                            // Without a usable #EXTINF title, the last path segment, such as
                            // b.mp3, is used.
                            trackTitle = Uri.parse(uri).getLastPathSegment();
                        }
                        items.add(new AudioItem(uri, trackTitle, description, AudioItem.TrackType.REMOTE));
                        // Clearing the title stops one #EXTINF line from naming later tracks.
                        trackTitle = null;
                    }
                }
            } finally {
                // running is reset even when the read fails, and the IOException then goes on to
                // add, which marks the build failed.
                connection.disconnect();
                running = false;
            }
        }

        /**
         * Null when a remote list could not be fetched.
         */
        Playlist build() {
            // build does not look at cancelled, so a cancelled builder yields the tracks that were
            // added before the cancel.
            if (failed) {
                return null;
            }
            // currentIndex stays -1 and folder keeps its default, since the builder holds neither.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.creator = creator;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.imageUrl = imageUrl;
            playlist.language = language;
            playlist.groupId = groupId;
            playlist.groupType = groupType;
            playlist.groupTitle = groupTitle;
            playlist.groupDescription = groupDescription;
            // The items are copied into the playlist's own list, so later additions to the builder
            // do not reach it.
            playlist.items.addAll(items);
            return playlist;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }

        /**
         * Called from the main thread; the worker stops fetching at its next line.
         */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as JSON to a file of the app's files folder (write), or opens such a file
     * (open) and gives back its playlist (read). timestamp is the opened file's time.
     */
    static class PlaylistLoader {
        enum CancelMode {CANCEL}

        /**
         * Volatile, so a cancel set by another thread is seen between reads in open.
         */
        volatile CancelMode cancelMode;
        /**
         * The file's time in milliseconds from lastModified, set by open before the content is
         * read.
         */
        long timestamp;

        private final Playlist playlist;
        /**
         * Set only by an open that completed without a cancel; read turns it into a Playlist.
         */
        private JSONObject json;
        private volatile boolean started;
        private volatile boolean running;
        private boolean failed;

        PlaylistLoader() {
            this(null);
        }

        /**
         * write needs the playlist given here; the no-argument form serves open and read.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent. A file that holds no JSON object
         * leaves the loader failed.
         */
        void open(Context context, String fileName) throws IOException {
            started = true;
            try (Reader in = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
                // The time is taken only after the file has opened, so a missing file throws first
                // and leaves timestamp unchanged.
                timestamp = context.getFileStreamPath(fileName).lastModified();
                running = true;
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                // Reads 4096 chars at a time and checks the cancel flag between reads; a cancel
                // leaves json null, so read then returns null.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    text.append(buffer, 0, n);
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // started covers the whole open and running only the reading after the file
                // opened; both are cleared even on error.
                started = false;
                running = false;
            }
        }

        /**
         * Returns null when open was not called, was cancelled or failed.
         */
        Playlist read(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                result.id = text(json, "id");
                result.title = text(json, "title");
                // A key that is missing or JSON null gives null, and this replaces folder's
                // default as well.
                result.folder = text(json, "folder");
                result.creator = text(json, "creator");
                // The modes, items, each track type and currentIndex are required: getString,
                // getJSONArray and getInt throw JSONException when a key is absent, and an unknown
                // enum name throws IllegalArgumentException, and both come back as IOException.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.description = text(json, "description");
                result.author = text(json, "author");
                result.category = text(json, "category");
                result.version = text(json, "version");
                result.imageUrl = text(json, "imageUrl");
                result.language = text(json, "language");
                result.groupId = text(json, "groupId");
                result.groupType = text(json, "groupType");
                result.groupTitle = text(json, "groupTitle");
                result.groupDescription = text(json, "groupDescription");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                            text(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.year = text(track, "year");
                    result.items.add(item);
                }
                // currentIndex is not range-checked; an out-of-range value only makes
                // getCurrentItem return null.
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        void write(Context context, String fileName) throws IOException {
            started = true;
            try {
                JSONObject out = new JSONObject();
                // org.json's put with a null value removes the key, so null fields are left out,
                // and read gets null for them again through text.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("creator", playlist.creator);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                out.put("version", playlist.version);
                out.put("imageUrl", playlist.imageUrl);
                out.put("language", playlist.language);
                out.put("groupId", playlist.groupId);
                out.put("groupType", playlist.groupType);
                out.put("groupTitle", playlist.groupTitle);
                out.put("groupDescription", playlist.groupDescription);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("type", item.type.name());
                    track.put("title", item.title);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("description", item.description);
                    tracks.put(track);
                }
                out.put("items", tracks);
                out.put("currentIndex", playlist.currentIndex);
                // running marks only the file write, after the JSON is built.
                running = true;
                try (OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                started = false;
                running = false;
            }
        }

        private static String text(JSONObject object, String key) {
            // optString turns a non-string value into its text, so a number such as 1999 comes
            // back as "1999".
            return object.isNull(key) ? null : object.optString(key);
        }

        boolean isCancelled() {
            // True once any thread sets cancelMode to CANCEL; nothing here resets it.
            return cancelMode == CancelMode.CANCEL;
        }

        boolean isFailed() {
            return failed;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
