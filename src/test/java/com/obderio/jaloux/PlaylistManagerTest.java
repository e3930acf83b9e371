/*
 * runs Audio452224_PlaylistManager's work synchronously. handle calls onHandleIntent on the test
 * thread, idles the main looper, and returns the status from readStatus followed by the short
 * names of the broadcasts that came. Every action names the same playlist file. The manager's
 * static current playlist is set to the three-track list before each test and cleared after it, so
 * no list leaks between tests. The tests cover an expand-then-load round trip, missing and stale
 * files, mismatched resource arrays, saving with no list, and work after CANCEL.
 */
package com.obderio.jaloux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.obderio.jaloux.Audio452224.PlaylistManager.";
    /**
     * extras use a different prefix from the actions and broadcasts.
     */
    private static final String EXTRA = "com.obderio.jaloux.PlaylistManager.extra.";
    private static final String FILE = "Audio452224_playlist.json";

    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // the action minus the prefix and "broadcast.", e.g. PLAYLIST_SAVED.
            received.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
        }
    };
    private LocalBroadcastManager broadcastManager;
    private Audio452224_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcastManager.registerReceiver(receiver, filter);
        // created only; intents reach it through handle.
        manager = Robolectric.buildService(Audio452224_PlaylistManager.class).create().get();
        Audio452224_PlaylistManager.setCurrentPlaylist(PlaylistTest.threeTracks());
    }

    @After
    public void tearDown() {
        broadcastManager.unregisterReceiver(receiver);
        Audio452224_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * runs the intent as the worker thread would; gives the status then the broadcasts it sent.
     */
    private List<String> handle(final Intent intent) {
        received.clear();
        // called directly instead of through onStartCommand, so the work finishes on the test
        // thread before idle delivers its broadcasts.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        // the status comes first, so each expected list reads as status, then broadcasts.
        result.add(Audio452224_PlaylistManager.readStatus(manager).name());
        result.addAll(received);
        return result;
    }

    private Intent action(final String name) {
        return new Intent(PREFIX + "action." + name).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expand(final int filesResId) {
        // only the files array varies; titles, descriptions and types always come from the sample
        // arrays, so a files array of another length makes them disagree.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", filesResId)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio452224_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio452224_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio452224_track_types);
    }

    @Test
    public void expandSavesAndLoadOfTheFreshFileGivesTheSameList() {
        // an AudioService exists so the test can see the manager hand it each new playlist.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // SAVED is the status, and SAVE_AFTER_EXPANDING adds PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        assertEquals(Arrays.asList("SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                handle(expand(R.array.Audio452224_track_files).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        Playlist expanded = Audio452224_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        // the fourth item of the sample list is a live stream.
        assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(3).type);
        assertSame(expanded, service.getPlaylist());

        assertEquals(Arrays.asList("FRESH", "PLAYLIST_LOADED"), handle(action("LOAD")));

        Playlist loaded = Audio452224_PlaylistManager.getCurrentPlaylist();
        // LOAD builds a new Playlist object that is equal in items and shuffle order, and gives
        // that one to the service too.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
        assertSame(loaded, service.getPlaylist());
        service.onDestroy();
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws InterruptedException {
        // no file has been saved yet in this test.
        assertEquals(Arrays.asList("NOT_FOUND", "PLAYLIST_NOT_LOADED"), handle(action("LOAD")));

        assertEquals(Arrays.asList("SAVED", "PLAYLIST_SAVED"), handle(action("SAVE")));
        // the 20 ms sleep makes the saved file older than the 1 ms MAX_AGE_MILLISECS, so LOAD
        // reports STALE.
        Thread.sleep(20);
        assertEquals(Arrays.asList("STALE", "PLAYLIST_NOT_LOADED"),
                handle(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
    }

    @Test
    public void expandWithArraysOfDifferentLengthsFails() {
        // activity_000_classes as the files array differs in length from the sample arrays.
        assertEquals(Arrays.asList("ERROR_EXPANDING", "ERROR"), handle(expand(R.array.activity_000_classes)));
    }

    @Test
    public void saveWithoutListFails() {
        Audio452224_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(Arrays.asList("ERROR_SAVING", "ERROR"), handle(action("SAVE")));
    }

    @Test
    public void workAfterCancelReportsCancelled() {
        // CANCEL goes through onStartCommand, not handle; the later LOAD and EXPAND both report
        // cancellation, so the cancel stays in effect across intents.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

        assertEquals(Arrays.asList("CANCELLED_LOADING", "ERROR"), handle(action("LOAD")));
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "ERROR"), handle(expand(R.array.Audio452224_track_files)));
    }
}
