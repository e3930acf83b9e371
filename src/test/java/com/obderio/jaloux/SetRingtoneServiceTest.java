/*
 * Drives the ringtone service under Robolectric and checks what it leaves behind. run() registers
 * a local receiver for the service's two result actions and builds an asset audio item. It then
 * calls onHandleIntent straight on the test thread and idles the main looper, so the broadcast
 * lands in received. assertSet() checks the success path end to end: the asset is copied into the
 * public folder for the type, one MediaStore insert carries its path with exactly one flag set,
 * and the system default points at a row of that table. The last test checks that a failure
 * broadcasts ERROR and changes nothing.
 */
package com.obderio.jaloux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's actions and extras; the error message extra checked below
     * uses another prefix.
     */
    private static final String P = "com.obderio.jaloux.SetRingtoneService.";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Last intent the receiver got; it stays null if nothing was broadcast, and getAction() in the
     * checks then throws.
     */
    private Intent received;

    private void run(String uri, String folder, int type) {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received = intent;
            }
        }, filter);
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = uri;
        b.title = "Track";
        b.type = AudioItem.Type.ASSET;
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", b.build()).putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work synchronously on this thread rather than
        // on the service's worker thread, so all writes are done when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands intents out through a main-looper handler; without this
        // idle, received would still be unset when the checks run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSet(int type, String dir, String flag) {
        // at SDK 29 and up Robolectric 4.18.1 serves "media" with its FakeMediaProvider, which keeps
        // the scoped-storage rule of apps that target 29 or later and refuses DATA. This app targets
        // 28 (legacy storage, where MediaStore takes DATA), so the fake goes: the insert is then only
        // recorded and answered with the uri asked for plus a row number, and no row is kept.
        // Robolectric's RingtoneManager stores that uri without the device's MIME type check.
        ShadowContentResolver.registerProviderInternal("media", null);
        // The asset track1.wav sits at the top of src/main/assets, so an empty folder is passed
        // here; the failure test passes "sounds" instead and expects ERROR.
        run("track1.wav", "", type);
        assertEquals(P + "RINGTONE_SET", received.getAction());
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), "track1.wav");
        // Equal lengths show that the whole asset was copied, not just part of it.
        assertEquals(new File("src/main/assets/track1.wav").length(), file.length());
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        for (String column : new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}) {
            // Expects true only for the flag of the type under test; getAsBoolean gives null for
            // an absent column, so all three columns must be written for the false cases to pass.
            assertEquals(column.equals(flag), values.getAsBoolean(column));
        }
        // Robolectric's storage folder lies outside /storage, so the path's volume is "internal".
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        assertEquals(table, inserts.get(0).getUri());
        String set = RingtoneManager.getActualDefaultRingtoneUri(app, type).toString();
        // The default must be a row uri of that table, such as the table uri followed by "/12",
        // where the row number is whatever the recording resolver answered; set is passed as the
        // message so a failure shows the actual value.
        assertTrue(set, set.matches(table + "/\\d+"));
    }

    @Test
    public void assetBecomesDefaultRingtone() {
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void assetBecomesDefaultAlarm() {
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void missingAssetGivesErrorAndKeepsDefault() {
        // A known default is stored first, so the test can see that it survives the failed run.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/7");
        run("track1.wav", "sounds", RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", received.getAction());
        // The error text extra uses the "extra." prefix, not P, and must name the missing file.
        assertTrue(received.getStringExtra("com.obderio.jaloux.extra.ERROR_MESSAGE").contains("track1.wav"));
        assertEquals("content://media/internal/audio/media/7",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav").exists());
        // No MediaStore insert took place, so the failed run left no half-made ringtone entry.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
