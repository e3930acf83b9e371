/*
 * models a playlist and how to move through it: items keep a fixed order, while play order is
 * either those indices in sequence or the shuffleOrder permutation, and moveNext and movePrevious
 * step currentIndex through that order as the repeat mode dictates. Builder and Expander create
 * new lists and always give them a fresh shuffle; Serializer saves and restores every field except
 * status and playerState as JSON; checkConsistency repairs the manager's current list after it has
 * been loaded. currentIndex is private, so other code reaches it only through the getter and the
 * setter.
 */
package com.obderio.jaloux;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * the tracks of one list with its play order, repeat mode and current track. The playlist manager
 * builds it from the track arrays (Expander) and keeps it in the private file
 * "Audio452224_playlist.json" (Serializer); AudioService plays it.
 */
public class Playlist {
    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * MANUAL: the user asked for the next track; COMPLETED: the track played to its end.
     */
    public enum MoveReason {
        MANUAL,
        COMPLETED
    }

    /**
     * one generator shared by every shuffle in the process.
     */
    private static final Random RANDOM = new Random();

    public String name;
    public String id;
    /**
     * the assets folder an ASSET item's uri is relative to; null or empty for the assets root.
     */
    public String folder;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * for an Expander this is the time the list was built; Builder copies whatever it was given,
     * and Serializer keeps it apart from its own save time.
     */
    public long timestamp;
    /**
     * null when the track arrays did not match.
     */
    public List<AudioItem> items;
    /**
     * the play order in SHUFFLE: a permutation of the item indices.
     */
    public List<Integer> shuffleOrder;
    /**
     * written by AudioService on each of its state changes while it plays this list.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 for no current track.
     */
    private int currentIndex = -1;

    /**
     * package-private, so new lists come from Builder, Expander or Serializer.fromJson.
     */
    Playlist() {
    }

    /**
     * the list the serializer read.
     */
    public Playlist(final Serializer serializer, final Context context) {
        Playlist read = serializer.playlist;
        name = read.name;
        id = read.id;
        folder = read.folder;
        title = read.title;
        description = read.description;
        author = read.author;
        artwork = read.artwork;
        updateMode = read.updateMode;
        playlistMode = read.playlistMode;
        repeatMode = read.repeatMode;
        timestamp = read.timestamp;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        currentIndex = read.currentIndex;
    }

    public int size() {
        // null items give a size of 0, so every index is invalid and every lookup returns null.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < size();
    }

