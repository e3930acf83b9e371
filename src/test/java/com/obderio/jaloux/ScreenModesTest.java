/*
 * checks shuffle, repeat, refresh and a recreated screen under Robolectric through AppHost,
 * clicking as a user would. open launches the screen through a controller kept for recreate and
 * waits until the fourth row exists. modes joins the value saved in the activity's shared
 * preferences with the mode on the playlist held by AudioService, so one string shows that a
 * change was both stored and passed to the player. Each test closes the host afterwards.
 */
package com.obderio.jaloux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** shuffle, repeat, refresh and a recreated screen, run as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ScreenModesTest {
    private final AppHost host = new AppHost();
    /**
     * kept so the recreation test can rebuild the same activity.
     */
    private ActivityController<Audio452224> controller;

    @After
    public void tearDown() {
        host.close();
    }

    private Audio452224 open() {
        controller = host.launch();
        Audio452224 screen = controller.get();
        // row 3 is the fourth and last row, so its presence means the list has loaded.
        host.until(() -> AppHost.row(screen, 3) != null);
        return screen;
    }

    private static Menu menu(Audio452224 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private Playlist played() {
        // the AudioService found by class name through the host; its playlist is the one the
        // player follows.
        return host.<AudioService>service(AudioService.class.getName()).getPlaylist();
    }

    /** the stored mode, then the player's, e.g. "SHUFFLE SHUFFLE". */
    private String modes(String key) {
        Playlist list = played();
        // PLAYLIST_MODE reports playlistMode; any other key is treated as the repeat key and
        // reports repeatMode.
        return host.app.getSharedPreferences("com.obderio.jaloux.AudioActivity", Context.MODE_PRIVATE).getString(key, null)
                + " " + (key.equals("PLAYLIST_MODE") ? list.playlistMode : list.repeatMode);
    }

    /** the button toggles shuffle and tells it; the menu entries set it. */
    @Test
    public void shuffleTogglesAndReachesThePlayer() {
        Audio452224 screen = open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView play = screen.findViewById(R.id.play);

        // the screen starts in SEQUENTIAL, so the first click turns shuffle on.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE SHUFFLE", modes("PLAYLIST_MODE"));
        // the play button's accent colour marks shuffle on.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // the shuffle order must hold all four item indexes, 0 to 3.
        assertTrue(played().shuffleOrder.containsAll(Arrays.asList(0, 1, 2, 3)));

        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL SEQUENTIAL", modes("PLAYLIST_MODE"));
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        // the menu entries set a mode outright instead of toggling it.
        menu(screen).performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertEquals("SHUFFLE SHUFFLE", modes("PLAYLIST_MODE"));
        menu(screen).performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals("SEQUENTIAL SEQUENTIAL", modes("PLAYLIST_MODE"));
    }

    /** the button cycles the repeat modes, the icon tells them; with ALL_TRACKS the last track's end plays the first. */
    @Test
    public void repeatCyclesAndIsObeyedAtTheEnd() {
        Audio452224 screen = open();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView play = screen.findViewById(R.id.play);
        // from OFF each click steps to the next mode in this list and the third returns to OFF;
        // the accent colour shows for the first two only.
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(modes[i] + " " + modes[i], modes("REPEAT_MODE"));
            assertEquals(i < 2, play.getColorFilter().equals(repeat.getColorFilter()));
        }

        menu(screen).performIdentifierAction(R.id.repeat_mode_single, 0);
        assertEquals("ONE_TRACK ONE_TRACK", modes("REPEAT_MODE"));
        menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals("ALL_TRACKS ALL_TRACKS", modes("REPEAT_MODE"));
        // row 3, Live Radio, is the last track; idling one track length plus a second lets it
        // finish, and ALL_TRACKS must wrap to row 0 and keep playing.
        AppHost.row(screen, 3).performClick();
        host.settle();
        assertEquals("Live Radio", AppHost.text(screen, R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MS + 1000));
        host.settle();
        assertEquals("Morning Tone", AppHost.text(screen, R.id.track_title));
        assertTrue(AppHost.describe(screen).contains("[Pause]"));
    }

    /** refresh expands the list again and saves it; its item spins meanwhile. */
    @Test
    public void refreshExpandsAndSavesWhileSpinning() {
        Audio452224 screen = open();
        // settled first so that before is the loaded list, not one still being built.
        host.settle();
        Playlist before = Audio452224_PlaylistManager.getCurrentPlaylist();
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        // while the refresh runs its menu item shows a progress bar; after settling the action
        // view is gone.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        // the manager holds the newly expanded list, and saved it.
        assertNotSame(before, Audio452224_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio452224_PlaylistManager.readStatus(screen));
        assertNull(refresh.getActionView());
    }

    /** a recreated screen keeps the list, the playing track's title and the track info. */
    @Test
    public void recreationKeepsListTitleAndTrackInfo() {
        Audio452224 screen = open();
        // row 0 plays while row 1's info is opened, so the kept info must be row 1's, not the
        // playing track's.
        AppHost.row(screen, 0).performClick();
        host.settle();
        AppHost.row(screen, 1).performLongClick();
        // the context menu's first entry: track info.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        host.settle();
        assertTrackInfo(ShadowDialog.getLatestDialog());

        // recreate gives a new activity instance, which must rebuild the rows and title from the
        // kept state.
        Audio452224 again = controller.recreate().get();
        host.settle();
        assertTrue(AppHost.describe(again).contains("Row 4: Live Radio"));
        assertEquals("Morning Tone", AppHost.text(again, R.id.track_title));
        // Android reopens the managed dialog; Robolectric keeps none, so the test does.
        again.showTrackInfoPanel();
        assertTrackInfo(ShadowDialog.getLatestDialog());
    }

    /**
     * the info shown must be row 1's, Evening Tone, with its title and description.
     */
    private static void assertTrackInfo(Dialog dialog) {
        assertTrue(dialog.isShowing());
        assertEquals("Evening Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone at 660 Hz.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
