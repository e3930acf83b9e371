/*
 * checks AudioService's playback states and broadcasts on Robolectric's ShadowMediaPlayer, which
 * here reports every source as 10000 ms long. send clears received, calls onStartCommand and idles
 * the main looper, so afterwards broadcasts() and received hold only what that one intent caused.
 * The playlist from PlaylistTest.threeTracks is shared with the service, so playerState and the
 * current index can be read back from it.
 */
package com.obderio.jaloux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.obderio.jaloux.AudioService.State;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.obderio.jaloux.broadcast.";
    private static final String EXTRA = "com.obderio.jaloux.extra.";
    /**
     * returned for every data source by the provider set in setUp; idling the looper by this much
     * plays a track to its end.
     */
    private static final int DURATION = 10000;

    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            received.add(intent);
        }
    };
    private LocalBroadcastManager broadcastManager;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // the MediaInfo gives each source a duration of DURATION and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcastManager.registerReceiver(receiver, filter);
        playlist = PlaylistTest.threeTracks();
        // created but not started; every test drives it through onStartCommand and its public
        // methods.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // called directly because the controller that built the service is not kept.
        service.onDestroy();
        broadcastManager.unregisterReceiver(receiver);
    }

    private void send(final String action, final Integer trackIndex) {
        Intent intent = new Intent(action);
        if (trackIndex != null) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        // cleared before the intent, not after, so the list holds exactly this intent's
        // broadcasts.
        received.clear();
        service.onStartCommand(intent, 0, 1);
        // without this idle, posted broadcasts would not yet reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * the broadcasts since the last intent, e.g. "STATE_CHANGED Playing".
     */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String state = intent.getStringExtra(EXTRA + "STATE");
            // a broadcast without a STATE extra yields just its action name.
            names.add(intent.getAction().substring(BROADCAST.length()) + (state != null ? " " + state : ""));
        }
        return names;
    }

    @Test
    public void playsAssetTrackToPlayingWithBroadcasts() {
        send(AudioService.getPlayAction(), 1);

        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), broadcasts());
        // index 1 is the second track, whose now-playing text is Two.
        assertEquals("Two", received.get(1).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(State.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(DURATION, service.getDuration());
    }

    @Test
    public void pauseResumesOnPlayAndStopUnloads() {
        send(AudioService.getPlayAction(), 0);
        Object player = service.player;

        send(AudioService.getPauseAction(), null);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), broadcasts());
        send(AudioService.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), broadcasts());
        // play after pause resumes the same player object instead of making a new one.
        assertSame(player, service.player);

        send(AudioService.getStopAction(), null);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), broadcasts());
        assertEquals(State.Stopped, playlist.playerState);
        // the position reads -1 once stop has released the player.
        assertEquals(-1, service.getCurrentPosition());
        assertNull(service.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        send(AudioService.getPlayAction(), 0);

        send(AudioService.getNextAction(), null);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(State.Playing, service.getState());

        send(AudioService.getPreviousAction(), null);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(State.Playing, service.getState());
    }

    @Test
    public void trackEndMovesOnByRepeatMode() {
        // repeat mode, track that ends, then the state and current track
        Object[][] rows = {
                {Playlist.RepeatMode.OFF, 2, State.Stopped, 2},
                {Playlist.RepeatMode.ONE_TRACK, 1, State.Playing, 1},
                {Playlist.RepeatMode.ALL_TRACKS, 2, State.Playing, 0},
        };
        // each row starts a fresh play on the same playlist and service.
        for (Object[] row : rows) {
            playlist.repeatMode = (Playlist.RepeatMode) row[0];
            send(AudioService.getPlayAction(), (Integer) row[1]);
            received.clear();

            // idling for one full duration lets the track reach its end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));

            assertEquals(row[0].toString(), row[2], service.getState());
            assertEquals(row[0].toString(), row[3], playlist.getCurrentIndex());
            // a stop at the end gives one broadcast, while moving to a track gives the four of the
            // first test: TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, Preparing and Playing.
            assertEquals(row[0].toString(), row[2] == State.Stopped ? 1 : 4, received.size());
        }
    }

    @Test
    public void seekMovesPositionAndBroadcastsIt() {
        send(AudioService.getPlayAction(), 0);
        received.clear();

        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("POSITION_CHANGED"), broadcasts());
        // the default of -1 makes a missing extra fail the check.
        assertEquals(4000, received.get(0).getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(4000, service.getCurrentPosition());
    }

    @Test
    public void unplayableTrackStopsWithError() {
        // setting the third track's source throws, so it never reaches Preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getFile(2)), new IOException("refused"));

        send(AudioService.getPlayAction(), 2);

        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Stopped", "ERROR"),
                broadcasts());
        // the message names the track's title.
        assertEquals("Unable to play Three.", received.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(State.Stopped, playlist.playerState);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
