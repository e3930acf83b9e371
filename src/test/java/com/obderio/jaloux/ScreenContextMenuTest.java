/*
 * drives the screen's context menu and share entry under Robolectric through AppHost, which opens
 * the screen, finds rows, waits, settles and closes after each test. menu long-presses a row and
 * reads the labels from the latest alert dialog; choose does that again and clicks an entry by
 * label, idling the main looper so posted work runs before any assertion. shown flattens a view's
 * visible texts into one string so whole dialogs compare at once. Track info is checked against a
 * local Shoutcast stub server, set-as-sound through the write-settings app-op and the storage
 * permission in that order, and share through the intents the screen starts.
 */
package com.obderio.jaloux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.shoutcast.ShoutcastServer;

/**
 * a row's context menu (track info, set as sound, share) and the options menu's share.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenContextMenuTest {
    /**
     * the storage permission that set-as-sound asks for after the write-settings grant.
     */
    private static final String WRITE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final AppHost host = new AppHost();
    private Audio452224 screen;

    /** long-presses a row: its context menu. */
    private List<String> menu(int row) {
        AppHost.row(screen, row).performLongClick();
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(items.getItem(i).toString());
        }
        return labels;
    }

    private void choose(int row, String label) {
        // the menu is opened afresh, so choose works from a screen with no dialog showing, and the
        // entry is found by its position among the labels.
        int index = menu(row).indexOf(label);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the texts a view shows, hidden ones left out. */
    private static String shown(View view) {
        // each TextView adds its text and a "|", children follow depth first; e.g. a visible title
        // "Track info" over a button "OK" gives "Track info|OK|".
        String text = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += shown(((ViewGroup) view).getChildAt(i));
        }
        // visibility is checked after the children are walked, so a hidden view drops its whole
        // subtree even when its children are VISIBLE.
        return view.getVisibility() == View.VISIBLE ? text : "";
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * the latest dialog of any kind, progress dialogs included, unlike the alert dialog menu
     * reads.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsStreamStatusOrItemText() throws Exception {
        File files = new File("stubs/files");
        ShoutcastServer server;
        // port 8000 matches the URL item's stored uri; if it is taken, port 0 lets the system pick
        // a free one and the item's uri is pointed at it below.
        try {
            server = new ShoutcastServer(8000, files);
        } catch (BindException e) {
            server = new ShoutcastServer(0, files);
        }
        try {
            screen = host.open();
            // the live item at the server's port (the same uri at 8000).
            Audio452224_PlaylistManager.getCurrentPlaylist().getItem(3).uri = "http://localhost:" + server.getPort() + "/";
            choose(3, "Track info");
            // waits until an alert dialog, not the progress dialog, is the latest one.
            host.until(() -> dialog() instanceof AlertDialog);
            // the progress dialog came first (Robolectric's removeDialog leaves it shown).
            assertEquals("Getting track info…|", shown(ShadowDialog.getShownDialogs().get(1).getWindow().getDecorView()));
            assertEquals("Track info|Live Radio\n\ntrack3|Stream|The stream is online\nListeners: 0 (0 unique)\n"
                    + "Peak listeners: 0\nMaximum listeners: 32\nBitrate: 64 kbps|Description|The local stream server.|OK|",
                    shown(dialog().getWindow().getDecorView()));

            // Robolectric prepares a dialog only when making it: a new screen for the asset.
            Dialog live = dialog();
            screen = host.open();
            choose(0, "Track info");
            host.until(() -> dialog() instanceof AlertDialog && dialog() != live);
            assertEquals("Track info|Morning Tone|Description|A short tone at 440 Hz.|OK|",
                    shown(dialog().getWindow().getDecorView()));
        } finally {
            // the server is stopped even when an assertion above fails.
            server.stop();
        }
    }

    private void writeSettings(boolean allowed) {
        // sets the write-settings app-op for this app's uid; MODE_ERRORED refuses, which makes the
        // screen show its settings prompt.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** answers the settings prompt. */
    private void answer(int button) {
        // the prompt's message is checked before its button is pressed, so a different dialog
        // cannot be answered by mistake.
        assertEquals("Setting a sound needs permission to change system settings. Open the settings?|",
                shown(dialog().findViewById(android.R.id.message)));
        ((AlertDialog) dialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void storage(int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(WRITE, asked.requestedPermissions[0]);
        // the request is answered with its own code and permissions; 0 is PERMISSION_GRANTED and
        // -1 PERMISSION_DENIED.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
    }

    /** the service started for the track and type makes it the default. */
    private void assertSet(String title, int type) {
        // the service intent must carry the chosen track as a parcelled AudioItem and the sound
        // type as an int, -1 when absent.
        Intent start = shadowOf(host.app).peekNextStartedService();
        String extra = "com.obderio.jaloux.SetRingtoneService.";
        assertEquals(title, start.<AudioItem>getParcelableExtra(extra + "AUDIO_ITEM").title);
        assertEquals(type, start.getIntExtra(extra + "RINGTONE_TYPE", -1));
        // the default for this type is read before settling, so a change after settling shows the
        // service set it.
        Object before = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        host.settle();
        assertNotEquals(before, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    /** after a refusal, a late answer of the settings screen does nothing. */
    private void assertDropped(Intent settings) {
        // both grants are given before the late result arrives, so only a request dropped at the
        // refusal keeps the service from starting.
        writeSettings(true);
        shadowOf(host.app).grantPermissions(WRITE);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void setAsSoundTakesTwoGrantsAndRefusalsDropIt() {
        screen = host.open();
        // write settings refused first so that choosing a sound shows the prompt.
        writeSettings(false);
        choose(0, "Set as ringtone");
        answer(Dialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.obderio.jaloux",
                settings.getAction() + " " + settings.getDataString());
        // the order is settings granted, its result delivered, then the storage permission
        // answered; each step is needed before the service starts.
        writeSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(host.app).grantPermissions(WRITE);
        storage(0);
        assertSet("Morning Tone", RingtoneManager.TYPE_RINGTONE);
        // both grants held.
        choose(1, "Set as notification sound");
        assertSet("Evening Tone", RingtoneManager.TYPE_NOTIFICATION);
        choose(0, "Set as alarm sound");
        assertSet("Morning Tone", RingtoneManager.TYPE_ALARM);

        // refusals: Cancel in the prompt, then storage denied.
        writeSettings(false);
        // Cancel in the prompt must drop the request; the settings intent kept from the first
        // grant stands in for a late answer.
        choose(1, "Set as alarm sound");
        answer(Dialog.BUTTON_NEGATIVE);
        assertDropped(settings);
        // assertDropped left write settings allowed, so this time the prompt is skipped and only
        // storage is asked, then denied with -1.
        shadowOf(host.app).denyPermissions(WRITE);
        choose(1, "Set as alarm sound");
        storage(-1);
        assertDropped(settings);

        // no phone, no ringtone.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // with no phone the ringtone entry is gone and the other three stay in order.
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"), menu(0));
    }

    private void assertShared(String text) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        // action, type and text are joined so one failure shows all three.
        assertEquals(Intent.ACTION_SEND + " text/plain " + text, send.getAction() + " " + send.getType() + " "
                + send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        screen = host.open();
        choose(2, "Share");
        // a shared row carries the track's title and, for this URL track, its uri.
        assertShared("Listening to Remote Tone http://localhost:8000/files/track3.wav");
        // nothing chosen: the app's name; then the playing track.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertShared("Listening to Audio Player");
        AppHost.row(screen, 0).performClick();
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertShared("Listening to Morning Tone");
    }
}
