/*
 * tests Playlist without a screen: how the current index moves by play order, repeat mode and move
 * reason; a save through Serializer read back into an equal list; the states Serializer and
 * Expander end in on bad input; and an AudioItem's round trip through a Parcel. threeTracks builds
 * the shared fixture, two ASSET items then one URL item, which the navigation and save tests
 * change field by field. The save and corrupt-file tests use the same file name in the app's
 * private storage, and the missing-file check relies on that file being absent when its test
 * starts.
 */
package com.obderio.jaloux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.obderio.jaloux.Playlist.MoveReason;
import com.obderio.jaloux.Playlist.RepeatMode;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Audio452224_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * items 0 and 1 are ASSET tracks and item 2 is a URL track, so play positions 0 to 2 map onto
     * three items; the method is static and not private, so the package can build the same list.
     */
    static Playlist threeTracks() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "id";
        builder.name = "name";
        builder.items = new ArrayList<>(Arrays.asList(new AudioItem("track1.wav", "One", "", AudioItem.Type.ASSET),
                new AudioItem("track2.wav", "Two", "", AudioItem.Type.ASSET),
                new AudioItem("http://localhost:8000/files/track3.wav", "Three", "", AudioItem.Type.URL)));
        return builder.build();
    }

    @Test
    public void movesByPlayOrderRepeatModeAndReason() {
        // repeat mode, reason (null: movePrevious), start and expected position in play order;
        // -1: the move returns false and the index stays
        Object[][] rows = {
                {RepeatMode.OFF, MoveReason.MANUAL, 0, 1}, {RepeatMode.OFF, MoveReason.MANUAL, 2, -1},
                {RepeatMode.OFF, MoveReason.COMPLETED, 0, 1}, {RepeatMode.OFF, MoveReason.COMPLETED, 2, -1},
                {RepeatMode.OFF, null, 0, -1}, {RepeatMode.OFF, null, 2, 1},
                {RepeatMode.ONE_TRACK, MoveReason.MANUAL, 0, 1}, {RepeatMode.ONE_TRACK, MoveReason.MANUAL, 2, -1},
                {RepeatMode.ONE_TRACK, MoveReason.COMPLETED, 0, 0}, {RepeatMode.ONE_TRACK, MoveReason.COMPLETED, 2, 2},
                {RepeatMode.ONE_TRACK, null, 0, -1}, {RepeatMode.ONE_TRACK, null, 2, 1},
                {RepeatMode.ALL_TRACKS, MoveReason.MANUAL, 0, 1}, {RepeatMode.ALL_TRACKS, MoveReason.MANUAL, 2, 0},
                {RepeatMode.ALL_TRACKS, MoveReason.COMPLETED, 0, 1}, {RepeatMode.ALL_TRACKS, MoveReason.COMPLETED, 2, 0},
                {RepeatMode.ALL_TRACKS, null, 0, 2}, {RepeatMode.ALL_TRACKS, null, 2, 1},
        };
        Playlist playlist = threeTracks();
        // the same table runs once per PlaylistMode; order maps a play position to an item index,
        // so in SHUFFLE with shuffleOrder [2, 0, 1] position 1 means item 0, while every other
        // mode is taken as sequential.
        for (Playlist.PlaylistMode mode : Playlist.PlaylistMode.values()) {
            playlist.playlistMode = mode;
            // shuffleOrder is set before each mode's rows, so the table is always read through the
            // order the test expects.
            playlist.shuffleOrder = Arrays.asList(2, 0, 1);
            int[] order = mode == Playlist.PlaylistMode.SHUFFLE ? new int[]{2, 0, 1} : new int[]{0, 1, 2};
            for (Object[] row : rows) {
                String message = mode + " " + Arrays.toString(row);
                playlist.repeatMode = (RepeatMode) row[0];
                int start = (Integer) row[2];
                int expected = (Integer) row[3];
                // setCurrentIndex takes an item index, so the start position is turned into one;
                // e.g. SHUFFLE, ALL_TRACKS, movePrevious from position 0 starts at item 2 and must
                // end at position 2, which is item 1.
                playlist.setCurrentIndex(order[start]);
                boolean moved = row[1] == null ? playlist.movePrevious() : playlist.moveNext((MoveReason) row[1]);
                assertEquals(message, expected != -1, moved);
                // when the move is refused the index must still be the start item, not a cleared
                // or clamped one.
                assertEquals(message, order[expected == -1 ? start : expected], playlist.getCurrentIndex());
            }
            // an index of -1 means nothing is current; a COMPLETED move must then land on the
            // first play position, here with the last row's ALL_TRACKS still set.
            playlist.setCurrentIndex(-1);
            playlist.moveNext(MoveReason.COMPLETED);
            assertEquals(mode.name(), order[0], playlist.getCurrentIndex());
        }
    }

    /**
     * the list covers every field a save must keep, current index included; list equality compares
     * the entries one by one with equals.
     */
    private static List<Object> fields(final Playlist p) {
        return Arrays.asList(p.name, p.id, p.folder, p.title, p.description, p.author, p.artwork, p.updateMode,
                p.playlistMode, p.repeatMode, p.timestamp, p.items, p.shuffleOrder, p.getCurrentIndex());
    }

    @Test
    public void savedListReadsBackEqual() throws IOException {
        // each field is moved off its default so the round trip shows it was written and read,
        // down to one item's artist.
        Playlist saved = threeTracks();
        saved.folder = "music";
        saved.title = "Title";
        saved.timestamp = 1234L;
        saved.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        saved.repeatMode = RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        saved.items.get(0).artist = "Artist";
        Playlist.Serializer writer = new Playlist.Serializer(saved);
        // mode 0 is MODE_PRIVATE, which replaces any earlier content of the file.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(FILE, 0))) {
            writer.write(out);
        }

        Playlist.Serializer reader = new Playlist.Serializer();
        reader.read(context, FILE);

        assertEquals(Playlist.Serializer.State.DONE, reader.state);
        // the Serializer's own timestamp is checked apart from the playlist's timestamp field
        // (1234).
        assertEquals(writer.timestamp, reader.timestamp);
        assertEquals(fields(saved), fields(new Playlist(reader, context)));
    }

    @Test
    public void missingFileThrowsAndCorruptFileFails() throws IOException {
        // a missing file throws from read, while a file with content that cannot be parsed
        // (written next, a JSON object cut off after its first key) ends in the FAILED state
        // without throwing.
        assertThrows(FileNotFoundException.class, () -> new Playlist.Serializer().read(context, FILE));

        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(FILE, 0))) {
            out.write("{\"name\": ".getBytes("UTF-8"));
        }
        Playlist.Serializer reader = new Playlist.Serializer();
        reader.read(context, FILE);
        assertEquals(Playlist.Serializer.State.FAILED, reader.state);
    }

    @Test
    public void expanderGivesNoListForArraysOfDifferentLengthsOrWhenCancelled() {
        String[] one = {"track1.wav"};
        // the third array is empty while the others hold one entry, so lengths differ and build
        // gives null.
        assertNull(new Playlist.Expander("id", "name").addTracks(one, one, new String[0], new String[]{"ASSET"}).build());

        // the arrays match in length here, so only the cancel before build explains the null and
        // the CANCELLED state.
        Playlist.Expander expander = new Playlist.Expander("id", "name").addTracks(one, one, one, new String[]{"ASSET"});
        expander.cancel();
        assertNull(expander.build());
        assertEquals(Playlist.Expander.State.CANCELLED, expander.state);
    }

    @Test
    public void audioItemSurvivesParcel() {
        AudioItem item = new AudioItem("http://localhost:8000/", "Live", "Stream", AudioItem.Type.LIVE_STREAM);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2001";
        // artist, album and year are set beyond the constructor's fields; the parcel is rewound
        // before reading, since writing leaves its position at the end, and recycled afterwards.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
