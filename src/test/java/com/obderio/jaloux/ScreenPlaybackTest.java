/*
 * plays tracks from the screen under Robolectric, as a user would, and checks the title, row
 * markers, play and pause buttons, seek bar and AudioService state. play settles, advances the
 * main looper's clock by whole seconds and settles again, so playback time passes between checks;
 * click presses a button and lets two seconds pass. row reads one row from AppHost.describe. Each
 * test closes the host afterwards.
 */
package com.obderio.jaloux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * playback from the screen: rows, media buttons, the seek bar and the options menu's stop and go-to
 * entries, as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlaybackTest {
    private final AppHost host = new AppHost();
    private Audio452224 screen;
    private AudioService service;

    @After
    public void tearDown() {
        host.close();
    }

    private void open() {
        screen = host.open();
        service = host.service(AudioService.class.getName());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        play(2);
    }

    private void play(int seconds) {
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle();
    }

    private String row(int index) {
        return AppHost.describe(screen).split("\n")[index + 1];
    }

    private void assertPlaying(boolean playing) {
        // the play and pause buttons swap between GONE and VISIBLE, so both are checked.
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappedRowPlays() {
        open();
        AppHost.row(screen, 1).performClick();
        play(3);
        assertEquals("Evening Tone", AppHost.text(screen, R.id.track_title));
        assertEquals("Row 2: \u25B6 Evening Tone", row(1));
        assertPlaying(true);
        // a total of 3:00 is the track length that the half-way seek's 1:30 below also relies on.
        assertEquals("3:00", AppHost.text(screen, R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        int progress = bar.getProgress();
        // three idled seconds must have moved the bar past one second, and the elapsed text must
        // show the same value.
        assertTrue(progress >= 1000);
        assertEquals(TimeFormatter.format(progress), AppHost.text(screen, R.id.time_current));
        play(2);
        assertTrue(bar.getProgress() >= progress + 2000);
        assertEquals(TimeFormatter.format(bar.getProgress()), AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void buttonsAndStop() {
        open();
        click(R.id.play);
        // ▶ marks the playing row, ‖ a paused row, and no mark is left after stop.
        assertEquals("Row 1: \u25B6 Morning Tone", row(0));
        click(R.id.pause);
        assertPlaying(false);
        assertEquals("Row 1: \u2016 Morning Tone", row(0));
        // the position held while paused must grow by at least the two seconds played after
        // resuming.
        int paused = service.getCurrentPosition();
        click(R.id.play);
        assertPlaying(true);
        assertTrue(service.getCurrentPosition() >= paused + 2000);
        click(R.id.next);
        assertEquals("Evening Tone", AppHost.text(screen, R.id.track_title));
        assertEquals("Row 2: \u25B6 Evening Tone", row(1));
        click(R.id.prev);
        assertEquals("Row 1: \u25B6 Morning Tone", row(0));
        // clickMenuItem returns true when the screen handled the stop entry.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        play(1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertPlaying(false);
        assertEquals("", AppHost.text(screen, R.id.track_title));
        assertEquals("Row 1: Morning Tone", row(0));
    }

    @Test
    public void draggedSeekBarSeeks() {
        open();
        AppHost.row(screen, 0).performClick();
        play(1);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // x is the middle of the bar's track, padding left out, so a press and release there seeks
        // to half the track.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.settle();
        int half = AppHost.TRACK_MS / 2;
        // the position may be up to two seconds off half the track, but the shown time must read
        // exactly 1:30.
        assertTrue(Math.abs(service.getCurrentPosition() - half) < 2000);
        assertEquals("1:30", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void goToCurrentTrackToasts() {
        open();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unplayableTrackShowsItsError() {
        open();
        // the failure is registered for the URL track's data source before its row is tapped, so
        // preparing it fails and the screen shows the error as the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/files/track3.wav"),
                new IOException("refused"));
        AppHost.row(screen, 2).performClick();
        play(1);
        assertEquals("Unable to play Remote Tone.", AppHost.text(screen, R.id.track_title));
        assertPlaying(false);
        assertEquals(AudioService.State.Stopped, service.getState());
    }
}