    /**
     * null for an index that is not valid.
     */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * the uri of that item; null for an index that is not valid.
     */
    public String getFile(final int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * not checked against size(), so a caller can leave an invalid index until checkConsistency
     * runs.
     */
    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    /**
     * null when there is no current track.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * the same logical list (same id and name), whatever its contents; false for null.
     */
    public boolean isSameAs(final Playlist other) {
        // contents and current index are ignored, so a reloaded copy with different tracks still
        // counts as the same list.
        return other != null && ObjectUtils.areEqual(id, other.id) && ObjectUtils.areEqual(name, other.name);
    }

    /**
     * a new random order of all indices into shuffleOrder.
     */
    public void shuffle() {
        // a new list is built each time, so an earlier order held elsewhere is not changed; with
        // no items the order is empty.
        List<Integer> order = indices(size());
        Collections.shuffle(order, RANDOM);
        shuffleOrder = order;
    }

    /**
     * the next index in play order. ALL_TRACKS wraps from the last to the first; otherwise the end
     * returns false with the index unchanged. ONE_TRACK keeps a current track for COMPLETED. From
     * no current track it moves to the first.
     */
    public boolean moveNext(final MoveReason reason) {
        // play-order position is found, moved one step and mapped back to an index. For example,
        // with 3 SEQUENTIAL items at index 2 and OFF, position 3 equals count and the call returns
        // false; with ALL_TRACKS it wraps to index 0. In SHUFFLE with order [2,0,1] and current
        // index 0, position 1 becomes 2, giving index 1. From -1, position -1 becomes 0, the first
        // track in play order.
        int count = size();
        if (count == 0) {
            return false;
        }
        int position = positionOf(currentIndex);
        // only a COMPLETED track repeats; a MANUAL move under ONE_TRACK steps on as in OFF, and so
        // also stops at the end.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == MoveReason.COMPLETED && position != -1) {
            return true;
        }
        position++;
        if (position == count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * the previous index in play order. ALL_TRACKS wraps from the first to the last; otherwise the
     * start returns false with the index unchanged.
     */
    public boolean movePrevious() {
        // from no current track, position -1 becomes -2, so the call returns false unless
        // ALL_TRACKS moves it to the last track.
        int count = size();
        if (count == 0) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * the position of an index in play order; -1 for an index that is not valid.
     */
    private int positionOf(final int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // SHUFFLE needs a shuffleOrder that holds every valid index; an index missing from it
        // gives -1, which moveNext treats as no current track.
        return playlistMode == PlaylistMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(final int position) {
        // position must be within 0 and size() - 1; both callers keep it there before calling.
        return playlistMode == PlaylistMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    private static List<Integer> indices(final int count) {
        List<Integer> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(i);
        }
        return list;
    }

    /**
     * mends the manager's current playlist, if any: a current index that is neither valid nor -1
     * becomes -1, and a shuffleOrder that is not a permutation of its indices is shuffled anew.
     */
    public static void checkConsistency() {
        // works on the manager's current list only; other Playlist objects are left as they are.
        Playlist playlist = Audio452224_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // -1 is also invalid, so it is rewritten as -1, which is harmless.
            if (!playlist.isValidIndex(playlist.currentIndex)) {
                playlist.currentIndex = -1;
            }
            List<Integer> order = playlist.shuffleOrder;
            // equal size plus equal sets proves a permutation, because duplicates would shrink the
            // set; [0,0,2] for 3 items has the right size but gives {0,2}, so it is reshuffled.
            // This runs in every mode, not only SHUFFLE.
            if (order == null || order.size() != playlist.size()
                    || !new HashSet<>(order).equals(new HashSet<>(indices(playlist.size())))) {
                playlist.shuffle();
            }
        }
    }

    /**
     * true when any entry of R.array.Audio452224_track_types is not ASSET: remote content goes
     * through the playlist manager (loaded, saved, refreshed).
     */
    public static boolean isExpandable(final Context context) {
        // an empty array returns false; names are compared exactly, case included, with the Type
        // constant's name.
        for (String type : context.getResources().getStringArray(R.array.Audio452224_track_types)) {
            if (!AudioItem.Type.ASSET.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * the list the screen builds from the track arrays itself; build() gives it a shuffled
     * shuffleOrder.
     */
    public static class Builder {
        public enum State {
            STARTED,
            CANCELLED,
            FINISHED
        }

        public String name;
        public String id;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp;
        public volatile State state;

        public Builder(final Context context) {
        }

        /**
         * title, description, author, artwork and folder stay null, and the items list is shared
         * rather than copied.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.name = name;
            playlist.id = id;
            playlist.updateMode = updateMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.items = items;
            playlist.timestamp = timestamp;
            // must come after items is set, since shuffle() sizes the order from items; null items
            // give an empty order.
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * reads and writes a playlist as JSON. state is volatile because the manager cancels from the
     * main thread while its worker reads.
     */
    public static class Serializer {
        public enum State {
            IDLE,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * IDLE until read starts; write never changes it.
         */
        public volatile State state = State.IDLE;
        /**
         * when the file was saved (System.currentTimeMillis()): set by write, read back by read.
         */
        public long timestamp;
        /**
         * the list to write, or the one read; read replaces it only when it ends DONE.
         */
        private Playlist playlist;

        public Serializer() {
        }

        public Serializer(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * reads the app's private file; FileNotFoundException when there is none. Content that is
         * not a playlist leaves state FAILED; a cancel leaves state CANCELLED and nothing read.
         */
        public void read(final Context context, final String fileName) throws IOException {
            // a cancel that comes before read starts skips even opening the file.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            // a missing file throws FileNotFoundException before parsing begins, which leaves
            // state RUNNING.
            String text = MetadataLoader.readText(context.openFileInput(fileName));
            try {
                JSONObject json = new JSONObject(text);
                Playlist read = fromJson(json);
                // a cancel that arrives while parsing discards the result, so playlist and
                // timestamp keep their old values and state stays CANCELLED.
                if (!isCancelled()) {
                    // a file without savedAt throws JSONException here and ends FAILED.
                    timestamp = json.getLong("savedAt");
                    playlist = read;
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled()) {
                    state = State.FAILED;
                }
            }
        }

        /**
         * writes the playlist as JSON with the save time, which timestamp then holds.
         */
        public void write(final DataOutputStream out) throws IOException {
            // the save time is taken before writing, so it is slightly earlier than the bytes on
            // disk.
            long savedAt = System.currentTimeMillis();
            try {
                JSONObject json = toJson(playlist);
                json.put("savedAt", savedAt);
                // raw UTF-8 bytes, not writeUTF, so there is no length prefix, and readText can
                // read the whole file back as text.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // set only after the write succeeds; a failure leaves the earlier value.
            timestamp = savedAt;
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // null fields vanish from the JSON, because put removes the key for a null value;
            // fromJson reads those absent keys back as null.
            json.put("name", playlist.name);
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("updateMode", nameOf(playlist.updateMode));
            json.put("playlistMode", nameOf(playlist.playlistMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("timestamp", playlist.timestamp);
            // stored as it is, so -1 round-trips as no current track.
            json.put("currentIndex", playlist.currentIndex);
            if (playlist.items != null) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("type", nameOf(item.type));
                    items.put(itemJson);
                }
                json.put("items", items);
            }
            if (playlist.shuffleOrder != null) {
                // the order is saved as given, even when it is not a permutation; checkConsistency
                // repairs it after loading.
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.name = string(json, "name");
            playlist.id = string(json, "id");
            playlist.folder = string(json, "folder");
            playlist.title = string(json, "title");
            playlist.description = string(json, "description");
            playlist.author = string(json, "author");
            playlist.artwork = string(json, "artwork");
            // an absent mode is read back as null, not as the field's default such as OFF.
            playlist.updateMode = constant(UpdateMode.class, json, "updateMode");
            playlist.playlistMode = constant(PlaylistMode.class, json, "playlistMode");
            playlist.repeatMode = constant(RepeatMode.class, json, "repeatMode");
            // timestamp and currentIndex are required; without them getLong or getInt throws and
            // the read ends FAILED.
            playlist.timestamp = json.getLong("timestamp");
            playlist.currentIndex = json.getInt("currentIndex");
            // isNull is true for both an absent key and a JSON null, and in either case items
            // stays null.
            if (!json.isNull("items")) {
                JSONArray items = json.getJSONArray("items");
                playlist.items = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemJson = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(itemJson, "uri"), string(itemJson, "title"),
                            string(itemJson, "description"), constant(AudioItem.Type.class, itemJson, "type"));
                    item.artist = string(itemJson, "artist");
                    item.album = string(itemJson, "album");
                    item.year = string(itemJson, "year");
                    playlist.items.add(item);
                }
            }
            if (!json.isNull("shuffleOrder")) {
                JSONArray order = json.getJSONArray("shuffleOrder");
                playlist.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    // getInt also accepts numeric strings and doubles, converting them, so a
                    // hand-edited order can still load.
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }
            return playlist;
        }

        private static String nameOf(final Enum<?> constant) {
            return constant != null ? constant.name() : null;
        }

        /**
         * null for a key that is absent (JSONObject.put drops null values).
         */
        private static String string(final JSONObject json, final String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E constant(final Class<E> type, final JSONObject json, final String key)
                throws JSONException {
            // Enum.valueOf throws IllegalArgumentException for an unknown name; read catches it
            // and marks the read FAILED.
            return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
        }
    }

    /**
     * builds the list from the four track arrays on the manager's worker thread; state is
     * volatile because cancel() comes from the main thread.
     */
    public static class Expander {
        public enum State {
            IDLE,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String title;
        public String description;
        public String author;
        public String artwork;
        /**
         * once CANCELLED it is never set back, because addTracks and build check it before doing
         * anything.
         */
        public volatile State state = State.IDLE;
        private final String id;
        private final String name;
        /**
         * null until addTracks, and when the arrays differ in length.
         */
        private List<AudioItem> items;

        public Expander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * one item per index, built as the screen's onCreate builds them; every types[i] must be an
         * AudioItem.Type name. Nothing is added when the lengths differ.
         */
        public Expander addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                  final String[] types) {
            // a cancelled expander returns itself unchanged so that chained calls still compile
            // and do nothing.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            // a length mismatch leaves items as it was, null on a first call, so build returns
            // null.
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                List<AudioItem> list = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // a cancel between tracks stops the loop before items is assigned, so the
                    // partial list is dropped.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // a name that is not a Type throws IllegalArgumentException out of addTracks,
                    // leaving state RUNNING.
                    itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                    list.add(itemBuilder.build());
                }
                items = list;
            }
            return this;
        }

        /**
         * null when the arrays differed in length or when cancelled.
         */
        public Playlist build() {
            if (items == null || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.items = items;
            // the build time, so a freshly expanded list is dated now, not when the arrays were
            // written.
            playlist.timestamp = System.currentTimeMillis();
            // shuffled even in SEQUENTIAL, so switching to SHUFFLE later already has an order.
            playlist.shuffle();
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            // checked only between tracks and in build, so one AudioItem being built is not
            // interrupted.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
